/*
 * Adds the stored authentication cookie to every request of the base fetcher and turns a 401 or
 * 403 response into an IOException carrying a LoginError. The cookie and its watchers are static,
 * so all instances share one cookie. The first constructor given an activity loads the cookie from
 * the default preferences, and setCookie stores it and tells the watchers. Every response passes
 * through rawResponse, which calls the responseCallback hook before it checks the status.
 * httpInputStream builds on the base stream and can unpack gzip.
 */
package com.eldatia.core;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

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

	/** The preference that keeps the cookie (name=value) across starts. */
	public static final String PREF_COOKIE = "authcookie";
	private static String cookie = null;
	/**
	 * Set by the first setCookie, including the one loadCookie makes, so later loadCookie calls
	 * leave the in-memory cookie alone.
	 */
	private static boolean cookieLoaded = false;
	private static final ArrayList<OnCookieChanged> watchers = new ArrayList<OnCookieChanged>();

	protected BaseActivity activity;
	private boolean forceUngzip = false;

	public AuthFetcher(BaseActivity activity, boolean attemptLocalInternetFilename) {
		this(activity, null, attemptLocalInternetFilename);
	}

	public AuthFetcher(BaseActivity activity, String url, boolean attemptLocalInternetFilename) {
		this(activity, url, attemptLocalInternetFilename, null);
	}

	public AuthFetcher(BaseActivity activity, String url, boolean attemptLocalInternetFilename, String mimeType) {
		super(url, attemptLocalInternetFilename, mimeType);
		this.activity = activity;
		// Callers without an activity (Winds, FlightPlan) use the cookie loaded before.
		if (activity != null)
			loadCookie(PreferenceManager.getDefaultSharedPreferences(activity));
	}

	/** True when an authentication cookie is stored. */
	public static boolean hasCookie() {
		return getAuthCookie() != null;
	}

	/** The stored authentication cookie (name=value), or null. */
	public static synchronized String getAuthCookie() {
		return cookie;
	}

	/** Takes the cookie kept by an earlier start, once. */
	public static void loadCookie(SharedPreferences prefs) {
		// A missing preference yields null, so the cookie stays absent but still counts as loaded.
		if (!cookieLoaded)
			setCookie(prefs, prefs.getString(PREF_COOKIE, null));
	}

	/** Keeps newCookie (null removes it) across starts; the watchers are told when it changed. */
	public static void setCookie(SharedPreferences prefs, String newCookie) {
		ArrayList<OnCookieChanged> tell;
		synchronized (AuthFetcher.class) {
			if (newCookie == null)
				prefs.edit().remove(PREF_COOKIE).commit();
			else
				prefs.edit().putString(PREF_COOKIE, newCookie).commit();
			cookieLoaded = true;
			// The preference is written even when the value is unchanged, but watchers are told
			// only on a real change; two nulls count as equal, so clearing an absent cookie tells
			// no one.
			if (Objects.equals(cookie, newCookie))
				return;
			cookie = newCookie;
			// The list is copied under the lock so watchers may add or remove themselves while
			// being told.
			tell = new ArrayList<OnCookieChanged>(watchers);
		}
		// Outside the lock: watchers such as FlightPlan.init fetch with the new cookie.
		for (OnCookieChanged watcher : tell)
			watcher.onCookieChanged();
	}

	public static synchronized void addCookieWatcher(OnCookieChanged watcher) {
		watchers.add(watcher);
	}

	public static synchronized void removeCookieWatcher(OnCookieChanged watcher) {
		watchers.remove(watcher);
	}

	@Override
	public String getCookie() {
		return getAuthCookie();
	}

	/** Gunzips the body even when the response does not say it is gzipped. */
	public void setForceUngzip(boolean force) {
		forceUngzip = force;
	}

	/**
	 * Every response goes to responseCallback. A refusal of the cookie (401, 403) throws an
	 * IOException whose cause is a LoginError with the server's reason.
	 */
	@Override
	public HttpResponse rawResponse(HttpUriRequest request) throws IOException {
		HttpResponse response = super.rawResponse(request);
		responseCallback(response);
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
			// The whole body, trimmed, is taken as the server's reason; an empty or absent body
			// gives the default message.
			String reason = (response.getEntity() != null) ? EntityUtils.toString(response.getEntity()).trim() : "";
			throw new IOException(urlString + ": " + response.getStatusLine(),
					new LoginError(reason.isEmpty() ? "Login required for data access" : reason));
		}
		return response;
	}

	/** Opens the body of the url; responseCallback sees the response first. */
	public InputStream httpInputStream() throws IOException {
		// A null here means a non-OK status that the bad-response handler did not replace.
		HttpStreamInfo info = rawHttpInputStream();
		if (info == null)
			throw new IOException("Download of " + urlString + " failed");
		InputStream in = new BufferedInputStream(info.stream);
		if (forceUngzip) {
			// A body sent with Content-Encoding gzip comes already unpacked, so look at the magic.
			in.mark(2);
			// read returns 0 to 255, so comparing with 0x8b works; if the first byte is not 0x1f
			// the second is never read, and reset returns to the start either way.
			boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
			in.reset();
			if (gzip)
				in = new GZIPInputStream(in);
		}
		return in;
	}

	/** Drops the shared HTTP client so the next request starts a fresh one. */
	public void resetHttpClient() {
		// Only a closeable client releases its connections here; in every case the field is
		// cleared, and the base rawResponse builds a new client on the next call.
		if (httpClient instanceof Closeable) {
			try {
				((Closeable) httpClient).close();
			} catch (IOException ignored) {}
		}
		httpClient = null;
	}

	/** Called with every response before its body is read. */
	public void responseCallback(HttpResponse response) {
	}
}
