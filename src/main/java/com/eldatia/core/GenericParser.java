/*
 * Two static helpers for weather parsers; initializeMaps has an empty body.
 */
package com.eldatia.core;

import android.content.Context;

import java.util.Calendar;

/**
 * Shared parsing helpers for weather texts, with lookup maps loaded once.
 */
public class GenericParser {
	/** Loads the lookup maps once; the parsers of this app keep none yet, so there is nothing to load. */
	public static void initializeMaps(Context context) {
	}

	/** Minutes since time; negative when time is null. */
	public static int getAge(Calendar time) {
		if (time == null)
			return -1;
		// Truncated toward zero, so 119 seconds gives 1; a time in the future also gives a
		// negative age.
		return (int)((System.currentTimeMillis() - time.getTimeInMillis()) / 60000);
	}
}
