package com.eldatia.core;

import android.database.sqlite.SQLiteDatabase;

import java.util.Set;

/**
 * The quick weather list: the weather of a user-chosen list of airports.
 */
public class QuickWeatherFragment extends BaseFragment {
	public static QuickWeatherFragment newInstance() {
		// SKEL
		return new QuickWeatherFragment();
	}

	/** Adds the airports to the stored list (clearing it first when asked). */
	public static void addAirports(Set<String> icaos, boolean clear, SQLiteDatabase dbUser, BaseActivity activity) {
		// SKEL
	}
}
