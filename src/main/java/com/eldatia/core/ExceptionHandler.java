/*
 * Keeps report settings in static fields and installs, once per process, a default
 * uncaught-exception handler. That handler posts each crash as plain text to the URL given to
 * register(), then passes the crash on to whatever handler was installed before. report() can also
 * be called directly; it returns its sending thread so a caller can wait for it.
 */
package com.eldatia.core;

import android.content.Context;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught exception handler that sends crash reports to the data server.
 */
public class ExceptionHandler {
	private static String username, additionalInfo, packageName, reportUrl;

	public static void setUsername(String name) {
		username = name;
	}

	public static void setAdditionalInfo(String info) {
		additionalInfo = info;
	}

	/** Installs the handler; reports go to url. */
	public static synchronized void register(Context context, String url) {
		packageName = context.getPackageName();
		reportUrl = url;
		// Every activity registers again; the handler is installed once.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Wrapping a Reporter in another Reporter would send every crash twice.
		if (!(current instanceof Reporter))
			Thread.setDefaultUncaughtExceptionHandler(new Reporter(current));
	}

	/** Posts a report of e as plain text on a thread of its own, which is returned. */
	public static Thread report(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		// Fields not yet set appear as the text null; additionalInfo follows the stack trace with
		// no separator.
		final String report = packageName + " report, user " + username + ", thread " + Thread.currentThread().getName()
				+ "\n\n" + trace + (additionalInfo != null ? additionalInfo : "");
		Thread send = new Thread("Crash Report") {
			public void run() {
				try {
					HttpPost post = new HttpPost(reportUrl);
					post.setEntity(new StringEntity(report, ContentType.create("text/plain", "UTF-8")));
					// The response body is read only to release the connection. Failures are
					// swallowed, so sending a crash report never throws.
					EntityUtils.consumeQuietly(BaseFetcher.friendlyHttpClient().execute(post).getEntity());
				} catch (Exception ignored) {}
			}
		};
		send.start();
		return send;
	}

	/** Reports the exception, then hands it on to the previous handler. */
	private static class Reporter implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		Reporter(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			// No network on the main thread: the report goes out on its own, waited for 10 s at most.
			try {
				report(e).join(10000);
			} catch (InterruptedException ignored) {}
			// With no previous handler, the crash ends here after reporting.
			if (previous != null)
				previous.uncaughtException(thread, e);
		}
	}
}
