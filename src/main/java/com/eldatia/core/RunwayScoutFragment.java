package com.eldatia.core;

import com.eldatia.core.flightdata.FlightDataSource;

/**
 * The runway scout screen.
 */
public class RunwayScoutFragment extends BaseFragment {
	public static RunwayScoutFragment newInstance(boolean useLocation, FlightDataSource.FlightData currentTrip) {
		// SKEL
		return new RunwayScoutFragment();
	}
}
