/*
 * Turns text into positions and positions into text. parseLatLon reads one angle, either signed or
 * with a hemisphere letter, in degrees, minutes and seconds. parseUTMString and MGRStoLL read grid
 * references, and both end in UTMtoLL, which inverts the WGS84 transverse Mercator projection.
 * MGRStoLL rebuilds the full UTM easting and northing from the 100 km square letters, then tries
 * northings until the latitude falls in the stated band.
 */
package com.eldatia.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Coordinate parsing and formatting: decimal or degree/minute lat/lon, MGRS and UTM.
 */
public class Coordinates {
	/** A parsed position in degrees. */
	public static class LLCoords {
		public double lat, lon;

		public LLCoords(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}
	}

	/** A parsed UTM position: zone number and letter, easting and northing in metres. */
	public static class UTMCoords {
		public int zone;
		public char letter;
		public double easting, northing;
	}

	// Latitude bands from 80S, 8 degrees each (X has 12)
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
	/**
	 * The groups are 1 leading hemisphere, 2 signed degrees, 3 minutes, 4 seconds and 5 trailing
	 * hemisphere; separators may be degree, minute or second marks, colons or spaces.
	 */
	private static final Pattern LATLON = Pattern.compile("^([NSEW])?\\s*(-?\\d+(?:\\.\\d+)?)(?:[\u00b0:\\s]+(\\d+(?:\\.\\d+)?))?(?:['\u2032:\\s]+(\\d+(?:\\.\\d+)?))?[\"'\u2032\u2033]*\\s*([NSEW])?$");
	private static final Pattern UTM = Pattern.compile("^(\\d{1,2})\\s*([C-HJ-NP-X])\\W*(\\d{6}(?:\\.\\d+)?)\\W*(\\d{6,7}(?:\\.\\d+)?)$");
	private static final Pattern MGRS = Pattern.compile("^(\\d{1,2})\\s*([C-HJ-NP-X])\\s*([A-HJ-NP-Z])([A-HJ-NP-V])\\s*(\\d*)\\s*(\\d*)$");

	public static String coords2str(double lat, double lon) {
		return coords2str(lat, lon, 0);
	}

	/** Formats a position as text; flags choose the format (0x0002: the form coordinatesFix reads back). */
	public static String coords2str(double lat, double lon, int flags) {
		if((flags & 0x0002) != 0)
			return String.format(Locale.US, "%.5f,%.5f", lat, lon);
		return degreesMinutes(lat, 'N', 'S') + ", " + degreesMinutes(lon, 'E', 'W');
	}

	private static String degreesMinutes(double value, char positive, char negative) {
		long hundredths = Math.round(Math.abs(value) * 6000);
		// Working in hundredths of a minute rounds only once, so 37.99999 becomes 38°00.00'N
		// rather than 37°60.00'N; 37.5 gives 225000 and 37°30.00'N.
		return String.format(Locale.US, "%d\u00b0%05.2f'%c", hundredths / 6000, (hundredths % 6000) / 100.0, value < 0 ? negative : positive);
	}

	/** Parses one latitude or longitude; a value below -1000 when the text is not a coordinate. */
	public static double parseLatLon(String s) {
		Matcher m = LATLON.matcher(s.trim().toUpperCase());
		// A hemisphere letter is allowed before or after the number, but not both.
		if(!m.find() || (m.group(1) != null && m.group(5) != null)) return -1001;
		double deg = Double.parseDouble(m.group(2));
		// For example, N37 30 15 gives 37 + 30/60 + 15/3600, about 37.5042.
		double value = Math.abs(deg) + (m.group(3) == null ? 0 : Double.parseDouble(m.group(3)) / 60)
			+ (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)) / 3600);
		String hemisphere = m.group(1) != null ? m.group(1) : m.group(5);
		// The text check catches a minus zero with minutes, such as -0 30, where the parsed
		// degrees are -0.0 and so not below zero.
		if(deg < 0 || m.group(2).startsWith("-")) value = -value;
		if("S".equals(hemisphere) || "W".equals(hemisphere)) value = -value;
		return value;
	}

	/** Parses an MGRS reference; null when the text is not one. */
	public static LLCoords MGRStoLL(String s) {
		Matcher m = MGRS.matcher(s.trim().toUpperCase());
		if(!m.find()) return null;
		String digits = m.group(5) + m.group(6);
		// The digits split evenly into easting and northing, up to five each; for example, 1234
		// gives 12 and 34 at a scale of 1000 metres, adding 12000 and 34000.
		if(digits.length() % 2 != 0 || digits.length() > 10) return null;
		int half = digits.length() / 2;
		double scale = Math.pow(10, 5 - half);
		UTMCoords utm = new UTMCoords();
		utm.zone = Integer.parseInt(m.group(1));
		utm.letter = m.group(2).charAt(0);
		if(utm.zone < 1 || utm.zone > 60) return null;
		// 100 km column letters repeat every 3 zones, row letters every 2 000 km
		int col = new String[]{"STUVWXYZ", "ABCDEFGH", "JKLMNPQR"}[utm.zone % 3].indexOf(m.group(3));
		int row = "ABCDEFGHJKLMNPQRSTUV".indexOf(m.group(4));
		if(col < 0) return null;
		// Row letters in even zones start five rows later, so that offset is removed before the
		// row gives the northing in 100 km steps.
		row = (row - (utm.zone % 2 == 0 ? 5 : 0) + 20) % 20;
		// Column index 0 means a 100 km easting, since the square columns start there.
		utm.easting = (col + 1) * 100000 + (half == 0 ? 0 : Double.parseDouble(digits.substring(0, half)) * scale);
		double northing = row * 100000 + (half == 0 ? 0 : Double.parseDouble(digits.substring(half)) * scale);
		// The band's latitudes tell which 2 000 km cycle the northing is in
		double south = -80 + BANDS.indexOf(utm.letter) * 8;
		for(int cycle = 0; cycle < 5; cycle++) {
			utm.northing = northing + cycle * 2000000;
			LLCoords ll = UTMtoLL(utm, null);
			// Half a degree on either side accepts positions near a band edge; band X spans 12
			// degrees.
			if(ll.lat >= south - 0.5 && ll.lat < south + (utm.letter == 'X' ? 12 : 8) + 0.5)
				return ll;
		}
		return null;
	}

	/** Parses a UTM string such as "10T 500000 5000000"; null when the text is not one. */
	public static UTMCoords parseUTMString(String s) {
		Matcher m = UTM.matcher(s.trim().toUpperCase());
		if(!m.find()) return null;
		UTMCoords utm = new UTMCoords();
		utm.zone = Integer.parseInt(m.group(1));
		utm.letter = m.group(2).charAt(0);
		utm.easting = Double.parseDouble(m.group(3));
		utm.northing = Double.parseDouble(m.group(4));
		return (utm.zone < 1 || utm.zone > 60) ? null : utm;
	}

	/** Converts UTM to lat/lon, into ll when given; null when utm is null. */
	public static LLCoords UTMtoLL(UTMCoords utm, LLCoords ll) {
		if(utm == null) return null;
		// WGS84 inverse transverse Mercator
		double k0 = 0.9996, a = 6378137, e2 = 0.00669438, ep2 = e2 / (1 - e2);
		double x = utm.easting - 500000;
		// Bands before N lie south of the equator, where northings carry a 10 000 km false
		// northing.
		double y = utm.northing - (utm.letter < 'N' ? 10000000 : 0);
		double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
		double mu = y / k0 / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
			+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
			+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double n1 = a / Math.sqrt(1 - e2 * sin * sin);
		double t1 = tan * tan, c1 = ep2 * cos * cos;
		double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
		double d = x / (n1 * k0);
		double lat = phi1 - (n1 * tan / r1) * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
			+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lon = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
			+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		if(ll == null) ll = new LLCoords(0, 0);
		ll.lat = Math.toDegrees(lat);
		// This is the zone's central meridian plus the offset; zone 10 gives 9 * 6 - 180 + 3 =
		// -123 degrees.
		ll.lon = (utm.zone - 1) * 6 - 180 + 3 + Math.toDegrees(lon);
		return ll;
	}
}
