/*
 * Robolectric tests that start the web main screen fresh for each test and drive it as a user
 * would. They raise and tap the app's notifications, pick options-menu items, open the settings
 * activity and hand its result back to the map, and run error dialogs and timers. The helpers
 * share the controller and activity set in start. Posted and delayed main-thread work only runs
 * inside idle, tap and waitForToast, which advance the paused main looper's clock. Each test
 * depends on stop tearing the activity down so its static notifications and posts do not carry
 * into the next one.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.web.WebEldaTiaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The shell's jobs on a started main screen: the notifications' actions, the settings with the
 * storage location and the data server, contact support, the zulu clock; then the dialog and
 * timer rules they rest on. The start-up checks of these activities wait for their permission
 * answer, which never comes, so they stay out of the way.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	private ActivityController<WebEldaTiaActivity> controller;
	private EldaTiaActivity activity;

	@Before
	public void start() {
		// setup runs create, start, resume and visible, so the options menu, its action views and
		// the fragment container exist before any test reads them.
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		activity = controller.get();
	}

	/** The activity goes, and with it its notifications and posts (static, as the app's). */
	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	private void idle(int seconds) {
		// Advances the main looper's clock by the given seconds and runs every task that falls due
		// in that span, including delayed posts such as the clock tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Raises the notification as the app does and taps it. */
	private void tapNotification(int nid, String msg) {
		BaseActivity.showNotification(activity, nid, msg);
		tap(nid);
	}

	private void tap(int nid) {
		// The first idle lets a notification that the app queued on the main looper reach the
		// manager before its shadow is read.
		idle(1);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(nid);
		// Delivering the notification's saved content intent as a new intent is what a tap does,
		// and the activity picks the action from it. The second idle lets the resulting dialog,
		// toast or started activity appear.
		controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		idle(1);
	}

	/** What a preference's dialog does with the value the user picked or typed. */
	private static boolean change(android.preference.Preference p, String value) {
		// Calls the listener directly with the raw string and skips the dialog. The boolean is
		// whether the preference stores the value itself: false means refused or left to other
		// code.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private void waitForToast(String start) {
		// Polls up to 300 times, each a 100 ms real sleep plus one second of looper time.
		// Downloads on other threads thus get about 30 real seconds to post their toast. Only a
		// prefix is matched because the rest of the message varies.
		for (int i = 0; i < 300; i++) {
			String latest = ShadowToast.getTextOfLatestToast();
			if (latest != null && latest.startsWith(start))
				return;
			try { Thread.sleep(100); } catch (InterruptedException e) {}
			idle(1);
		}
		throw new AssertionError("no toast " + start);
	}

	private void clickMenuItem(String title) {
		// Selects every item whose title matches exactly: a duplicate title would fire twice and
		// an unknown title does nothing.
		Menu menu = activity.optionsMenu;
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				activity.onOptionsItemSelected(menu.getItem(i));
	}

	@Test
	public void notificationActionsOpenWhatTheyName() {
		// Each notification id has its own action: the METAR error reopens as an alert dialog
		// whose message is the notification text.
		tapNotification(BaseActivity.NID_E_METAR, "No connection to the METAR server");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Cannot update METARs", shadowOf(dialog).getTitle().toString());
		assertEquals("No connection to the METAR server", shadowOf(dialog).getMessage().toString());

		tapNotification(BaseActivity.NID_C_LOGIN, "Sign-in refused");
		assertEquals("Notification login, authenticating user ...", ShadowToast.getTextOfLatestToast());

		// the downloads start, and stop at the checks they rest on (no database, no login)
		tapNotification(BaseActivity.NID_C_BAD_AIRPORTS, "There is no airports database");
		// These toasts come from download threads, not the main looper, so a single idle would not
		// be enough.
		waitForToast("Airports database download failed");
		tapNotification(BaseActivity.NID_C_BAD_CHARTS, "Charts expired");
		waitForToast("Unable to start chart update:");

		tapNotification(BaseActivity.NID_C_GPS_SIGNAL, "No position from any GPS source");
		assertEquals("GPS source", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// charts missing for the plan: the territories to download
		tapNotification(BaseActivity.NID_C_FLTPLN_CHARTS, "Charts missing for the plan");
		// The missing-charts action starts EditPrefs for a result. The fragment arguments point it
		// at the states page.
		Intent states = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(EditPrefs.class.getName(), states.getComponent().getClassName());
		assertEquals("states", states.getBundleExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS).getString("pref-resource"));

		// a typed search opens the airport
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ksea "));
		// The query carries a trailing space, so it must be trimmed before the airport is found.
		// The detail fragment then fills the container, which must be visible.
		idle(1);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MergedDetailFragment);
		assertTrue(activity.findViewById(R.id.fragment_container).isShown());
	}

	/** Opens the settings from the menu, lets the user act on the page, and goes back to the map. */
	private void inSettings(java.util.function.Consumer<PreferenceFragment> user) {
		clickMenuItem("Settings");
		// The request is only recorded by the shadow, so the preference activity is built by hand
		// from its intent.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		EditPrefs prefs = Robolectric.buildActivity(EditPrefs.class, request.intent).setup().get();
		// The page is the framework PreferenceFragment that EditPrefs places in
		// android.R.id.content.
		user.accept((PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content));
		prefs.finish();
		// Handing EditPrefs's result code and intent back to the main screen is the return to the
		// map, and changed settings are acted on there.
		shadowOf(activity).receiveResult(request.intent, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
	}

	@Test
	public void settingsRefuseAStorageFolderThatCannotBeMade() throws Exception {
		// A temporary parent that exists, with a child folder that does not exist yet, so an
		// accepted change must create it.
		File folder = new File(Files.createTempDirectory("sd").toFile(), "store");
		inSettings(page -> {
			StorageLocationPreference storage = (StorageLocationPreference) page.findPreference("sdcardLocation");
			// A folder under a missing root cannot be made, so the change is refused and a toast
			// names the path.
			assertFalse(change(storage, "/no/such/folder/EldaTia"));
			idle(1);
			assertEquals("Cannot change storage location to /no/such/folder/EldaTia", ShadowToast.getTextOfLatestToast());
			assertTrue(change(storage, folder.getPath()));
		});
		assertTrue(folder.isDirectory());
	}

	/** A server typed in the settings is taken when it answers, with a new login; else refused. */
	@Test
	public void aTypedDataServerIsChecked() throws Exception {
		// The version file is what the reachability check fetches. The connectivity broadcast
		// makes NetworkState probe again before the await.
		NetTest.supply("eldatia.ver", "2832".getBytes());
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		NetTest.await(() -> NetworkState.internet());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		try {
			// not stored by the settings: back on the map it is checked first
			inSettings(page -> assertFalse(change(page.findPreference("dataserver"), "dataserver.example")));
			waitForToast("New data server: dataserver.example");
			assertEquals("dataserver.example", prefs.getString("dataserver", null));
			NetTest.await(() -> shadowOf(nm).getNotification(BaseActivity.NID_C_LOGIN));
			// An unreachable host is refused with a toast, and the current server stays the last
			// good one.
			inSettings(page -> change(page.findPreference("dataserver"), "nowhere.invalid"));
			waitForToast("Invalid data server: nowhere.invalid");
			assertEquals("dataserver.example", BaseActivity.getServerCurrent(activity));
		} finally {
			// back to the primary as a stored server is taken: unchecked, no new login
			prefs.edit().putString("dataserver", BaseActivity.getServerPrimary(activity)).commit();
			// false skips the check and the new login, so teardown needs no answer from the
			// server. The await lets the switch finish before the next test.
			activity.setDataServer(activity, prefs, false);
			NetTest.await(() -> BaseActivity.getServerPrimary(activity).equals(BaseActivity.getServerCurrent(activity)));
		}
	}

	@Test
	public void contactSupportWritesAnEmailWithTheDownloadLog() throws Exception {
		// The download log is written first so the mail has a file to attach.
		File log = activity.paths.downloadLogFile;
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "Download failed".getBytes());
		clickMenuItem("Contact Support");
		// ACTION_SENDTO with a bare mailto: URI leaves the choice of mail client to the system.
		// The body carries the app's version line, and the log is attached as a stream through the
		// app's file provider authority.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("support@aviation-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("EldaTia = Web 2.8.4 - Beta (2832)"));
		assertEquals("com.eldatia.web.files", ((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
	}

	@Test
	public void zuluClockRuns() {
		// Item 23 is the clock, whose action view is a TextView. It is blanked first so a stale
		// value cannot pass.
		TextView clock = (TextView) activity.optionsMenu.findItem(23).getActionView();
		clock.setText("");
		String now = Timer.getZuluTime(0, false);
		idle(2);
		String shown = clock.getText().toString();
		// Two seconds may cross a minute boundary, so the shown time may equal the time read
		// before or after idling.
		assertTrue(shown, shown.equals(now) || shown.equals(Timer.getZuluTime(0, false)));
		assertTrue(shown, shown.matches("\\d\\d:\\d\\dZ"));
	}

	@Test
	public void errorDialogsRunTheirDismissEveryTimeAndTheirActionAfterTheTimeout() {
		// One-element arrays let the anonymous runnables count their calls.
		final int[] dismissed = {0}, retried = {0};
		ErrorDialog d = new ErrorDialog(activity, "Chart Download Failed", "No network", "Retry", new Runnable() {
			public void run() { retried[0]++; }
		});
		// With a null id the dialog shows at once instead of waiting behind a notification.
		d.setNotificationID(null);
		d.setOnDismiss(new Runnable() {
			public void run() { dismissed[0]++; }
		});
		// Closing by the negative button, by cancel and by dismiss each runs the dismiss callback
		// but never the action: three dismissals and no retries.
		d.run();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		d.run();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		d.run();
		d.dismiss();
		idle(1);
		assertEquals(3, dismissed[0]);
		assertEquals(0, retried[0]);

		// With a 300 s timeout on the positive button, idling 301 s presses it, so the action runs
		// once and the dismiss callback runs a fourth time.
		d.setActionTimeout(AlertDialog.BUTTON_POSITIVE, 300);
		d.run();
		idle(301);
		assertEquals(1, retried[0]);
		assertEquals(4, dismissed[0]);

		// without setNotificationID(null) it waits behind the "Error Dialog" notification, which opens it
		new ErrorDialog(activity, "Error", "Cannot open the plate", new java.io.IOException("Pack damaged")).run();
		// Taps the pending error notification that this dialog raised. The exception gives the
		// opened dialog a Report button.
		tap(BaseActivity.NID_E_ERROR_DIALOG);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(shown).getTitle().toString());
		assertEquals("Report", shown.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void flightTimerCountsFromStartToStop() {
		Timer t = activity.flightTimer;
		// Display mode 0 shows the elapsed time as hh:mm:ss.
		t.reset();
		t.setDisplayMode(0);
		t.start();
		// start is in seconds, so moving it back 90 makes the running timer show 90 s, or 91 s if
		// a second passes before the display updates.
		t.start -= 90;  // started a minute and a half ago
		idle(1);
		assertTrue(t.display.getText().toString(), t.display.getText().toString().matches("00:01:3[01]"));
		t.stop();
		// Once stopped, the elapsed time is fixed, so moving start afterwards changes nothing.
		long flown = t.getElapsedSeconds();
		assertTrue(flown >= 90 && flown <= 91);
		t.start -= 30;
		idle(1);
		assertEquals(flown, t.getElapsedSeconds());
		// save and load carry the stopped value across a reset.
		t.save();
		t.reset();
		t.load();
		assertEquals(flown, t.getElapsedSeconds());
		// Hours as a fraction: 1.5 gives 01:30, and 0.9999 rounds up to 01:00 rather than showing
		// 00:59.
		assertEquals("01:30", Timer.getFormattedTime(1.5, false));
		assertEquals("01:00", Timer.getFormattedTime(0.9999, false));
	}
}
