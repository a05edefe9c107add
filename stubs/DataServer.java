import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the app's own data server, which cannot be had: the version files, crash reports
 * and the data behind the login cookie, each from the files supplied in the data folder. Its
 * sign-in always refuses.
 * Supplied files: eldatia.ver, eldatia.beta (version codes), cookies (one valid login cookie a
 * line, written by a test's own call); crash reports are kept in backtrace/.
 */
class DataServer {
	static void register() {
		StandIns.site(StandIns.DEFAULT)
			.on("/eldatia.ver", ex -> StandIns.sendSupplied(ex, "eldatia.ver", "text/plain"))
			.on("/eldatia.beta", ex -> StandIns.sendSupplied(ex, "eldatia.beta", "text/plain"))
			.on("/backtrace.php", DataServer::backtrace);
	}

	/** Keeps each crash report that the app posts. */
	static void backtrace(HttpExchange ex) throws IOException {
		File dir = new File(StandIns.data, "backtrace");
		dir.mkdirs();
		Files.write(new File(dir, System.nanoTime() + ".txt").toPath(), StandIns.body(ex));
		StandIns.send(ex, 200, "OK");
	}

	/** True when the request carries a login cookie that the supplied cookies file lists. */
	static boolean loggedIn(HttpExchange ex) throws IOException {
		String valid = StandIns.suppliedText("cookies");
		String sent = ex.getRequestHeaders().getFirst("Cookie");
		if (valid == null || sent == null) return false;
		for (String c : sent.split(";\\s*")) {
			for (String v : valid.split("\n")) {
				if (!v.isBlank() && c.trim().equals(v.trim())) return true;
			}
		}
		return false;
	}
}
