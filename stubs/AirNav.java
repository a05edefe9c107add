/**
 * Stand-in for www.airnav.com's airport pages, /airport/ICAO: answers with the supplied page
 * airnav/ICAO.html, or the site's "not found" answer.
 */
class AirNav {
	static void register() {
		StandIns.site("www.airnav.com").on("/airport/", ex -> {
			String icao = ex.getRequestURI().getPath().substring("/airport/".length()).toUpperCase();
			String page = icao.matches("[A-Z0-9]+") ? StandIns.suppliedText("airnav/" + icao + ".html") : null;
			if (page == null) StandIns.send(ex, 404, "Airport not found");
			else StandIns.send(ex, 200, page.getBytes("UTF-8"), "text/html");
		});
	}
}
