package com.eldatia.core;

import java.io.File;

/**
 * An alert dialog with title, message, optional exception and buttons, shown when run on the UI thread.
 */
public class ErrorDialog implements Runnable {
	protected BaseActivity activity;
	protected String title, message;
	protected Exception exception;
	protected String button1, button2;
	protected Runnable action1, action2;
	protected Integer notificationID;
	protected File attachment;
	protected Runnable onDismiss;

	public ErrorDialog(BaseActivity activity, String title, String message) {
		this(activity, title, message, null, null, null, null, null);
	}

	public ErrorDialog(BaseActivity activity, String title, String message, Exception exception) {
		this(activity, title, message, exception, null, null, null, null);
	}

	public ErrorDialog(BaseActivity activity, String title, String message, String button, Runnable action) {
		this(activity, title, message, null, button, action, null, null);
	}

	public ErrorDialog(BaseActivity activity, String title, String message, Exception exception, String button, Runnable action) {
		this(activity, title, message, exception, button, action, null, null);
	}

	public ErrorDialog(BaseActivity activity, String title, String message, String button1, Runnable action1, String button2, Runnable action2) {
		this(activity, title, message, null, button1, action1, button2, action2);
	}

	private ErrorDialog(BaseActivity activity, String title, String message, Exception exception,
			String button1, Runnable action1, String button2, Runnable action2) {
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.exception = exception;
		this.button1 = button1;
		this.action1 = action1;
		this.button2 = button2;
		this.action2 = action2;
	}

	/** The notification slot of the dialog; null for a dialog without notification. */
	public void setNotificationID(Integer nid) {
		notificationID = nid;
	}

	/** A file sent along when the user reports the error. */
	public void setAttachment(File file) {
		attachment = file;
	}

	/** Runs button action (-1 for the default) by itself after timeout seconds. */
	public void setActionTimeout(int action, int timeout) {
		// SKEL
	}

	/** Runs whenever the dialog is dismissed, by any means. */
	public void setOnDismiss(Runnable r) {
		onDismiss = r;
	}

	/** Shows the dialog; call on the UI thread. */
	@Override
	public void run() {
		// SKEL
	}

	public void dismiss() {
		// SKEL
	}
}
