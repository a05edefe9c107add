package com.eldatia.core;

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

	public static String coords2str(double lat, double lon) {
		return coords2str(lat, lon, 0);
	}

	/** Formats a position as text; flags choose the format (0x0002: the form coordinatesFix reads back). */
	public static String coords2str(double lat, double lon, int flags) {
		// SKEL
		return null;
	}

	/** Parses one latitude or longitude; a value below -1000 when the text is not a coordinate. */
	public static double parseLatLon(String s) {
		// SKEL
		return -1001;
	}

	/** Parses an MGRS reference; null when the text is not one. */
	public static LLCoords MGRStoLL(String s) {
		// SKEL
		return null;
	}

	/** Parses a UTM string such as "10T 500000 5000000"; null when the text is not one. */
	public static UTMCoords parseUTMString(String s) {
		// SKEL
		return null;
	}

	/** Converts UTM to lat/lon, into ll when given; null when utm is null. */
	public static LLCoords UTMtoLL(UTMCoords utm, LLCoords ll) {
		// SKEL
		return null;
	}
}
