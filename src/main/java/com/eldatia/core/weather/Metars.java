/*
 * Holds the latest METAR per station in one map behind the Metars lock, and decodes each report
 * when it is made. A Metar parses its text through MetarParser, which reads the station,
 * observation time, wind, altimeter and temperature up to the remarks; issueTime turns the
 * day-hour-minute group into a time. Derived values such as pressure and density altitude need the
 * station position. isNew, setOld and updateMetar together track whether the user has seen a
 * report.
 */
package com.eldatia.core.weather;

import android.graphics.Color;
import android.view.View;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The METARs, keyed by station; safe to use from several threads.
 */
public class Metars {
	/** One METAR with the position and elevation (ft) of its station. */
	public static class Metar {
		public String raw, airport;
		public double lat, lon, alt;
		public int priority;
		private MetarParser parser;
		private volatile boolean seen = false;

		/** Parses "[METAR|SPECI] [COR] ICAO ddhhmmZ ..."; sets airport. */
		public Metar(String raw) {
			this.raw = raw;
			parser = new MetarParser(raw);
			airport = parser.station;
		}

		/**
		 * One METAR from a feed line: with routeCsv a row of the aviationweather.gov CSV, otherwise
		 * a line of the data server's feed (the raw METAR). Null for blank, header or unusable lines.
		 */
		public static Metar parse(String line, boolean routeCsv) {
			if (!routeCsv) {
				Metar metar = new Metar(line.trim());
				// A line counts only when it names a station and carries a time group.
				return metar.airport != null && metar.parser.time != 0 ? metar : null;
			}
			// The service orders the columns its own way: raw_text is the one that parses as a
			// METAR, and latitude and longitude are the numbers, in that order.
			Metar metar = null;
			ArrayList<Double> ll = new ArrayList<Double>();
			// Every field that is a number goes into ll in order; of the other fields, the last
			// one that parses as a METAR is kept.
			for (String field : line.split(",")) {
				try {
					ll.add(Double.parseDouble(field));
				} catch (NumberFormatException e) {
					Metar m = new Metar(field.trim());
					if (m.airport != null && m.parser.time != 0) metar = m;
				}
			}
			if (metar == null || ll.size() < 2) return null;
			metar.lat = ll.get(0);
			metar.lon = ll.get(1);
			return metar;
		}

		/** True once the station position is known. */
		public boolean isValidSupplementalData() {
			// A station at exactly 0,0 reads as unknown.
			return lat != 0 || lon != 0;
		}

		public MetarParser getMetarParser() {
			return parser;
		}

		/** The surface wind at the station, or null when the METAR has none. */
		public Winds.Wind getWind() {
			if (parser.windDir < 0) return null;
			return new Winds.Wind(airport, lat, lon, 0, parser.windDir, parser.windSpd, parser.windGst);
		}

		/** True until the user has seen this METAR (setOld). */
		public boolean isNew() {
			return !seen;
		}

		/** Marks the METAR as seen once it has been shown highlighted in view for a while. */
		public void setOld(final BaseActivity activity, final View view) {
			activity.postDelayed(new Runnable() {
				public void run() {
					// After WX_SEEN_DELAY seconds the report is marked seen, its row loses the
					// highlight and the activity refreshes the other highlights.
					seen = true;
					view.setBackgroundColor(Color.TRANSPARENT);
					activity.postNewWeatherHighlights();
				}
			}, Weather.WX_SEEN_DELAY * 1000L);
		}

		/** Station pressure in hPa from the altimeter setting and the field elevation, or null. */
		private Double stationPressure() {
			if (Double.isNaN(parser.altimeter) || !isValidSupplementalData()) return null;
			// Converts the altimeter setting from inHg to hPa, then lowers it by the standard
			// lapse for the elevation (ft taken to metres); at elevation 0, a setting of 29.92
			// gives about 1013.2 hPa.
			return parser.altimeter * 33.8639 * Math.pow((288 - 0.0065 * alt * 0.3048) / 288, 5.2561);
		}

		/** Pressure altitude in ft, or null when unknown. */
		public Double getPressureAlt() {
			Double p = stationPressure();
			// 1013.25 hPa gives 0 ft, and lower pressure gives a higher altitude.
			return p == null ? null : 145366.45 * (1 - Math.pow(p / 1013.25, 0.190284));
		}

		/** Density altitude in ft (the NWS formula, moist air), or null when unknown. */
		public Double getDensityAlt() {
			Double p = stationPressure();
			if (p == null || parser.temp == null) return null;
			// Vapour pressure from the dew point; without a dew point the air is taken as dry.
			double e = parser.dew == null ? 0 : 6.1078 * Math.pow(10, 7.5 * parser.dew / (237.3 + parser.dew));
			// Virtual temperature in kelvin, which raises the density altitude of moist air.
			double tv = (parser.temp + 273.15) / (1 - e / p * (1 - 0.622));
			return 145366.45 * (1 - Math.pow(p / 1013.25 / (tv / 288.15), 0.234969));
		}
	}

	/** The decoded fields of a METAR. */
	public static class MetarParser {
		private static final Pattern WIND = Pattern.compile("^(\\d{3}|VRB)(\\d{2,3})(?:G(\\d{2,3}))?(KT|MPS)$");
		private static final Pattern TEMP = Pattern.compile("^(M?\\d{2})/(M?\\d{2})?$");
		String station;
		/** Observation time in ms, 0 when unknown. */
		public long time;
		/** -1 when the METAR has no wind; 0 with a speed is variable. */
		int windDir = -1, windSpd, windGst;
		/** Altimeter setting in inHg. */
		public double altimeter = Double.NaN;
		Integer temp, dew;

		MetarParser(String raw) {
			String[] tokens = raw.trim().split("\\s+");
			int i = 0;
			while (i < tokens.length && tokens[i].matches("METAR|SPECI|COR")) i++;
			if (i < tokens.length && tokens[i].matches("[A-Z][A-Z0-9]{3}")) station = tokens[i++];
			// The loop below starts at this same token, which matches none of its patterns.
			if (i < tokens.length) time = issueTime(tokens[i]);
			// Stops at RMK so that groups in the remarks are not read as wind or temperature.
			for (; i < tokens.length && !tokens[i].equals("RMK"); i++) {
				Matcher m;
				if ((m = WIND.matcher(tokens[i])).find()) {
					// knots; 1 m/s is 1.944 kt
					double k = m.group(4).equals("MPS") ? 1.944 : 1;
					// For example, "24015G25KT" gives 240, 15 and 25, "VRB03KT" gives direction 0,
					// and "05010MPS" gives a speed of round(19.44) = 19 kt.
					windDir = m.group(1).equals("VRB") ? 0 : Integer.parseInt(m.group(1));
					windSpd = (int) Math.round(Integer.parseInt(m.group(2)) * k);
					windGst = m.group(3) == null ? 0 : (int) Math.round(Integer.parseInt(m.group(3)) * k);
				} else if (tokens[i].matches("A\\d{4}")) {
					// A2992 gives 29.92 inHg, and Q1013 gives 1013 / 33.8639, about 29.91 inHg.
					altimeter = Integer.parseInt(tokens[i].substring(1)) / 100.0;
				} else if (tokens[i].matches("Q\\d{4}")) {
					altimeter = Integer.parseInt(tokens[i].substring(1)) / 33.8639;
				} else if ((m = TEMP.matcher(tokens[i])).find()) {
					temp = celsius(m.group(1));
					// "M05/M10" gives -5 and -10; "15/" gives 15 with no dew point.
					dew = m.group(2) == null ? null : celsius(m.group(2));
				}
			}
		}

		private static int celsius(String s) {
			return s.startsWith("M") ? -Integer.parseInt(s.substring(1)) : Integer.parseInt(s);
		}

		/** True when the METAR is older than the hour after which the next one is due. */
		public boolean isStale() {
			return getAge() > 60;
		}

		/** Minutes since the observation time. */
		public int getAge() {
			// Whole minutes; with time 0 the age runs from the epoch, so an undated report is
			// stale.
			return (int) ((System.currentTimeMillis() - time) / 60000);
		}
	}

	/**
	 * The time of a "ddhhmmZ" group in ms: the latest such time that is not in the future (a day of
	 * an earlier month when this month's date is ahead), or 0 when the group is not a time.
	 */
	static long issueTime(String ddhhmmZ) {
		if (!ddhhmmZ.matches("\\d{6}Z")) return 0;
		int day = Integer.parseInt(ddhhmmZ.substring(0, 2));
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Tries this month and up to two months before it, skipping months without that day. For
		// example, with group day 30 when today is day 2, this month's 30th lies ahead, so last
		// month's 30th is used if that month has one.
		for (int back = 0; back < 3; back++) {
			Calendar c = (Calendar) now.clone();
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MONTH, -back);
			if (day < 1 || day > c.getActualMaximum(Calendar.DAY_OF_MONTH)) continue;
			c.set(Calendar.DAY_OF_MONTH, day);
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(ddhhmmZ.substring(2, 4)));
			c.set(Calendar.MINUTE, Integer.parseInt(ddhhmmZ.substring(4, 6)));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// a few minutes ahead is a clock difference, not last month
			if (c.getTimeInMillis() <= now.getTimeInMillis() + 10 * 60000) return c.getTimeInMillis();
		}
		return 0;
	}

	private final HashMap<String, Metar> metars = new HashMap<String, Metar>();

	public synchronized Metar getMetar(String icao) {
		return icao == null ? null : metars.get(icao);
	}

	/**
	 * Stores the METAR unless the same report or a newer one is held already, which keeps whether
	 * it was seen.
	 */
	public synchronized void updateMetar(Metar metar) {
		Metar old;
		// Equal text keeps the stored object and its seen flag; an older report is ignored, and a
		// null metar does nothing.
		if (metar != null && ((old = metars.get(metar.airport)) == null
			|| (metar.parser.time >= old.parser.time && !old.raw.equals(metar.raw))))
			metars.put(metar.airport, metar);
	}

	/** Merges the list in, by station. */
	public synchronized void updateMetars(List<Metar> list) {
		for (Metar metar : list)
			updateMetar(metar);
	}

	/** Replaces all METARs with the list. */
	public synchronized void setMetars(List<Metar> list) {
		metars.clear();
		updateMetars(list);
	}

	public synchronized LinkedList<Metar> getForBoundary(Boundary boundary) {
		LinkedList<Metar> result = new LinkedList<Metar>();
		for (Metar metar : metars.values()) {
			// Stations without a position sit at 0,0 and are returned only when the boundary holds
			// that point.
			if (boundary.containsPoint(metar.lat, metar.lon))
				result.add(metar);
		}
		return result;
	}

	/** Drops the METAR of a station that the source reports as having none. */
	public synchronized void unavailable(String icao) {
		metars.remove(icao);
	}

	public synchronized void reset() {
		metars.clear();
	}

	public synchronized int getCount() {
		return metars.size();
	}
}
