package com.eldatia.core.weather;

/**
 * One NOTAM of a station.
 */
public class NOTAM {
	public String icao, text;

	public NOTAM(String icao, String text) {
		this.icao = icao;
		this.text = text;
	}

	/** True while the NOTAM has not been seen by the user. */
	public boolean isNew() {
		// SKEL
		return false;
	}
}
