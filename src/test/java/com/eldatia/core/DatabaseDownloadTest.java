/*
 * Drives the airports database download from start to end. The start-up check's notification is
 * raised, its saved tap intent is handed back to the activity, and the test waits for the toast
 * that closes each attempt. The helpers are static so that other tests can share them. The
 * controller kept in the field is closed after each test.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The update.airports notification's action: the airports database from the data server. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseDownloadTest {
	ActivityController<? extends EldaTiaActivity> controller;

	@After
	public void stop() {
		AirportDataTest.close(controller);
	}

	/**
	 * True while a notification with this id is posted in the shadow NotificationManager.
	 */
	static boolean notified(Context app, int nid) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(nid) != null;
	}

	/** The test's own login, which the data server's stand-in knows. */
	static void login(Context app) throws Exception {
		AirportDataTest.supply("cookies", "login=test1\n");
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), "login=test1");
	}

	/**
	 * The server's database expiring on expires; the notification that the start-up check raises
	 * for a missing or expired one is tapped, and its download ends with a toast.
	 */
	static void download(ActivityController<? extends EldaTiaActivity> controller, String expires) throws Exception {
		EldaTiaActivity app = controller.get();
		try (InputStream in = DatabaseDownloadTest.class.getResourceAsStream("/airports.sql")) {
			// The expiry text in the bundled SQL is swapped for expires, so one resource serves
			// both the expired and the current database.
			AirportDataTest.supply("airports.sql", new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("2099-12-31", expires));
		}
		BaseActivity.showNotification(app, BaseActivity.NID_C_BAD_AIRPORTS);
		AirportDataTest.waitFor(() -> notified(app, BaseActivity.NID_C_BAD_AIRPORTS));
		// The toast count is taken before the tap, so the wait below needs a new toast and cannot
		// end on one left from an earlier download.
		int toasts = ShadowToast.shownToastCount();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Hands the notification's content intent to the activity through the controller, as a tap
		// on the notification does.
		controller.newIntent(shadowOf(shadowOf(nm).getNotification(BaseActivity.NID_C_BAD_AIRPORTS).contentIntent).getSavedIntent());
		// The success toast and the failure toast both start with these words, so the wait also
		// ends on failure. The caller checks which one it was.
		AirportDataTest.waitFor(() -> ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast().startsWith("Airports database"));
	}

	@Test
	public void downloadDatabaseAndClearNotification() throws Exception {
		controller = AirportDataTest.launch();
		EldaTiaActivity app = controller.get();
		// Without the login the server refuses, nothing changes, and the login is asked for
		download(controller, "2099-12-31");
		assertEquals("Airports database download failed", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isDatabaseUsable());
		assertTrue(notified(app, BaseActivity.NID_C_BAD_AIRPORTS));
		// The login notification comes from the refused download on a background thread, so the
		// test waits for it.
		AirportDataTest.waitFor(() -> notified(app, BaseActivity.NID_C_LOGIN));

		// An expired one is put in place, and the notification stays
		login(app);
		AirportDataTest.supply("ufps/login_test1.txt", "2024-05-01 10:00:00\t0\tTo Portland\tKSEA;BTG;KPDX\n");
		download(controller, "2000-01-01");
		assertEquals("Airports database updated", ShadowToast.getTextOfLatestToast());
		assertTrue(app.isDatabaseUsable());
		assertFalse(app.isDatabaseValid());
		assertTrue(notified(app, BaseActivity.NID_C_BAD_AIRPORTS));
		// the plan kept on the server is merged in as the plan's databases open: Load offers it
		AirportDataTest.waitFor(() -> {
			app.flightPlan.load();
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			return list != null && list.getListView() != null && list.getListView().getCount() == 1;
		});
		// Closes the list without picking a plan, so the plan stays as it is.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A current one clears it
		download(controller, "2099-12-31");
		assertTrue(app.isDatabaseValid());
		assertFalse(notified(app, BaseActivity.NID_C_BAD_AIRPORTS));
	}
}
