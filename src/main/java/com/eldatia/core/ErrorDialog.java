/*
 * Gathers the title, message, exception, buttons and hooks of an error, then shows them when run
 * as a Runnable. A notification ID is set by default, and with it run() only passes the text, the
 * call stack and the dialog itself to BaseActivity.showNotification, building nothing. With a null
 * ID, run() builds an AlertDialog directly. run() reads the title, text, buttons and timeout once,
 * so later changes do not alter a dialog already shown. dismiss() only acts on a dialog that run()
 * built.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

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
	/** Unless set otherwise, the dialog waits behind the "Error Dialog" notification. */
	protected Integer notificationID = BaseActivity.NID_E_ERROR_DIALOG;
	protected File attachment;
	protected Runnable onDismiss;
	/**
	 * Set only when run() builds the dialog; the timeout click and dismiss() read it.
	 */
	private AlertDialog dialog;
	/**
	 * Both stay zero unless setActionTimeout is called, and a zero timeout posts no click.
	 */
	private int timeoutAction, timeout = 0;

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

	/**
	 * All public constructors end here; unused slots stay null, so a dialog given no buttons shows
	 * a single OK.
	 */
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
		timeoutAction = action;
		this.timeout = timeout;
	}

	/** Runs whenever the dialog is dismissed, by any means. */
	public void setOnDismiss(Runnable r) {
		onDismiss = r;
	}

	/** Shows the dialog; call on the UI thread. */
	@Override
	public void run() {
		String text = message;
		if (exception != null)
			text += "\n\n" + BaseActivity.getExceptionMessage(exception);
		if (notificationID != null) {
			BaseActivity.showNotification(activity, notificationID, title, text,
				(exception != null) ? BaseActivity.getCallStack(exception) : null, this);
			// Returning here skips all button, report, dismiss and timeout setup below, so those
			// settings only take effect with a null notification ID.
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(text);
		// A null action leaves the button without a listener, so it only closes the dialog.
		builder.setPositiveButton(button1 != null ? button1 : "OK", listener(action1));
		// With two labels the second becomes the negative button. With only button1, a plain
		// Cancel is added so the user can decline. With neither, only OK shows.
		if (button2 != null)
			builder.setNegativeButton(button2, listener(action2));
		else if (button1 != null)
			builder.setNegativeButton("Cancel", null);
		// Errors and logs can be sent to support
		if (exception != null || attachment != null)
			builder.setNeutralButton("Report", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// Sends the plain message rather than the shown text, with the full call stack
					// in place of the short exception message.
					activity.contactSupport(title, message + "\n\n" + ((exception != null) ? BaseActivity.getCallStack(exception) : ""), attachment, true);
				}
			});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (onDismiss != null)
					onDismiss.run();
			}
		});
		dialog = builder.show();
		// The click happens timeout seconds later, so 5 gives a 5000 ms delay; the long multiply
		// keeps large values from overflowing int.
		if (timeout > 0)
			activity.postDelayed(new Runnable() {
				@Override
				public void run() {
					Button b = dialog.getButton(timeoutAction);
					// Nothing is clicked if the user already closed the dialog or the chosen
					// button was never added, since getButton then returns null.
					if (dialog.isShowing() && b != null)
						b.performClick();
				}
			}, timeout * 1000L);
	}

	private DialogInterface.OnClickListener listener(final Runnable action) {
		return (action == null) ? null : new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				action.run();
			}
		};
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
