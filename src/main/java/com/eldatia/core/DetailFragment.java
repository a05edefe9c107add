/*
 * Formats an airport's city and state for the detail screen.
 */
package com.eldatia.core;

/**
 * Airport details.
 */
public class DetailFragment extends BaseFragment {
	/** "City, ST" from the city and state columns. */
	public static String parseCityState(String city, String state) {
		city = (city == null) ? "" : Util.capitalizeWords(city.trim());
		state = (state == null) ? "" : state.trim();
		// When one part is empty the other is returned alone, for example a city with no state;
		// when both are empty the result is an empty string.
		return (city.length() > 0 && state.length() > 0) ? city + ", " + state : city + state;
	}
}
