import com.sun.net.httpserver.HttpHandler;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for aviationweather.gov's station query (dataSource=stations ... format=csv
 * &stationString=ICAO[,ICAO...]): answers with the supplied stations.csv (header line, then one
 * station a line, id first) filtered to the stations asked for, after the service's preamble.
 * Any other request on that path goes to the handler registered there before this one.
 */
class AviationWeatherStations {
	static final String[] PATHS = {"/cgi-bin/data/dataserver.php", "/adds/dataserver_current/httpparam"};

	static void register() {
		StandIns.Site site = StandIns.sites.get("aviationweather.gov");
		if (site == null) site = StandIns.site("aviationweather.gov", "bcaws.aviationweather.gov");
		for (String path : PATHS) {
			HttpHandler other = site.routes.get(path);
			site.on(path, ex -> {
				java.util.Map<String, String> q = StandIns.query(ex);
				String csv = StandIns.suppliedText("stations.csv");
				if (!"stations".equals(q.get("dataSource"))) {
					if (other != null) other.handle(ex);
					else StandIns.send(ex, 404, "Not found");
				} else if (csv == null || q.get("stationString") == null) {
					StandIns.send(ex, 404, "Not found");
				} else {
					List<String> wanted = Arrays.asList(q.get("stationString").toUpperCase().split("[,\\s]+"));
					String[] lines = csv.split("\r?\n");
					StringBuilder rows = new StringBuilder(lines[0] + "\n");
					int n = 0;
					for (int i = 1; i < lines.length; i++) {
						if (wanted.contains(lines[i].split(",")[0].trim().toUpperCase())) {
							rows.append(lines[i]).append("\n");
							n++;
						}
					}
					// The elapsed time is always given as 3 ms here, whereas the real service
					// reports how long the query took.
					StandIns.send(ex, 200, "No errors\nNo warnings\n3 ms\ndata source=stations\n" + n + " results\n" + rows);
				}
			});
		}
	}
}
