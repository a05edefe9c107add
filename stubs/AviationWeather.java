import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for aviationweather.gov (and its bcaws. name), which cannot be had: the text data
 * server's METAR and TAF queries (by station, radial distance, flight path, hours before now, most
 * recent) answered as CSV from the supplied metars.csv and tafs.csv, and the area forecasts
 * products/fa/<area> from the supplied fa/<area>.txt. (The stations query is AviationWeatherStations'.)
 * metars.csv: header raw_text,station_id,observation_time,latitude,longitude (time ISO, UTC);
 * tafs.csv: header raw_text,station_id,issue_time,latitude,longitude.
 */
class AviationWeather {
	static void register() {
		StandIns.site("aviationweather.gov", "bcaws.aviationweather.gov")
			.on("/cgi-bin/data/dataserver.php", AviationWeather::dataserver)
			.on("/adds/dataserver_current/httpparam", AviationWeather::dataserver)
			.on("/products/fa/", AviationWeather::areaForecast);
	}

	/** The rows of a supplied CSV file, each by column name; the header's names in order first. */
	static List<Map<String, String>> records(String name) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		String text = StandIns.suppliedText(name);
		if (text == null) return rows;
		String[] lines = text.split("\r?\n");
		String[] cols = lines[0].split(",");
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].isBlank()) continue;
			String[] f = lines[i].split(",", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int c = 0; c < cols.length; c++) row.put(cols[c], c < f.length ? f[c] : "");
			rows.add(row);
		}
		return rows;
	}

	static long time(Map<String, String> row) {
		String t = row.containsKey("observation_time") ? row.get("observation_time") : row.get("issue_time");
		return Instant.parse(t).toEpochMilli();
	}

	/** Keeps the newest row of each station. */
	static List<Map<String, String>> newestEach(List<Map<String, String>> rows) {
		Map<String, Map<String, String>> best = new LinkedHashMap<>();
		for (Map<String, String> r : rows) {
			Map<String, String> b = best.get(r.get("station_id"));
			if (b == null || time(r) > time(b)) best.put(r.get("station_id"), r);
		}
		return new ArrayList<>(best.values());
	}

	static void dataserver(HttpExchange ex) throws IOException {
		long start = System.currentTimeMillis();
		Map<String, String> q = StandIns.query(ex);
		String source = q.getOrDefault("dataSource", "");
		// Any other data source, such as aircraftreports or airsigmets, gets an empty answer here,
		// whereas the real data server serves them.
		if (!source.equals("metars") && !source.equals("tafs")) {
			StandIns.send(ex, 200, "No errors\nNo warnings\n0 ms\ndata source=" + source + "\n0 results\n");
			return;
		}
		List<Map<String, String>> all = records(source + ".csv");
		List<Map<String, String>> rows = new ArrayList<>();
		List<String> stations = q.containsKey("stationString") ? Arrays.asList(q.get("stationString").split("[,\\s]+")) : null;
		double[] center = null;
		if (q.containsKey("radialDistance")) {
			String[] r = q.get("radialDistance").split("[;,]");
			center = new double[] {Double.parseDouble(r[0]), Double.parseDouble(r[2]), Double.parseDouble(r[1])};
		}
		double corridor = 0;
		List<double[]> path = null;
		if (q.containsKey("flightPath")) {
			String[] p = q.get("flightPath").split(";");
			corridor = Double.parseDouble(p[0]);
			path = new ArrayList<>();
			for (int i = 1; i < p.length; i++) {
				String[] ll = p[i].split(",");
				if (ll.length == 2) path.add(new double[] {Double.parseDouble(ll[1]), Double.parseDouble(ll[0])});
				else for (Map<String, String> r : all)
					if (r.get("station_id").equals(p[i])) { path.add(position(r)); break; }
			}
		}
		// Only hoursBeforeNow limits the time here. startTime and endTime, which the real service
		// takes as a time window, are ignored.
		long since = q.containsKey("hoursBeforeNow") ? start - (long) (Double.parseDouble(q.get("hoursBeforeNow")) * 3600000) : 0;
		for (Map<String, String> r : all) {
			if (time(r) < since) continue;
			if (stations != null && !stations.contains(r.get("station_id"))) continue;
			if (center != null && miles(position(r), new double[] {center[1], center[2]}) > center[0]) continue;
			if (path != null && milesFromPath(position(r), path) > corridor) continue;
			rows.add(r);
		}
		rows.sort((a, b) -> Long.compare(time(b), time(a)));
		// Any value, even false, turns this filter on here, whereas the real service takes false
		// as off.
		if (q.containsKey("mostRecentForEachStation")) rows = newestEach(rows);
		if ("true".equals(q.get("mostRecent")) && !rows.isEmpty()) {
			rows = List.of(rows.get(0));
		}
		// the service's own column order, whatever order the fields were asked in
		List<String> fields = q.containsKey("fields") ? Arrays.asList(q.get("fields").split(",")) : null;
		List<String> cols = new ArrayList<>();
		for (String c : all.isEmpty() ? List.<String>of() : all.get(0).keySet())
			if (fields == null || fields.contains(c)) cols.add(c);
		// The answer is always CSV and the format parameter is ignored, whereas the real data
		// server sends XML unless format=csv is asked for.
		StringBuilder sb = new StringBuilder("No errors\nNo warnings\n" + (System.currentTimeMillis() - start) + " ms\n"
				+ "data source=" + source + "\n" + rows.size() + " results\n" + String.join(",", cols) + "\n");
		for (Map<String, String> r : rows) {
			List<String> vals = new ArrayList<>();
			for (String c : cols) vals.add(r.get(c));
			sb.append(String.join(",", vals)).append("\n");
		}
		StandIns.send(ex, 200, sb.toString());
	}

	static double[] position(Map<String, String> r) {
		return new double[] {Double.parseDouble(r.get("latitude")), Double.parseDouble(r.get("longitude"))};
	}

	/** Great-circle distance in statute miles between two lat/lon points. */
	static double miles(double[] a, double[] b) {
		double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dlo = Math.toRadians(b[1] - a[1]);
		double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dlo);
		return 3958.8 * Math.acos(Math.max(-1, Math.min(1, c)));
	}

	/** Distance in statute miles from a point to the nearest leg of a path (flat near the point). */
	static double milesFromPath(double[] p, List<double[]> path) {
		double best = path.isEmpty() ? Double.MAX_VALUE : miles(p, path.get(0));
		double k = Math.cos(Math.toRadians(p[0]));
		for (int i = 1; i < path.size(); i++) {
			double[] a = path.get(i - 1), b = path.get(i);
			double ax = (a[1] - p[1]) * k, ay = a[0] - p[0], bx = (b[1] - p[1]) * k, by = b[0] - p[0];
			double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
			double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
			double x = ax + t * dx, y = ay + t * dy;
			best = Math.min(best, Math.sqrt(x * x + y * y) * 69.09);
		}
		return best;
	}

	/** The area's forecast text as the page shows it, inside pre. */
	static void areaForecast(HttpExchange ex) throws IOException {
		String area = ex.getRequestURI().getPath().substring("/products/fa/".length());
		String text = area.matches("[a-z]+") ? StandIns.suppliedText("fa/" + area + ".txt") : null;
		if (text == null) StandIns.send(ex, 404, "Not found");
		else StandIns.send(ex, 200, ("<html><body>\n<pre>\n" + text + "\n</pre>\n</body></html>\n").getBytes("UTF-8"), "text/html");
	}
}
