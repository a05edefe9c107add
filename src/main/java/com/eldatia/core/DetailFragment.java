package com.eldatia.core;

/**
 * Airport details.
 */
public class DetailFragment extends BaseFragment {
	/** "City, ST" from the city and state columns. */
	public static String parseCityState(String city, String state) {
		// SKEL
		return null;
	}
}
