package com.eldatia.core;

import android.content.Context;

/**
 * Uncaught exception handler that sends crash reports to the data server.
 */
public class ExceptionHandler {
	private static String username, additionalInfo;

	public static void setUsername(String name) {
		username = name;
	}

	public static void setAdditionalInfo(String info) {
		additionalInfo = info;
	}

	/** Installs the handler; reports go to url. */
	public static void register(Context context, String url) {
		// SKEL
	}
}
