import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Baron Mobile Link satellite-weather box (HTTP; host mobilelink, the app's
 * default, or mobilelink.example): its text products as JSON, its TFR XML, its TMS tile maps and
 * tiles, its GPS, and its sessions (503 until /session/acquire gave a cookie). Everything comes
 * from files supplied in baron/: metars.txt (ICAO LAT LON RAW), tafs.txt (ICAO RAW), pireps.txt
 * (LAT LON RAW), lightning.txt (LAT LON), airmets.txt and sigmets.txt (TYPE|LAT,LON LAT,LON ...|TEXT,
 * TYPE "-" for SIGMETs), tfr.xml, gps.txt (NMEA sentences), tiles/TYPE/Z/A/B.png.
 */
class BaronBox {
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();

	static void register() {
		StandIns.site("mobilelink", "mobilelink.example")
			.on("/session/acquire", BaronBox::acquire)
			.on("/radio/gps.json", BaronBox::gps)
			.on("/text/", ex -> { if (session(ex)) text(ex); })
			.on("/tms/", ex -> { if (session(ex)) tms(ex); })
			.on("/gt/", ex -> { if (session(ex)) StandIns.sendSupplied(ex, "baron/tiles/" + ex.getRequestURI().getPath().substring(4), "image/png"); });
	}

	static void acquire(HttpExchange ex) throws IOException {
		String id = UUID.randomUUID().toString();
		sessions.add(id);
		ex.getResponseHeaders().add("Set-Cookie", "mlsession=" + id + "; Path=/");
		StandIns.send(ex, 200, "OK");
	}

	/** False, after answering 503, when the request carries no acquired session. */
	static boolean session(HttpExchange ex) throws IOException {
		String c = ex.getRequestHeaders().getFirst("Cookie");
		if (c != null) {
			for (String kv : c.split(";\\s*")) {
				if (kv.startsWith("mlsession=") && sessions.contains(kv.substring(10))) return true;
			}
		}
		StandIns.send(ex, 503, "No session");
		return false;
	}

	static String[] lines(String name) throws IOException {
		String t = StandIns.suppliedText("baron/" + name);
		return t == null ? new String[0] : t.trim().isEmpty() ? new String[0] : t.trim().split("\r?\n");
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** True when lat, lon lies in the box "S,W,N,E" (or there is no box). */
	static boolean inBox(String bb, double lat, double lon) {
		if (bb == null) return true;
		String[] b = bb.split(",");
		return lat >= Double.parseDouble(b[0]) && lon >= Double.parseDouble(b[1])
			&& lat <= Double.parseDouble(b[2]) && lon <= Double.parseDouble(b[3]);
	}

	static void text(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = StandIns.query(ex);
		String bb = q.get("bb"), id = q.get("id");
		StringBuilder sb = new StringBuilder();
		String list;
		if (path.equals("/text/tfr.xml")) {
			StandIns.sendSupplied(ex, "baron/tfr.xml", "text/xml");
			return;
		} else if (path.equals("/text/metar.json")) {
			list = "metars";
			for (String l : lines("metars.txt")) {
				String[] f = l.split("\\s+", 4);
				double lat = Double.parseDouble(f[1]), lon = Double.parseDouble(f[2]);
				if (id != null ? f[0].equals(id) : inBox(bb, lat, lon))
					sb.append(",{\"station_id\":").append(quote(f[0])).append(",\"code\":").append(quote(f[3]))
						.append(",\"location\":{\"geometry\":{\"coordinates\":[[").append(lon).append(',').append(lat).append("]]}}}");
			}
			if (id != null && sb.length() == 0)
				sb.append(",{\"error\":").append(quote("No METAR for " + id)).append('}');
		} else if (path.equals("/text/taf.json")) {
			list = "tafs";
			for (String l : lines("tafs.txt")) {
				String[] f = l.split("\\s+", 2);
				if (f[0].equals(id)) sb.append(",{\"code\":").append(quote(f[1])).append('}');
			}
		} else if (path.equals("/text/pirep.json")) {
			list = "pireps";
			for (String l : lines("pireps.txt")) {
				String[] f = l.split("\\s+", 3);
				if (inBox(bb, Double.parseDouble(f[0]), Double.parseDouble(f[1])))
					sb.append(",{\"code\":").append(quote(f[2])).append('}');
			}
		} else if (path.equals("/text/lightning.json")) {
			list = "lightning";
			for (String l : lines("lightning.txt")) {
				String[] f = l.split("\\s+");
				sb.append(",{\"coordinates\":[").append(f[1]).append(',').append(f[0]).append("]}");
			}
		} else if (path.equals("/text/airmet.json") || path.equals("/text/sigmet.json")) {
			list = path.contains("airmet") ? "airmets" : "sigmets";
			for (String l : lines(list + ".txt")) {
				String[] f = l.split("\\|", 3);
				StringBuilder poly = new StringBuilder();
				for (String p : f[1].trim().split("\\s+")) {
					String[] ll = p.split(",");
					poly.append(poly.length() == 0 ? "" : ",").append('[').append(ll[1]).append(',').append(ll[0]).append(']');
				}
				sb.append(",{\"code\":").append(quote(f[2]));
				if (!f[0].equals("-")) sb.append(",\"type\":").append(quote(f[0]));
				sb.append(",\"shape\":{\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[").append(poly).append("]}}}");
			}
		} else {
			StandIns.send(ex, 404, "Not found");
			return;
		}
		String json = "{\"" + list + "\":[" + (sb.length() > 0 ? sb.substring(1) : "") + "]}";
		StandIns.send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
	}

	/** The TMS description of the supplied tiles of one type: a TileSet per zoom level folder. */
	static void tms(HttpExchange ex) throws IOException {
		String type = ex.getRequestURI().getPath().substring(5);
		File dir = new File(StandIns.data, "baron/tiles/" + type);
		String[] zooms = dir.list();
		if (zooms == null) {
			StandIns.send(ex, 404, "Not found");
			return;
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String host = ex.getRequestHeaders().getFirst("Host");
		double o = 20037508.342789244;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<TileMap version=\"1.0.0\">\n");
		sb.append("<Time>").append(iso.format(new Date(dir.lastModified()))).append("</Time>\n");
		sb.append("<SRS>EPSG:3857</SRS>\n<BoundingBox minx=\"").append(-o).append("\" miny=\"").append(-o)
			.append("\" maxx=\"").append(o).append("\" maxy=\"").append(o).append("\"/>\n");
		sb.append("<TileFormat width=\"256\" height=\"256\" mime-type=\"image/png\" extension=\"png\"/>\n<TileSets>\n");
		for (String z : zooms) {
			sb.append("<TileSet href=\"http://").append(host).append("/tms/").append(type).append('/').append(z)
				.append("\" units-per-pixel=\"").append(2 * o / 256 / Math.pow(2, Integer.parseInt(z)))
				.append("\" order=\"").append(z).append("\"/>\n");
		}
		sb.append("</TileSets>\n</TileMap>\n");
		StandIns.send(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8), "text/xml");
	}

	/** The box's GPS: the supplied NMEA sentences and the fix quality of their GGA. */
	static void gps(HttpExchange ex) throws IOException {
		String quality = "No Fix";
		StringBuilder code = new StringBuilder();
		for (String l : lines("gps.txt")) {
			String[] f = l.split(",");
			if (f[0].endsWith("GGA") && f.length > 6 && !f[6].isEmpty() && !f[6].equals("0"))
				quality = f[6].equals("2") ? "DGPS Fix" : "GPS Fix";
			code.append(code.length() == 0 ? "" : ",").append(quote(l.trim()));
		}
		String json = "{\"quality\":" + quote(quality) + ",\"code\":[" + code + "]}";
		StandIns.send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
	}
}
