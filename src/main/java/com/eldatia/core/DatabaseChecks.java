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

		@Override
		public void run() {
			// SKEL
		}
	}

	public DatabaseChecks(EldaTiaActivity app) {
		super(app);
	}

	@Override
	public void run() {
		// SKEL
	}
}
