/*
 * Keeps a NOTAM's text and its creation time, from which isNew counts ten minutes.
 */
package com.eldatia.core.weather;

/**
 * One NOTAM of a station.
 */
public class NOTAM {
	public String text;
	private final long received = System.currentTimeMillis();

	public NOTAM(String icao, String text) {
		this.text = text;
	}

	/** True for 10 minutes after the NOTAM first came in (nothing shows a NOTAM as seen). */
	public boolean isNew() {
		return System.currentTimeMillis() - received < 10 * 60000L;
	}
}
