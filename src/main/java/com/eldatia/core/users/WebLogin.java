package com.eldatia.core.users;

import android.content.SharedPreferences;

import com.eldatia.core.BaseActivity;

/**
 * Logs the user in to the data server, stores the cookie and fills the subscription.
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
