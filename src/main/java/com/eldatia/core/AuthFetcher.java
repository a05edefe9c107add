package com.eldatia.core;

import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * A fetcher that sends the user's authentication cookie to the data server.
 */
public class AuthFetcher extends BaseFetcher {
	/** The server refused the login; delivered as the cause of the reported exception. */
	public static class LoginError extends Exception {
		public LoginError(String message) {
			super(message);
		}
	}

	/** Told when the authentication cookie changes (login, logout). */
	public interface OnCookieChanged {
		void onCookieChanged();
	}

	protected BaseActivity activity;

	public AuthFetcher(BaseActivity activity, boolean attemptLocalInternetFilename) {
		this(activity, null, attemptLocalInternetFilename);
	}

	public AuthFetcher(BaseActivity activity, String url, boolean attemptLocalInternetFilename) {
		this(activity, url, attemptLocalInternetFilename, null);
	}

	public AuthFetcher(BaseActivity activity, String url, boolean attemptLocalInternetFilename, String mimeType) {
		super(url, attemptLocalInternetFilename, mimeType);
		this.activity = activity;
	}

	/** True when an authentication cookie is stored. */
	public static boolean hasCookie() {
		// SKEL
		return false;
	}

	/** The stored authentication cookie (name=value), or null. */
	public static String getAuthCookie() {
		// SKEL
		return null;
	}

	public static void addCookieWatcher(OnCookieChanged watcher) {
		// SKEL
	}

	public static void removeCookieWatcher(OnCookieChanged watcher) {
		// SKEL
	}

	@Override
	public String getCookie() {
		return getAuthCookie();
	}

	/** Gunzips the body even when the response does not say it is gzipped. */
	public void setForceUngzip(boolean force) {
		// SKEL
	}

	/** Opens the body of the url; responseCallback sees the response first. */
	public InputStream httpInputStream() throws IOException {
		// SKEL
		return null;
	}

	/** Drops the shared HTTP client so the next request starts a fresh one. */
	public void resetHttpClient() {
		// SKEL
	}

	/** Called with every response before its body is read. */
	public void responseCallback(HttpResponse response) {
	}
}
