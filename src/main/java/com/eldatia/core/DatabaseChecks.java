/*
 * Background startup checks: one posts or clears the bad-airports notification, and the other
 * hands the chart comparison to the map screen, which the main activity also starts when the
 * preferences screen returns with the charts flag.
 */
package com.eldatia.core;

/**
 * Startup check of the airports database: offers the download when it is missing or expired.
 */
public class DatabaseChecks extends StartupChecks.StartupCheck {
	/** Startup check of the charts: offers the update when charts are missing or expired. */
	public static class ChartsRevisionCheck extends StartupChecks.StartupCheck {
		public ChartsRevisionCheck(EldaTiaActivity app) {
			super(app);
		}

		/** The map screen fetches the chart catalogue and compares the charts on the device. */
		@Override
		public void run() {
			fullActivity.mapFragment.checkCharts();
		}
	}

	public DatabaseChecks(EldaTiaActivity app) {
		super(app);
	}

	@Override
	public void run() {
		// isDatabaseUsable picks the text: true gives the expired message, false the missing one.
		if (baseActivity.isDatabaseValid())
			BaseActivity.killNotification(baseActivity, BaseActivity.NID_C_BAD_AIRPORTS);
		else BaseActivity.showNotification(baseActivity, BaseActivity.NID_C_BAD_AIRPORTS,
			(baseActivity.isDatabaseUsable() ? "The airports database has expired" : "There is no airports database")
			+ ", tap to download it");
	}
}
