package com.eldatia.core;

/**
 * A plain fetcher without the authentication cookie.
 */
public class Fetcher extends BaseFetcher {
	public Fetcher(String url, boolean attemptLocalInternetFilename) {
		super(url, attemptLocalInternetFilename, null);
	}

	/** True when url answers within timeoutMs. */
	public static boolean isUrlAvailable(String url, int timeoutMs) {
		// SKEL
		return false;
	}
}
