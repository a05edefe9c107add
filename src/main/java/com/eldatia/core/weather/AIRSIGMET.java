package com.eldatia.core.weather;

import android.location.Location;

/**
 * One AIRMET or SIGMET with its polygon.
 */
public class AIRSIGMET implements Comparable<AIRSIGMET> {
	/** Hazards of the feed, each the category bit of its index (1 icing ... 64 outlook). */
	private static final String[] HAZARDS = {"ICE", "CONVECTIVE", "TURB", "IFR", "MTN OBSCN", "ASH", "OUTLOOK"};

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
	 * Parses one line of the data server's feed: "AIRMET|SIGMET", the hazard, the polygon as
	 * "lat,lon" pairs split by spaces, and the text with ';' for its line breaks, split by '|'.
	 */
	public AIRSIGMET(String line) {
		String[] f = line.split("\\|", 4);
		if (f.length < 4) return;
		text = f[3];
		sigmet = f[0].equals("SIGMET");
		String[] points = f[2].trim().split("\\s+");
		path = new Location[points.length];
		try {
			for (int i = 0; i < points.length; i++) {
				String[] ll = points[i].split(",");
				path[i] = new Location("airsigmet");
				path[i].setLatitude(Double.parseDouble(ll[0]));
				path[i].setLongitude(Double.parseDouble(ll[1]));
			}
		} catch (RuntimeException e) {
			return;
		}
		for (int i = 0; i < HAZARDS.length; i++) {
			if (f[1].equals(HAZARDS[i])) type = (1 << i) + (sigmet ? 128 : 0);
		}
	}

	public AIRSIGMET(int category, boolean isSigmet, Location[] path, String text) {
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
