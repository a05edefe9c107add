import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the data server's airports database, /authcookie/ss[geo]/[test-]airports.db.gz:
 * behind the login cookie, runs the supplied SQL script (airports.sql, or test-airports.sql for
 * the prerelease) into a fresh SQLite file and sends it gzipped. Needs org.xerial:sqlite-jdbc on
 * the class path.
 */
class AirportsDatabase {
	static void register() {
		StandIns.Site site = StandIns.sites.get(StandIns.DEFAULT);
		for (String dir : new String[] {"ss", "ssgeo"}) {
			for (String name : new String[] {"airports", "test-airports"}) {
				site.on("/authcookie/" + dir + "/" + name + ".db.gz", ex -> send(ex, name));
			}
		}
	}

	static void send(HttpExchange ex, String name) throws IOException {
		File script = new File(StandIns.data, name + ".sql");
		if (!DataServer.loggedIn(ex)) StandIns.send(ex, 401, "Login required for data access");
		else if (!script.isFile()) StandIns.send(ex, 404, "Not found");
		else {
			File db = File.createTempFile(name, ".db");
			try {
				try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
					String sql = new String(Files.readAllBytes(script.toPath()), "UTF-8").replaceAll("(?m)^--.*$", "");
					for (String s : sql.split(";\\s*\\n")) {
						if (!s.isBlank()) st.executeUpdate(s);
					}
				}
				SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				http.setTimeZone(TimeZone.getTimeZone("GMT"));
				ex.getResponseHeaders().set("Last-Modified", http.format(new Date(script.lastModified())));
				StandIns.send(ex, 200, StandIns.gzip(Files.readAllBytes(db.toPath())), "application/x-gzip");
			} catch (SQLException e) {
				throw new IOException(e);
			} finally {
				db.delete();
			}
		}
	}
}
