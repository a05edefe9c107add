package com.eldatia.core;

import android.content.SharedPreferences;

/**
 * Checks which chart types are enabled and whether the charts need an update.
 */
public class ChartChecker {
	/** A background check of the charts; set shouldDie to stop it. */
	public static class UpdateCheckThread extends Thread {
		public volatile boolean shouldDie = false;

		public UpdateCheckThread() {
			super("Chart Update Check");
		}

		@Override
		public void run() {
			// SKEL
		}
	}

	/** True when the chart type is enabled in the preferences. */
	public static boolean isChartEnabled(SharedPreferences prefs, String type) {
		// SKEL
		return false;
	}
}
