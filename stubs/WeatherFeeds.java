/*
 * Metars go as a count line then one raw_text per line, gzipped; a station's NOTAM lines are
 * joined by "-" lines, and a missing icao matches lines starting with a space. gz.php feeds are
 * compressed only when Accept-Encoding names gzip.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the weather feeds of the app's data server, which cannot be had, each behind the
 * login cookie and built from supplied files: the newest METAR of each station of metars.csv
 * (metarsgz.php), pireps.txt (pireps.gz), airsigmets.txt (airsigmetsgz.php), winds.csv
 * (windsgz.php), tfrs.xml (tfrs.xml.gz) and, for notams.cgi?icao=, the lines "ICAO text" of
 * notams.txt. The radar frames are plain files (ss/maps/radar/CONUS/<n>/...), which the data
 * server serves as they are.
 */
class WeatherFeeds {
	static void register() {
		on("/ss/rs/metarsgz.php", ex -> {
			List<Map<String, String>> rows = AviationWeather.newestEach(AviationWeather.records("metars.csv"));
			StringBuilder sb = new StringBuilder(rows.size() + "\n");
			for (Map<String, String> r : rows) sb.append(r.get("raw_text")).append("\n");
			StandIns.send(ex, 200, StandIns.gzip(sb.toString().getBytes(StandardCharsets.UTF_8)), "application/x-gzip");
		});
		on("/ss/pireps.gz", ex -> gzipped(ex, "pireps.txt"));
		on("/ss/tfrs.xml.gz", ex -> gzipped(ex, "tfrs.xml"));
		on("/ss/rs/airsigmetsgz.php", ex -> encoded(ex, "airsigmets.txt"));
		on("/ss/rs/windsgz.php", ex -> encoded(ex, "winds.csv"));
		on("/ss/notams.cgi", ex -> {
			String icao = StandIns.query(ex).getOrDefault("icao", "");
			String all = StandIns.suppliedText("notams.txt");
			StringBuilder sb = new StringBuilder();
			for (String l : all == null ? new String[0] : all.split("\r?\n"))
				if (l.startsWith(icao + " ")) sb.append(sb.length() > 0 ? "-\n" : "").append(l.substring(icao.length() + 1)).append("\n");
			StandIns.send(ex, 200, sb.toString());
		});
	}

	static void on(String path, HttpHandler h) {
		DataServer.on(path, h, true);
	}

	/** The supplied file of a feed; none supplied is an empty feed (no reports). */
	static byte[] feed(String name) throws IOException {
		byte[] b = StandIns.supplied(name);
		return b == null ? new byte[0] : b;
	}

	/** A .gz feed: the supplied file gzipped. */
	static void gzipped(HttpExchange ex, String name) throws IOException {
		StandIns.send(ex, 200, StandIns.gzip(feed(name)), "application/x-gzip");
	}

	/** A gz.php feed: the supplied file, gzipped in transfer for a client that accepts it. */
	static void encoded(HttpExchange ex, String name) throws IOException {
		byte[] b = feed(name);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			StandIns.send(ex, 200, StandIns.gzip(b), "text/plain");
		} else StandIns.send(ex, 200, b, "text/plain");
	}
}
