/*
 * Registers the default site's routes and wraps handlers in a cookie check that rereads the
 * cookies file on every request, so edits take effect without a restart; a Cookie header "a=1;
 * b=2" passes if either pair, trimmed, equals a listed line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the app's own data server, which cannot be had: the version files, crash reports
 * and the data behind the login cookie, each from the files supplied in the data folder. Its
 * sign-in (POST /signin) always refuses.
 * Supplied files: eldatia.ver, eldatia.beta (version codes), cookies (one valid login cookie
 * name=value a line, written by a test's own call), and any file <path> as the data at
 * /authcookie/<path>; crash reports are kept in backtrace/.
 *
 * Other stand-ins add their data server endpoints with
 *   DataServer.on("/ss/notams.cgi", MyStandIn::notams, true);
 * needsCookie true: the app asks for https://<server>/authcookie/ss/notams.cgi (as
 * BaseActivity.getEldaTiaFullUrl(path) builds it) and a request without a cookie listed in the
 * cookies file gets 401 "Login required for data access". needsCookie false: the path as given,
 * open to all. Call it from your register(), which StandIns.main runs after DataServer.register().
 */
class DataServer {
	static void register() {
		StandIns.site(StandIns.DEFAULT)
			.on("/eldatia.ver", ex -> StandIns.sendSupplied(ex, "eldatia.ver", "text/plain"))
			.on("/eldatia.beta", ex -> StandIns.sendSupplied(ex, "eldatia.beta", "text/plain"))
			.on("/backtrace.php", DataServer::backtrace)
			.on("/signin", ex -> StandIns.send(ex, 403, "Unknown account or no active subscription"))
			.on("/authcookie/", guarded(ex -> StandIns.sendSupplied(ex,
				ex.getRequestURI().getPath().substring("/authcookie/".length()), "application/octet-stream")));
	}

	/** Adds an endpoint of the data server; see the top of this file. */
	static void on(String prefix, HttpHandler h, boolean needsCookie) {
		StandIns.sites.get(StandIns.DEFAULT).on(needsCookie ? "/authcookie" + prefix : prefix, needsCookie ? guarded(h) : h);
	}

	/** h, answered only with a valid login cookie. */
	static HttpHandler guarded(HttpHandler h) {
		return ex -> {
			if (loggedIn(ex)) h.handle(ex);
			else StandIns.send(ex, 401, "Login required for data access");
		};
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
