/*
 * Offers a subscription once per run as a startup check, when the user is not logged in and an
 * ordering screen is configured. Declining does nothing more; accepting opens the ordering
 * activity on the default order url.
 */
package com.eldatia.core;

import android.content.Intent;
import android.net.Uri;

/**
 * Startup check that shows the pending poll dialogs: once a run, when the login found no valid
 * subscription, it asks whether to open the ordering page.
 */
public class PollDialogs extends StartupChecks.StartupCheck {
	public PollDialogs(EldaTiaActivity app) {
		super(app);
	}

	@Override
	public void run() {
		// The flag is static, so the offer is made at most once for the whole run, however many
		// activities run the check.
		if (BaseActivity.purchaseOffered || baseActivity.userLoggedIn || baseActivity.orderingActivity == null)
			return;
		// The flag is set before the dialog is shown, so a second run of the check while the
		// dialog is still open returns early.
		BaseActivity.purchaseOffered = true;
		SynchronizedErrorDialog("Subscription", "Charts, plates and weather from the data server need a subscription. Would you like to order one?",
			"Order", new Runnable() {
				@Override
				public void run() {
					baseActivity.startActivity(new Intent(baseActivity, baseActivity.orderingActivity).setData(Uri.parse(baseActivity.defaultOrderUrl)));
				}
			});
	}
}
