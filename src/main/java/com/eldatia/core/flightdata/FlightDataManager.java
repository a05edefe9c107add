package com.eldatia.core.flightdata;

import com.eldatia.core.BaseActivity;

/**
 * Registers flight data sources and listeners, and chooses the active source.
 */
public class FlightDataManager {
	public static void setActivity(BaseActivity activity) {
		// SKEL
	}

	public static void registerDataSource(FlightDataSource source) {
		// SKEL
	}

	public static void unregisterDataSource(String name) {
		// SKEL
	}

	/** True when source is the active source. */
	public static boolean isActive(FlightDataSource source) {
		// SKEL
		return false;
	}

	/** Chooses the active source among the available ones, asking the user when needed. */
	public static void choose() {
		// SKEL
	}

	public static void registerDataListener(BaseActivity activity, FlightDataSource.FlightDataListener listener) {
		// SKEL
	}

	public static void unregisterDataListener(BaseActivity activity, FlightDataSource.FlightDataListener listener) {
		// SKEL
	}
}
