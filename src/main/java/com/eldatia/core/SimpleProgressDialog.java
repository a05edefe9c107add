/*
 * Wraps a horizontal ProgressDialog for a worker thread. Every call that touches the dialog posts
 * to the activity, so it runs on the UI thread. The worker polls backPressed and sets the error
 * flags, which getErrorMessage turns into text after the run. show starts a run by clearing the
 * flags, and dismiss ends it.
 */
package com.eldatia.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * A progress dialog for downloads that the back button cancels. Updates may come from any thread.
 */
public class SimpleProgressDialog {
	/**
	 * volatile because the cancel listener sets it on the UI thread while the download thread
	 * polls it.
	 */
	public volatile boolean backPressed = false;
	public boolean errConnection = false;
	public boolean errOutOfSpace = false;
	private BaseActivity activity;
	private String title;
	private ProgressDialog dialog;

	public SimpleProgressDialog(BaseActivity activity, String title) {
		this.activity = activity;
		this.title = title;
	}

	/** Shows the dialog for a new run, with the flags of the last run cleared. */
	public void show() {
		// Flags are cleared at once, not in the post, so a worker started right after show sees no
		// stale error.
		backPressed = errConnection = errOutOfSpace = false;
		activity.post(new Runnable() {
			@Override
			public void run() {
				dialog = new ProgressDialog(activity);
				dialog.setTitle(title);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						backPressed = true;
					}
				});
				dialog.show();
			}
		});
	}

	public void dismiss() {
		activity.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null)
					dialog.dismiss();
				// Nulling the dialog drops any updates still queued after dismissal.
				dialog = null;
			}
		});
	}

	/** Shows message with a bar of max steps at progress. */
	public void update(final String message, final int max, final int progress) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.setMessage(message);
					dialog.setMax(max);
					dialog.setProgress(progress);
				}
			}
		});
	}

	public void update(final int progress) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null)
					dialog.setProgress(progress);
			}
		});
	}

	/** The message for a failed action ("download charts"), from the error flags. */
	public String getErrorMessage(String action) {
		// For "download charts" with only errOutOfSpace set, this gives "Unable to download
		// charts. There is not enough storage left on the device."
		String msg = "Unable to " + action + ".";
		if (errConnection)
			msg += " The network connection failed; check it and retry.";
		if (errOutOfSpace)
			msg += " There is not enough storage left on the device.";
		if (!errConnection && !errOutOfSpace)
			msg += " The download log has the details.";
		return msg;
	}
}
