package com.eldatia.core;

/**
 * Startup check that shows the change log once after each update.
 */
public class ChangeLog extends StartupChecks.StartupCheck {
	protected int version;

	public ChangeLog(EldaTiaActivity app, int version) {
		super(app);
		this.version = version;
	}

	@Override
	public void run() {
		// SKEL
	}
}
