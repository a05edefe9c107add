package com.eldatia.core;

/**
 * The logbook of flights.
 */
public class EditFlight {
	/** Adds a flight to the logbook; times in ms since the epoch and seconds. */
	public static void addFlight(BaseActivity activity, String name, String depIcao, double depLat, double depLon,
			String arrIcao, double arrLat, double arrLon, long startMillis, long durationSeconds, String route, boolean warning) {
		// SKEL
	}
}
