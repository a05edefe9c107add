package com.eldatia.core.flightdata;

import com.eldatia.core.BaseActivity;

/**
 * GPS data from the Baron Mobile Link box, given as NMEA sentences.
 */
public class BaronFlightDataSource extends FlightDataSource {
	public static final String NAME = "ML GPS";

	public BaronFlightDataSource(BaseActivity baseActivity) {
		super(NAME, baseActivity);
	}

	/** Parses the GGA and RMC sentences of one poll and publishes the result. */
	public void nmeaData(String[] sentences) {
		// SKEL
	}
}
