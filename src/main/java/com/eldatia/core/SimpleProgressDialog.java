package com.eldatia.core;

/**
 * A progress dialog for downloads that the back button cancels.
 */
public class SimpleProgressDialog {
	public volatile boolean backPressed = false;
	public boolean errConnection = false;
	public boolean errOutOfSpace = false;

	/** Shows message with a bar of max steps at progress. */
	public void update(String message, int max, int progress) {
		// SKEL
	}

	public void update(int progress) {
		// SKEL
	}

	/** The message for a failed action ("download charts"), from the error flags. */
	public String getErrorMessage(String action) {
		// SKEL
		return null;
	}
}
