package com.eldatia.core.users;

import android.content.SharedPreferences;

import com.eldatia.core.BaseActivity;

/**
 * Logs the user in to the data server, stores the authentication cookie and fills the
 * subscription; runs on its own thread.
 */
public class WebLogin implements Runnable {
	protected BaseActivity activity;

	public WebLogin(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// SKEL
	}

	/** Removes the stored authentication cookie. */
	public static void clearCookie(SharedPreferences prefs) {
		// SKEL
	}
}
