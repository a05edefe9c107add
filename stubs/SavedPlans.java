/*
 * Reorders each posted line (name, contents, updatetime, deleted) to updatetime, deleted, name,
 * contents; a plan replaces the stored one only with a strictly later time, and the file name is
 * the Cookie header with non-alphanumerics as underscores.
 */
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the data server's saved flight plans (/ss/rs/ufps.php), which cannot be had: each
 * user's plans, keyed by the login cookie, in ufps/<cookie>.txt of the data folder. The app posts
 * its plans (multipart part "ufps": name, contents, updatetime, deleted a line); the newer of each
 * name is kept, deletions included, and all of the user's plans go back as updatetime, deleted,
 * name, contents a line.
 */
class SavedPlans {
	static void register() {
		DataServer.on("/ss/rs/ufps.php", SavedPlans::merge, true);
	}

	// One merge at a time, as the app may send two at once (a save and a login).
	static synchronized void merge(HttpExchange ex) throws IOException {
		File dir = new File(StandIns.data, "ufps");
		dir.mkdirs();
		File file = new File(dir, ex.getRequestHeaders().getFirst("Cookie").replaceAll("[^A-Za-z0-9]", "_") + ".txt");
		// name -> stored line
		Map<String, String[]> plans = new TreeMap<>();
		if (file.isFile()) {
			for (String l : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] p = l.split("\t", -1);
				if (p.length > 3) plans.put(p[2], p);
			}
		}
		for (String l : part(ex, "ufps").split("\r\n")) {
			String[] p = l.split("\t", -1);
			if (p.length < 4) continue;
			String[] old = plans.get(p[0]);
			// Times are "yyyy-MM-dd HH:mm:ss", so the later one sorts after.
			if (old == null || p[2].compareTo(old[0]) > 0) plans.put(p[0], new String[] {p[2], p[3], p[0], p[1]});
		}
		StringBuilder out = new StringBuilder();
		for (String[] p : plans.values()) out.append(String.join("\t", p)).append("\n");
		Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
		StandIns.send(ex, 200, out.toString());
	}

	/** The content of the named part of a multipart/form-data body, or "" when it is not there. */
	static String part(HttpExchange ex, String name) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(StandIns.body(ex), StandardCharsets.UTF_8);
		if (type == null || !type.contains("boundary=")) return "";
		String delim = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
		for (String part : body.split(java.util.regex.Pattern.quote(delim))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\""))
				return part.substring(head + 4).replaceFirst("\r\n$", "");
		}
		return "";
	}
}
