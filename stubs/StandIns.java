import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the services outside the app, run as one process on this machine: the app's data
 * server and its sign-in (HTTPS), aviationweather.gov (HTTPS) and www.airnav.com (HTTP), each
 * answering from the files supplied in the data folder. Requests are routed by their Host header,
 * so every name in the hosts file that the build writes reaches the right stand-in.
 *
 * Usage: java -cp target/stubs StandIns <data folder> <PKCS12 key> <password> [https port] [http port]
 */
public class StandIns {
	static File data;

	/** Host name (without port) to its stand-in; DEFAULT answers every other name. */
	static final Map<String, Site> sites = new LinkedHashMap<>();
	static final String DEFAULT = "*";

	/** Path prefixes of one stand-in, longest match first. */
	static class Site {
		final Map<String, HttpHandler> routes = new LinkedHashMap<>();

		Site on(String prefix, HttpHandler h) {
			routes.put(prefix, h);
			return this;
		}

		void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			String best = null;
			for (String p : routes.keySet()) {
				if (path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
			}
			if (best == null) send(ex, 404, "Not found");
			else routes.get(best).handle(ex);
		}
	}

	static Site site(String... hosts) {
		Site s = new Site();
		for (String h : hosts) sites.put(h, s);
		return s;
	}

	public static void main(String[] args) throws Exception {
		data = new File(args[0]);
		data.mkdirs();
		int httpsPort = args.length > 3 ? Integer.parseInt(args[3]) : 443;
		int httpPort = args.length > 4 ? Integer.parseInt(args[4]) : 80;

		DataServer.register();
		WeatherFeeds.register();
		AviationWeather.register();
		ChartServer.register();
		AirportsDatabase.register();
		AviationWeatherStations.register();
		AirNav.register();
		BaronBox.register();
		AdsbReceiver.start();
		AvionicaLogger.start();
		PlateServer.register();
		SavedPlans.register();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			ks.load(in, args[2].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		for (HttpServer s : new HttpServer[] {https, http}) {
			s.createContext("/", StandIns::route);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("Stand-ins listening on " + httpsPort + " (https) and " + httpPort + " (http)");
	}

	static void route(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			Site s = sites.containsKey(host) ? sites.get(host) : sites.get(DEFAULT);
			if (s == null) send(ex, 404, "Unknown host " + host);
			else s.handle(ex);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** A supplied file of the data folder, or null when it is not there. */
	static byte[] supplied(String name) throws IOException {
		File f = new File(data, name);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	static String suppliedText(String name) throws IOException {
		byte[] b = supplied(name);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/** The query's parameters, decoded. */
	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> m = new LinkedHashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) return m;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static byte[] body(HttpExchange ex) throws IOException {
		return ex.getRequestBody().readAllBytes();
	}

	static byte[] gzip(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(b);
		}
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, text.getBytes(StandardCharsets.UTF_8), "text/plain");
	}

	static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		// A length of -1 tells the JDK server there is no body, so HEAD requests and empty replies
		// such as 304 carry none; otherwise exactly b.length bytes must follow.
		ex.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
		if (!head) {
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		}
	}

	/**
	 * Sends a supplied file with its Last-Modified and ETag (base64 MD5), 304 when the request's
	 * If-None-Match or If-Modified-Since shows it unchanged, or 404 when it is not there.
	 */
	static void sendSupplied(HttpExchange ex, String name, String type) throws IOException {
		byte[] b = supplied(name);
		if (b == null) {
			send(ex, 404, "Not found");
			return;
		}
		String modified = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(
			Instant.ofEpochSecond(new File(data, name).lastModified() / 1000).atZone(ZoneOffset.UTC));
		String etag;
		try {
			etag = "\"" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(b)) + "\"";
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Last-Modified", modified);
		ex.getResponseHeaders().set("ETag", etag);
		String match = ex.getRequestHeaders().getFirst("If-None-Match");
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		// If-None-Match, when present, decides alone; If-Modified-Since must equal the
		// Last-Modified text exactly, not merely be later.
		if (match != null ? match.equals(etag) : modified.equals(since)) send(ex, 304, new byte[0], type);
		else send(ex, 200, b, type);
	}
}
