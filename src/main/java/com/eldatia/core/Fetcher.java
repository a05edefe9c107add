/*
 * Extends BaseFetcher with a null third constructor argument and adds a HEAD check of whether a
 * URL answers.
 */
package com.eldatia.core;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain fetcher without the authentication cookie.
 */
public class Fetcher extends BaseFetcher {
	public Fetcher(String url, boolean attemptLocalInternetFilename) {
		super(url, attemptLocalInternetFilename, null);
	}

	/** True when url answers OK within timeoutMs. */
	public static boolean isUrlAvailable(String url, int timeoutMs) {
		HttpURLConnection connection = null;
		try {
			// Only the status is needed, so HEAD leaves the body behind.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setRequestMethod("HEAD");
			// Only status 200 counts. Other codes, and any exception such as a bad URL or a
			// connect or read timeout, give false.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
