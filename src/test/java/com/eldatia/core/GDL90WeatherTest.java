/*
 * Drives the app with the ADS-B source picked through the settings screen, and feeds it GDL90
 * datagrams by dropping recording files into target/standin-data/adsb. Each test then polls the
 * main looper until the result shows: in the indicator, the map text, the flight data listener or
 * the weather pages. start() resets the weather state, builds the activity, picks the source and
 * registers Fixes. stop() tears the activity down before the next test starts. record() writes the
 * time/length/bytes layout that the app's own recordings have, so send() and the playback test
 * share it.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;
import com.eldatia.core.weather.Metars;
import com.eldatia.web.WebEldaTiaActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ADS-B source chosen in the settings, fed by the receiver stand-in (GDL90 over UDP 43211). */
@RunWith(RobolectricTestRunner.class)
public class GDL90WeatherTest {
	/** What the chosen flight data source reports to the activity. */
	static class Fixes implements FlightDataSource.FlightDataListener {
		/**
		 * Null until the first fix, and tests wait on it with await. Both fields are volatile so
		 * the test thread sees writes made by whichever thread calls the listener.
		 */
		volatile FlightDataSource.FlightData last;
		volatile boolean unavailable;

		public void onFlightDataAvailable() { unavailable = false; }
		public void onFlightDataUnavailable() { unavailable = true; }
		public void onFlightDataChanged(FlightDataSource.FlightData fd) { last = fd; }
	}

	/** Ownship at 47.5, -122.25, 1500 ft, 100 kt, track 90; the same at 47.6. */
	static final String OWNSHIP = "7e0a00a0000121c71ca911110649a906400040014e3132333435202000be3c7e",
		OWNSHIP2 = "7e0a00a0000121d951a911110649a906400040014e3132333435202000b4907e";
	/** A FIS-B text product (413) with a TAF and a METAR of KSEA. */
	static final String UPLINK = "7e0700000000000000000020002700067400005011a02d3141831cb1df2c1a831cb1e2fc73cb4831e30c702d4810d933604c3530d3074d15405280b4c5060c72c78d736a0c78c31c0b520c704cd806157c34c20c72bf0e20073c30c4003abd7e";

	ActivityController<WebEldaTiaActivity> controller;
	EldaTiaActivity act;
	Fixes fixes = new Fixes();

	@Before
	public void start() throws Exception {
		// a new process: no weather sources nor file cache of earlier starts
		WeatherJobsTest.endEarlierWeather();
		BaseActivity.fileCache = null;
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		act = controller.get();
		chooseSource(controller, "ADS-B (GDL90 over UDP)", null);
		FlightDataManager.registerDataListener(act, fixes);
	}

	@After
	public void stop() {
		// frees UDP 43211 for the next test
		controller.pause().stop().destroy();
		// Removes the feeds that receivedWeather sets with WeatherJobsTest.supplyFeeds.
		WeatherJobsTest.unsupply();
	}

	/** Picks the weather source (and types the Baron box's address) in the settings, as the user does. */
	static void chooseSource(ActivityController<WebEldaTiaActivity> controller, String source, String host) {
		EldaTiaActivity act = controller.get();
		menu(act, "Settings");
		// The Settings item starts EditPrefs for a result, but Robolectric does not run it, so its
		// intent is taken here and the activity is built by hand from it.
		Intent request = shadowOf(act).getNextStartedActivityForResult().intent;
		// Paused as if the settings screen covered it; it is resumed at the end, once the result
		// has been delivered.
		controller.pause();
		EditPrefs prefs = Robolectric.buildActivity(EditPrefs.class, request).setup().get();
		PreferenceFragment page = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
		// Tapping the list preference opens its choice dialog, and the entry whose visible name
		// matches source is clicked there. If no name matches, nothing is clicked and the setting
		// keeps its value.
		CharSequence[] names = ((ListPreference) tap(page, "weathersource")).getEntries();
		for (int i = 0; i < names.length; i++)
			if (names[i].toString().equals(source))
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		// the dialogs hand the value over as they close
		shadowOf(Looper.getMainLooper()).idle();
		if (host != null) {
			((EditTextPreference) tap(page, "baronhost")).getEditText().setText(host);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Finishing sets the result, which receiveResult then hands to the main activity as
		// onActivityResult would get it.
		prefs.finish();
		shadowOf(act).receiveResult(request, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
		controller.resume();
	}

	/** Taps a preference in the list of the settings page. */
	static Preference tap(PreferenceFragment page, String key) {
		// Rows are matched by identity with the preference object, and performItemClick is what
		// opens the preference's dialog. The preference is returned whether or not a row matched.
		ListView list = page.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == page.findPreference(key))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		return page.findPreference(key);
	}

	/** Writes a recording: pairs of (ms since the start, frame). */
	static void record(File f, Object... blocks) throws IOException {
		// blocks alternates Integer times in ms and hex frame Strings. Each pair becomes a 4-byte
		// time, a 4-byte length and the frame bytes, with the ints big-endian as DataOutputStream
		// writes them. A 22-digit frame at 0 ms thus takes 8 + 11 bytes.
		f.getParentFile().mkdirs();
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < blocks.length; i += 2) {
				byte[] b = GDL90Test.bytes((String) blocks[i + 1]);
				o.writeInt((Integer) blocks[i]);
				o.writeInt(b.length);
				o.write(b);
			}
		}
	}

	/** Has the receiver stand-in send each frame as one datagram. */
	static void send(String... frames) throws IOException {
		// All times are 0, so the frames go out together and in order. The file is written under a
		// .tmp name and then renamed, so a file with the .adsb name only ever appears complete;
		// nanoTime keeps the names distinct.
		File dir = new File("target/standin-data/adsb"), tmp = new File(dir, "send.tmp");
		Object[] blocks = new Object[frames.length * 2];
		for (int i = 0; i < frames.length; i++) {
			blocks[2 * i] = 0;
			blocks[2 * i + 1] = frames[i];
		}
		record(tmp, blocks);
		assertTrue(tmp.renameTo(new File(dir, System.nanoTime() + ".adsb")));
	}

	/** Runs the main looper until the condition holds, for up to 30 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 300 rounds of 100 ms give the 30 s. Idling the looper each round runs what other threads
		// posted to the main thread, such as view updates. The condition is checked once more at
		// the end, so a timeout fails the test.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	Notification notification(int id) {
		// Idled first so that notifications posted to the main thread are out; the result is null
		// when no notification has this id.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Picks an item of the options menu as the user does. */
	static void menu(EldaTiaActivity act, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = act.optionsMenu;
		// The title must match exactly and the item must be visible. If no item has the title,
		// nothing happens.
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				assertTrue(menu.getItem(i).isVisible());
				act.onOptionsItemSelected(menu.getItem(i));
			}
		}
	}

	/** Taps the notification as the user does. */
	void tap(int id) {
		// The notification's saved intent goes to the running activity through newIntent, as a tap
		// does when the activity is already up.
		controller.newIntent(shadowOf(notification(id).contentIntent).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The map over Seattle, drawn. */
	static Canvas drawMap(EldaTiaActivity act) {
		ImageViewer iv = act.findViewById(R.id.imageviewer);
		// Following is turned off so the position set below is not moved to the own ship.
		iv.setFollow(false);
		iv.setMapPosition(47.5, -122.3);
		Canvas canvas = new Canvas(Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888));
		iv.draw(canvas);
		return canvas;
	}

	/** The texts the map draws. */
	static String mapText(EldaTiaActivity act) {
		Canvas canvas = drawMap(act);
		StringBuilder text = new StringBuilder();
		// The shadow canvas keeps every drawText call. Each string goes on its own line, so
		// contains() also matches part of a label.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
		return text.toString();
	}

	@Test
	public void trafficOnTheMapAndTheAdsbIndicator() throws Exception {
		TextView adsb = act.findViewById(R.id.mb_adsb_value);
		// the heartbeat reports the frames since the one before; the frame with a bad CRC is dropped
		send(GDL90Test.HEARTBEAT, GDL90Test.BAD, GDL90Test.TRAFFIC, GDL90Test.HEARTBEAT);
		await(() -> adsb.getText().toString().equals("2 msg/s, 1 bad") && mapText(act).contains("N825V"));
		assertFalse(mapText(act).contains("BAD1"));
		controller.pause();
		// The indicator is hidden while paused; resuming again leaves the activity resumed for
		// stop().
		assertEquals(View.GONE, adsb.getVisibility());
		controller.resume();
	}

	@Test
	public void ownPositionFromTheReceiver() throws Exception {
		// the geometric altitude (630 ft, 0x7E sent escaped) stands before the ownship's pressure altitude
		send(GDL90Test.HEARTBEAT, "7e0b007d5e000aa26f7e", OWNSHIP);
		await(() -> fixes.last != null);
		assertEquals(47.5, fixes.last.LOC.getLatitude(), 1e-4);
		assertEquals(-122.25, fixes.last.LOC.getLongitude(), 1e-4);
		// Feet to metres and knots to metres per second, because the listener gets SI units: 630
		// ft is 192.024 m.
		assertEquals(630 * 0.3048, fixes.last.ALT, 1e-6);
		assertEquals(100 / 1.9438444, fixes.last.GS, 1e-3);
		controller.pause();
		// Pausing tells the listener that the flight data is gone.
		assertTrue(fixes.unavailable);
		controller.resume();
	}

	@Test
	public void receivedWeather() throws Exception {
		// The database path must exist before the airports database is built into it.
		assertTrue(act.paths.waitUntilPathsInitialized());
		AirportDataTest.buildDatabase(act.paths.dbloc, "", "");
		send(UPLINK);
		// the METAR on the map, both reports on the airport's weather page
		((CheckBox) act.findViewById(R.id.layer_metars)).setChecked(true);
		await(() -> mapText(act).contains("KSEA"));
		act.showWeather("KSEA");
		await(() -> act.findViewById(R.id.taf_raw) != null && ((TextView) act.findViewById(R.id.taf_raw)).getText().length() > 0);
		assertEquals("TAF KSEA 121720Z 1218/1324 18010KT P6SM SCT040", ((TextView) act.findViewById(R.id.taf_raw)).getText().toString());
		assertEquals("METAR KSEA 121853Z 18010KT 10SM FEW040 12/08 A3001", ((TextView) act.findViewById(R.id.metar_raw)).getText().toString());
		// the data server's feed then holds an older report of KSEA (and one of KBFI): the uplinked one stays
		long uplinked = act.getWeatherSource().getMetars(WeatherJobsTest.SEATTLE).get(0).getMetarParser().time;
		// (now − uplinked) / 60000 is the uplinked report's age in whole minutes. Adding 60 makes
		// the feed's KSEA report an hour older: a report uplinked 5 minutes ago gives 65.
		WeatherJobsTest.supplyFeeds(act, WeatherJobsTest.metar("KSEA", (int) ((System.currentTimeMillis() - uplinked) / 60000) + 60, "20005KT 10SM CLR 10/05 A2990", 47.45, -122.31)
			+ WeatherJobsTest.metar("KBFI", 25, "15006KT 10SM FEW035 13/07 A3002", 47.53, -122.30));
		// Sent so the app fetches the supplied feeds; the await below waits for the merged list of
		// two.
		act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> act.getWeatherSource().getMetars(WeatherJobsTest.SEATTLE).size() == 2);
		// The two entries are KBFI and KSEA, and the KSEA entry must still be the uplinked 121853Z
		// report.
		for (Metars.Metar m : act.getWeatherSource().getMetars(WeatherJobsTest.SEATTLE))
			assertTrue(m.raw, m.airport.equals("KBFI") || m.raw.contains("121853Z"));
	}

	@Test
	public void recordAndStopFromTheNotification() throws Exception {
		menu(act, "Record ADS-B");
		send(GDL90Test.HEARTBEAT, OWNSHIP);
		await(() -> fixes.last != null);
		// Tapping the recording notification stops the recording and removes the notification.
		tap(BaseActivity.NID_I_ADSB_RECORDING);
		assertNull(notification(BaseActivity.NID_I_ADSB_RECORDING));
		// each datagram as received: its time, its length, its bytes
		File[] rec = act.paths.adsbdir.listFiles();
		assertEquals(1, rec.length);
		// Each datagram takes 8 bytes of time and length plus its frame: 11 bytes for the
		// heartbeat and 32 for the ownship.
		assertEquals(8 + 11 + 8 + 32, rec[0].length());
	}

	@Test
	public void playBackAndStopFromTheNotification() throws Exception {
		// The two blocks are a minute apart, so the second is still due when playback is stopped a
		// moment later.
		record(new File(act.paths.adsbdir, "test.adsb"), 0, OWNSHIP, 60000, OWNSHIP2);
		menu(act, "Play ADS-B Log");
		await(() -> fixes.last != null);
		assertEquals(47.5, fixes.last.LOC.getLatitude(), 1e-4);
		tap(BaseActivity.NID_I_ADSB_PLAYBACK);
		assertNull(notification(BaseActivity.NID_I_ADSB_PLAYBACK));
		// the block still due is dropped
		Thread.sleep(1000);
		assertEquals(47.5, fixes.last.LOC.getLatitude(), 1e-4);
	}
}
