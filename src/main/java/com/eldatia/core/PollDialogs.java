package com.eldatia.core;

/**
 * Startup check that shows the pending poll dialogs.
 */
public class PollDialogs extends StartupChecks.StartupCheck {
	public PollDialogs(EldaTiaActivity app) {
		super(app);
	}

	@Override
	public void run() {
		// SKEL
	}
}
