/*
 * Packs the state's files sorted by name; each index record is 16 plus name length, name length,
 * data length, an 8-byte content offset, then the name.
 */
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the approach plate packs of the app's data server, which cannot be had: each
 * state's plates as one filepack (/ss/iap/<STATE>.fpk), behind the login cookie. Single plates
 * (/ss/d-tpp/<FILE>) are the data server's supplied files ss/d-tpp/<FILE>.
 * Supplied files: plates/<STATE>/<FILE>, the plates of each state that has a pack.
 */
class PlateServer {
	static void register() {
		StandIns.sites.get(StandIns.DEFAULT)
			.on("/authcookie/ss/iap/", PlateServer::pack);
	}

	/** The state's plates packed as FilePack reads them: entry count, the index, then the contents. */
	static void pack(HttpExchange ex) throws IOException {
		if (!DataServer.loggedIn(ex)) { StandIns.send(ex, 401, "Login required for data access"); return; }
		File[] files = new File(StandIns.data, "plates/" + ex.getRequestURI().getPath().replaceFirst(".*/(.*)\\.fpk$", "$1")).listFiles();
		if (files == null) { StandIns.send(ex, 404, "Not found"); return; }
		Arrays.sort(files);
		ByteArrayOutputStream index = new ByteArrayOutputStream(), content = new ByteArrayOutputStream();
		index.write(ByteBuffer.allocate(4).putInt(files.length).array());
		for (File f : files) {
			byte[] path = f.getName().getBytes(StandardCharsets.UTF_8), data = Files.readAllBytes(f.toPath());
			index.write(ByteBuffer.allocate(20 + path.length).putInt(16 + path.length).putInt(path.length)
				.putInt(data.length).putLong(content.size()).put(path).array());
			content.write(data);
		}
		index.write(content.toByteArray());
		StandIns.send(ex, 200, index.toByteArray(), "application/octet-stream");
	}
}
