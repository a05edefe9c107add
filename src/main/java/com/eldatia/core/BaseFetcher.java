/*
 * Downloads one url with an Apache HttpClient made on first use. rawResponse adds the cookie from
 * getCookie, which subclasses such as AuthFetcher override, and executes the request.
 * rawHttpInputStream accepts only status 200 and wraps the body with its Last-Modified time; every
 * other status goes to the BadResponse handler. httpDownloadToString and httpDownload read that
 * stream into text or a file and close it. TLS goes through the platform's socket factory, with a
 * host-name check.
 */
package com.eldatia.core;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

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
		/**
		 * A null return makes rawHttpInputStream return null, which the download methods turn into
		 * null or an IOException.
		 */
		HttpStreamInfo badResponse(HttpResponse response, BaseFetcher fetcher);
	}

	protected String urlString;
	/** As the callers pass it; no fetcher here reads it. */
	protected boolean attemptLocalInternetFilename;
	/** The expected mime type, or an index url (Baron tiles); as the callers pass it, unread. */
	protected String mimeType;
	protected BadResponse badResponseHandler;
	/** Made on the first request; AuthFetcher.resetHttpClient drops it. */
	protected HttpClient httpClient;

	public BaseFetcher(String url, boolean attemptLocalInternetFilename, String mimeType) {
		this.urlString = url;
		this.attemptLocalInternetFilename = attemptLocalInternetFilename;
		this.mimeType = mimeType;
	}

	/** An HttpClient with the app's timeouts and user agent. */
	public static HttpClient friendlyHttpClient() {
		// Connect timeout 10 seconds, socket read timeout 30 seconds, both given in milliseconds.
		RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(30000).build();
		return HttpClientBuilder.create().setUserAgent(BaseActivity.httpUserAgent).setDefaultRequestConfig(timeouts)
				.setSSLSocketFactory(new TlsSocketFactory()).build();
	}

	/**
	 * TLS through the platform's socket factory. HttpClient's own SSLConnectionSocketFactory fails
	 * to load beside the older org.apache.http.conn.ssl classes that Android itself carries.
	 */
	private static class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket plain = super.connectSocket(timeout, socket, host, remote, local, context);
			// The plain TCP connection is made first, then TLS is layered on it for the requested
			// host name.
			return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// With autoClose true, closing the TLS socket also closes the plain socket beneath it.
			SSLSocket tls = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
			// The explicit handshake makes the peer certificate available to the host-name check
			// that follows.
			tls.startHandshake();
			if (!new DefaultHostnameVerifier().verify(target, tls.getSession())) {
				// On a name mismatch the socket is closed before the throw, so no connection is
				// left open.
				tls.close();
				throw new SSLPeerUnverifiedException("Certificate does not match " + target);
			}
			return tls;
		}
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
		return null;
	}

	/** Executes request (a GET of the url when null) and returns the raw response. */
	public HttpResponse rawResponse(HttpUriRequest request) throws IOException {
		if (request == null)
			request = new HttpGet(urlString);
		String cookie = getCookie();
		if (cookie != null)
			request.setHeader("Cookie", cookie);
		// There is one client per fetcher; it is made on the first request and reused until
		// cleared.
		if (httpClient == null)
			httpClient = friendlyHttpClient();
		return httpClient.execute(request);
	}

	/** Opens the body of the url; a bad status goes to the BadResponse handler. */
	public HttpStreamInfo rawHttpInputStream() throws IOException {
		HttpResponse response = rawResponse(null);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// The unread body of a bad response is drained so that its connection can be released.
			EntityUtils.consumeQuietly(response.getEntity());
			// Any status other than 200 lands here, even another 2xx.
			return (badResponseHandler != null) ? badResponseHandler.badResponse(response, this) : null;
		}
		HttpStreamInfo info = new HttpStreamInfo();
		// Without a (readable) Last-Modified the time stamp stays 0.
		Header modified = response.getFirstHeader("Last-Modified");
		Date date = (modified != null) ? DateUtils.parseDate(modified.getValue()) : null;
		info.timeStamp = (date != null) ? date.getTime() : 0;
		// The caller owns the returned stream and must close it; the two download methods do so in
		// finally.
		info.stream = response.getEntity().getContent();
		return info;
	}

	/** The body of the url as text, or null on a bad response. */
	public String httpDownloadToString() throws IOException {
		HttpStreamInfo info = rawHttpInputStream();
		if (info == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = info.stream.read(buffer)) != -1)
				out.write(buffer, 0, read);
			// The bytes are decoded as UTF-8 whatever charset the response names.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			info.stream.close();
		}
	}

	/** Downloads the body of the url into file. */
	public void httpDownload(File file) throws IOException {
		HttpStreamInfo info = rawHttpInputStream();
		if (info == null)
			throw new IOException("Download of " + urlString + " failed");
		try {
			BaseActivity.streamToFile(info.stream, file);
		} catch (Exception e) {
			// Failures from streamToFile that are not IOExceptions are wrapped, so callers handle
			// a single exception type.
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		} finally {
			info.stream.close();
		}
	}
}
