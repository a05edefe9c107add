package com.eldatia.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP download helper (Apache HttpClient) with a cookie hook and a bad-response handler.
 */
public class BaseFetcher {
	/** An open response body with the time stamp of the data (Last-Modified, ms since the epoch). */
	public static class HttpStreamInfo {
		public InputStream stream;
		public long timeStamp;
	}

	/** Handles a response whose status is not OK; returns the stream to use instead, or null. */
	public interface BadResponse {
		HttpStreamInfo badResponse(HttpResponse response, BaseFetcher fetcher);
	}

	protected String urlString;
	/** When set, a local file named after the url may be used (see subclasses). */
	protected boolean attemptLocalInternetFilename;
	/** The expected mime type, or for some subclasses an index url. */
	protected String mimeType;
	protected BadResponse badResponseHandler;

	public BaseFetcher(String url, boolean attemptLocalInternetFilename, String mimeType) {
		this.urlString = url;
		this.attemptLocalInternetFilename = attemptLocalInternetFilename;
		this.mimeType = mimeType;
	}

	/** An HttpClient with the app's timeouts and user agent. */
	public static HttpClient friendlyHttpClient() {
		// SKEL
		return null;
	}

	public String getUrl() {
		return urlString;
	}

	public void setURL(String url) {
		urlString = url;
	}

	public void setBadResponseHandler(BadResponse handler) {
		badResponseHandler = handler;
	}

	/** The value of the Cookie header, or null for none. */
	public String getCookie() {
		// SKEL
		return null;
	}

	/** Executes request (a GET of the url when null) and returns the raw response. */
	public HttpResponse rawResponse(HttpUriRequest request) throws IOException {
		// SKEL
		return null;
	}

	/** Opens the body of the url; a bad status goes to the BadResponse handler. */
	public HttpStreamInfo rawHttpInputStream() throws IOException {
		// SKEL
		return null;
	}

	/** The body of the url as text, or null on a bad response. */
	public String httpDownloadToString() throws IOException {
		// SKEL
		return null;
	}

	/** Downloads the body of the url into file. */
	public void httpDownload(File file) throws IOException {
		// SKEL
	}
}
