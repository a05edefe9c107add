/*
 * Holds one AIRMET or SIGMET as a hazard mask, a polygon of Locations and its text, built either
 * from a feed line or from parts, and orders reports by mask.
 */
package com.eldatia.core.weather;

import android.location.Location;

/**
 * One AIRMET or SIGMET with its polygon.
 */
public class AIRSIGMET implements Comparable<AIRSIGMET> {
	/**
	 * Hazard mask: 1 icing, 2 convective, 4 turbulence, 8 IFR, 16 mountain obscuration, 32 ash/dust,
	 * 64 outlook, plus 128 for a SIGMET; 0 or less for an unusable report.
	 */
	public int type;
	public boolean sigmet;
	/** Whether the layer shows it. */
	public boolean visible;
	public Location[] path;
	public String text;

	/**
	 * Parses one line of the data server's feed, split by '|': the type mask, the polygon as
	 * "lat,lon" pairs split by spaces, and the text with ';' for its line breaks.
	 */
	public AIRSIGMET(String line) {
		// The limit of 3 keeps any '|' in the text inside the text field.
		String[] f = line.split("\\|", 3);
		try {
			String[] points = f[1].trim().split("\\s+");
			path = new Location[points.length];
			for (int i = 0; i < points.length; i++) {
				String[] ll = points[i].split(",");
				path[i] = new Location("airsigmet");
				path[i].setLatitude(Double.parseDouble(ll[0]));
				path[i].setLongitude(Double.parseDouble(ll[1]));
			}
			text = f[2];
			// Parsed last, so a failure anywhere leaves type 0 even when path or text were already
			// set; for example, "130" is convective (2) plus the SIGMET flag (128).
			type = Integer.parseInt(f[0].trim());
			sigmet = type >= 128;
		} catch (RuntimeException e) {
			// an unusable line keeps type 0
		}
	}

	public AIRSIGMET(int category, boolean isSigmet, Location[] path, String text) {
		// For example, category 1 as a SIGMET gives type 129.
		this.type = category + (isSigmet ? 128 : 0);
		this.sigmet = isSigmet;
		this.path = path;
		this.text = text;
	}

	/** By type, so SIGMETs are drawn over AIRMETs. */
	@Override
	public int compareTo(AIRSIGMET other) {
		return Integer.compare(type, other.type);
	}
}
