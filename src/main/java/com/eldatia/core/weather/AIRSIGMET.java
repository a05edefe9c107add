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

	/** Parses one line of the data server's feed. */
	public AIRSIGMET(String line) {
		// SKEL
		this.text = line;
	}

	public AIRSIGMET(int category, boolean isSigmet, Location[] path, String text) {
		// SKEL
		this.sigmet = isSigmet;
		this.path = path;
		this.text = text;
	}

	@Override
	public int compareTo(AIRSIGMET other) {
		// SKEL
		return 0;
	}
}
