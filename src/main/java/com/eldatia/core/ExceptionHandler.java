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
		if (!(current instanceof Reporter))
			Thread.setDefaultUncaughtExceptionHandler(new Reporter(current));
	}

	/** Posts the report as plain text, then hands the exception on to the previous handler. */
	private static class Reporter implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		Reporter(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			final String report = packageName + " crash, user " + username + ", thread " + thread.getName()
					+ "\n\n" + trace + (additionalInfo != null ? additionalInfo : "");
			// No network on the main thread: the report goes out on its own, waited for 10 s at most.
			Thread send = new Thread("Crash Report") {
				public void run() {
					try {
						HttpPost post = new HttpPost(reportUrl);
						post.setEntity(new StringEntity(report, ContentType.create("text/plain", "UTF-8")));
						EntityUtils.consumeQuietly(BaseFetcher.friendlyHttpClient().execute(post).getEntity());
					} catch (Exception ignored) {}
				}
			};
			send.start();
			try {
				send.join(10000);
			} catch (InterruptedException ignored) {}
			if (previous != null)
				previous.uncaughtException(thread, e);
		}
	}
}
