import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the chart part of the app's data server, which cannot be had: the chart catalogue
 * map.xml, chart panels by signature and FPK packs, all behind the login cookie.
 * Supplied files: charts/map.xml (the catalogue without its <panel> signatures) and the panels,
 * charts/<path of a chart url with "%s" replaced by "x_y">, e.g. charts/sectional/Seattle-0_1.png for
 * url "/charts/sectional/Seattle-%s.png". A panel's signature is the first 8 hex digits of its SHA-1;
 * map.xml gets a <panel x y sha> per supplied panel. An FPK pack is asked for by the signature of
 * its chart's panel and holds that panel's cell of every same-named chart of an equal or smaller
 * scale, each entry named as the panel's own file.
 */
class ChartServer {
	static final Pattern CHART = Pattern.compile("<chart\\b([^>]*)>");
	static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	static void register() {
		StandIns.sites.get(StandIns.DEFAULT)
			.on("/authcookie/ss/maps/map.xml", ChartServer::catalogue)
			.on("/authcookie/charts/", ChartServer::panel);
	}

	static boolean refused(HttpExchange ex) throws IOException {
		if (DataServer.loggedIn(ex))
			return false;
		StandIns.send(ex, 401, "Login required for data access");
		return true;
	}

	/** A chart of the catalogue: its attributes, in order. */
	static ArrayList<Map<String, String>> charts(String xml) {
		ArrayList<Map<String, String>> charts = new ArrayList<>();
		Matcher m = CHART.matcher(xml);
		while (m.find()) {
			Map<String, String> attrs = new LinkedHashMap<>();
			Matcher a = ATTR.matcher(m.group(1));
			while (a.find())
				attrs.put(a.group(1), a.group(2));
			charts.add(attrs);
		}
		return charts;
	}

	static String path(String url) {
		return url.replaceFirst("^.*app-company\\.example", "").replaceFirst("^/", "");
	}

	static String sig(byte[] b) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(b);
		return String.format("%02x%02x%02x%02x", d[0], d[1], d[2], d[3]);
	}

	/** The supplied panels of a chart url: "x_y" to file. */
	static Map<String, File> panels(String url) {
		Map<String, File> panels = new LinkedHashMap<>();
		String p = path(url);
		String[] parts = new File(p).getName().split("%s", -1);
		File[] files = new File(StandIns.data, new File(p).getParent()).listFiles();
		if (files == null)
			return panels;
		for (File f : files) {
			String n = f.getName();
			if (n.startsWith(parts[0]) && n.endsWith(parts[1]) && n.length() > parts[0].length() + parts[1].length()) {
				String xy = n.substring(parts[0].length(), n.length() - parts[1].length());
				if (xy.matches("\\d+_\\d+"))
					panels.put(xy, f);
			}
		}
		return panels;
	}

	/** map.xml with the signatures of the supplied panels after each chart's <panels>. */
	static void catalogue(HttpExchange ex) throws IOException {
		if (refused(ex))
			return;
		String xml = StandIns.suppliedText("charts/map.xml");
		if (xml == null) {
			StandIns.send(ex, 404, "Not found");
			return;
		}
		StringBuilder out = new StringBuilder();
		Matcher m = CHART.matcher(xml);
		int at = 0;
		try {
			while (m.find()) {
				String url = charts(m.group()).get(0).get("url");
				int end = xml.indexOf(">", xml.indexOf("<panels", m.end())) + 1;
				boolean closed = xml.charAt(end - 2) == '/';
				out.append(xml, at, closed ? end - 2 : end).append(closed ? ">" : "");
				for (Map.Entry<String, File> p : panels(url).entrySet()) {
					String[] xy = p.getKey().split("_");
					out.append(String.format("<panel x=\"%s\" y=\"%s\" sha=\"%s\"/>", xy[0], xy[1], sig(Files.readAllBytes(p.getValue().toPath()))));
				}
				out.append(closed ? "</panels>" : "");
				at = end;
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		out.append(xml.substring(at));
		StandIns.send(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8), "text/xml");
	}

	/** A panel or an FPK pack, found by the signature in its name. */
	static void panel(HttpExchange ex) throws IOException {
		if (refused(ex))
			return;
		String asked = ex.getRequestURI().getPath().substring("/authcookie/".length());
		String xml = StandIns.suppliedText("charts/map.xml");
		try {
			for (Map<String, String> chart : xml == null ? new ArrayList<Map<String, String>>() : charts(xml)) {
				boolean fpk = asked.endsWith(".fpk");
				String url = fpk ? chart.get("fpkUrl") : chart.get("url");
				if (url == null)
					continue;
				String[] parts = path(url).split("%s", -1);
				if (!asked.startsWith(parts[0]) || !asked.endsWith(parts[1]))
					continue;
				String want = asked.substring(parts[0].length(), asked.length() - parts[1].length());
				for (Map.Entry<String, File> p : panels(chart.get("url")).entrySet()) {
					byte[] b = Files.readAllBytes(p.getValue().toPath());
					if (sig(b).equals(want)) {
						if (fpk)
							b = pack(xml, chart, p.getKey());
						StandIns.send(ex, 200, b, fpk ? "application/octet-stream" : "image/png");
						return;
					}
				}
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		StandIns.send(ex, 404, "Not found");
	}

	static int scale(Map<String, String> chart) {
		return chart.get("scale") == null ? 1 : Integer.decode(chart.get("scale"));
	}

	/** The pack of cell xy of an fpk chart: the panels of the same-named charts inside it. */
	static byte[] pack(String xml, Map<String, String> fpkChart, String xy) throws Exception {
		String[] cell = xy.split("_");
		int s = scale(fpkChart), cx = Integer.parseInt(cell[0]), cy = Integer.parseInt(cell[1]);
		ArrayList<String> names = new ArrayList<>();
		ArrayList<byte[]> contents = new ArrayList<>();
		for (Map<String, String> chart : charts(xml)) {
			int k = scale(chart);
			if (!chart.get("name").equals(fpkChart.get("name")) || k > s)
				continue;
			String fileName = new File(path(chart.get("url"))).getName();
			for (Map.Entry<String, File> p : panels(chart.get("url")).entrySet()) {
				String[] pxy = p.getKey().split("_");
				if (Integer.parseInt(pxy[0]) * k / s == cx && Integer.parseInt(pxy[1]) * k / s == cy) {
					byte[] b = Files.readAllBytes(p.getValue().toPath());
					names.add(String.format(fileName, sig(b)));
					contents.add(b);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(names.size());
		long offset = 0;
		for (int i = 0; i < names.size(); i++) {
			byte[] path = names.get(i).getBytes(StandardCharsets.UTF_8);
			d.writeInt(16 + path.length);
			d.writeInt(path.length);
			d.writeInt(contents.get(i).length);
			d.writeLong(offset);
			d.write(path);
			offset += contents.get(i).length;
		}
		for (byte[] b : contents)
			d.write(b);
		return out.toByteArray();
	}
}
