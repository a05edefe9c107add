package com.eldatia.core;

import android.content.Context;

import java.util.Calendar;

/**
 * Shared parsing helpers for weather texts, with lookup maps loaded once.
 */
public class GenericParser {
	public static void initializeMaps(Context context) {
		// SKEL
	}

	/** Minutes since time; negative when time is null. */
	public static int getAge(Calendar time) {
		if (time == null)
			return -1;
		return (int)((System.currentTimeMillis() - time.getTimeInMillis()) / 60000);
	}
}
