/*
 * Compares the change-log revision last seen, kept in the changelog preference, with this one, and
 * shows a What's New dialog after an upgrade.
 */
package com.eldatia.core;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Startup check that shows the change log once after each update.
 */
public class ChangeLog extends StartupChecks.StartupCheck {
	/** The revision of the change log; a user who saw an older one sees it once. */
	protected int version;

	public ChangeLog(EldaTiaActivity app, int version) {
		super(app);
		this.version = version;
	}

	/** A new install records the revision without showing it. */
	@Override
	public void run() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		int seen = prefs.getInt("changelog", -1);
		// The new revision is stored before anything is shown, so the dialog appears once; for
		// example, seen 3 with version 4 shows it, but seen -1 does not.
		prefs.edit().putInt("changelog", version).commit();
		if (seen >= 0 && seen < version)
			SynchronizedErrorDialog(new ErrorDialog(baseActivity, "What's New",
				"EldaTia has been updated to " + StartupChecks.VersionCheck.VERSION_NAME + "."));
	}
}
