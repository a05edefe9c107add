/*
 * Drives plate handling through a WebEldaTiaActivity built per test: start builds the airport
 * database, adds two plate rows, writes the plate image and the server's files, logs in and waits
 * for the network. select ticks states, runs the chart check and taps its notification, and
 * download then waits until the plates' mark file has content. open searches an airport, opens its
 * plates tab and taps a row, returning the PlateFragment if one opened. The tests then check what
 * was stored, what a plate shows and what its buttons start; the helpers must run in this order
 * because each needs the state the one before left.
 */
package com.eldatia.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.web.WebEldaTiaActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.syvarel.filepack.FilePack;

/**
 * Approach plates: the download of the selected states' plates, opening them from the airport's
 * list (from the pack, loose, missing), the own ship on a georeferenced plate, sharing, and the
 * runway of an approach plate. KSEA's plates (WA) come as a pack, KPDX's (OR) one by one, KBOI's
 * (ID) are not on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatesTest {
	/**
	 * Folder the tests' data server reads; start writes the plates, catalogue, cookie and version
	 * file here.
	 */
	private static final File SERVER = new File("target/standin-data");
	private ActivityController<WebEldaTiaActivity> controller;
	private EldaTiaActivity app;
	/**
	 * Bytes of the test plate image; every plate file written is a copy, so downloaded and shared
	 * pages can be compared with it.
	 */
	private byte[] png;

	@Before
	public void start() throws Exception {
		// plan setters of earlier tests' apps, which would clear this one's chart notifications
		FlightPlanTest.endThreads("Set Flight Plan Thread");
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		app = controller.get();
		// The paths are set up asynchronously, and buildDatabase needs dbloc in place.
		assertTrue(app.paths.waitUntilPathsInitialized());
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.paths.dbloc.getPath(), null, 0);
		// Its last column, 2, matches the two pages served as 00999IL10R-1 and -2; KBOI's state ID
		// gets no files on the server.
		db.execSQL("INSERT INTO plates VALUES ('KPDX', 'OR', '00999IL10R.PNG', 'IAP', 'ILS RWY 10R', 2)");
		db.execSQL("INSERT INTO plates VALUES ('KBOI', 'ID', '00777AD.PNG', 'APD', 'AIRPORT DIAGRAM', 1)");
		db.close();
		png = Files.readAllBytes(Paths.get("src/test/resources/plates/plate.png"));
		// WA's plates sit under plates/WA and end up packed in WA.fpk; KPDX's two pages are loose
		// files under ss/d-tpp.
		for (String name : new String[] {"plates/WA/00582AD.PNG", "plates/WA/00582IL16L.PNG", "ss/d-tpp/00999IL10R-1.PNG", "ss/d-tpp/00999IL10R-2.PNG"}) {
			File f = new File(SERVER, name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), png);
		}
		// a catalogue without charts: only the plates' download mark tells what the selection needs
		new File(SERVER, "charts").mkdirs();
		Files.write(new File(SERVER, "charts/map.xml").toPath(), "<maps/>".getBytes());
		Files.write(new File(SERVER, "cookies").toPath(), "login=plates".getBytes());
		Files.write(new File(SERVER, "eldatia.ver").toPath(), "2832".getBytes());
		// Matches the server's cookies file so the downloads are not refused.
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), "login=plates");
		// the plan, set once the login opens its databases, clears them too
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Set Flight Plan Thread")));
		// Only after this broadcast does NetworkState probe the server, and the downloads wait for
		// internet().
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(NetworkState::internet);
	}

	@After
	public void stop() {
		// map.xml is removed so other tests using the same folder do not find this empty
		// catalogue.
		new File(SERVER, "charts/map.xml").delete();
		controller.pause().stop().destroy();
	}

	/**
	 * Polls up to 500 times at 20 ms, about 10 s, idling the main looper between checks; the final
	 * assert fails if ok never held.
	 */
	private void await(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(ok.getAsBoolean());
	}

	/**
	 * The states ticked in the settings; the chart check (run at start) finds charts missing and
	 * notifies, and the user taps the notification to update.
	 */
	private void select(String... states) throws InterruptedException {
		// commit writes at once, so checkCharts already sees the ticked states.
		for (String s : states) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(s, true).commit();
		app.mapFragment.checkCharts();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).getNotification(BaseActivity.NID_C_BAD_CHARTS) != null);
		// The notification's content intent is handed to the activity as a new intent, as a tap
		// would, which starts the update.
		controller.newIntent(shadowOf(shadowOf(nm).getNotification(BaseActivity.NID_C_BAD_CHARTS).contentIntent).getSavedIntent());
	}

	private void download(String... states) throws InterruptedException {
		select(states);
		await(() -> {
			// An absent or empty mark means no complete download yet.
			String mark = Util.readMark(app, app.paths.iapSigFile);
			return mark != null && !mark.isEmpty();
		});
	}

	/** The airport found by search, its plates tab, a tap on row. */
	private PlateFragment open(String icao, int row) throws InterruptedException {
		// The search intent opens the airport's detail page; its tab at index 1 is the plates
		// list.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, icao));
		shadowOf(getMainLooper()).idle();
		((ViewGroup) app.currentFragment.getView().findViewById(R.id.detail_tabs)).getChildAt(1).performClick();
		ViewGroup list = app.currentFragment.getView().findViewById(R.id.detail_plates);
		// The rows fill in asynchronously, so the tap waits until the wanted row exists.
		await(() -> list.getChildCount() > row);
		list.getChildAt(row).performClick();
		shadowOf(getMainLooper()).idle();
		// null when the tap opened no plate, as for a plate whose image is not on the device.
		return app.currentFragment instanceof PlateFragment ? (PlateFragment) app.currentFragment : null;
	}

	/** The descriptors of this process open on file. */
	static long openFiles(File file) throws Exception {
		// Canonical path, because the /proc/self/fd links point at resolved paths; this needs a
		// system with /proc.
		Path path = file.getCanonicalFile().toPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// A descriptor can close while the list is read; such entries count as not
					// open.
					return Files.readSymbolicLink(fd).equals(path);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	private Button button(View v, String text) {
		// Depth-first search for the first Button whose text is exactly text; null if there is
		// none.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		return null;
	}

	@Test
	public void downloadPlatesOfSelectedStates() throws Exception {
		// the mark is written once the plates of every selected state are in
		download("WA", "OR");
		String mark = Util.readMark(app, app.paths.iapSigFile);
		// WA's plates are packed into one FilePack; getFile's result for the entry equals the
		// image's byte count.
		try (FileInputStream in = new FileInputStream(new File(app.paths.procdir, "WA.fpk"))) {
			assertEquals(png.length, new FilePack(in.getChannel()).getFile("00582IL16L.PNG"));
		}
		// KPDX's pages are kept as loose files under their own names.
		assertTrue(new File(app.paths.procdir, "00999IL10R-2.PNG").exists());
		// a state whose plates the server lacks: the update fails, the mark stays
		select("ID");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& "Chart Download Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// No ID.fpk and the mark read earlier unchanged: a failed update leaves the last complete
		// download in force.
		assertFalse(new File(app.paths.procdir, "ID.fpk").exists());
		assertEquals(mark, Util.readMark(app, app.paths.iapSigFile));
	}

	@Test
	public void openPlatesFromPackAndLooseAndMissing() throws Exception {
		download("WA", "OR");
		PlateFragment diagram = open("KSEA", 0);
		// The test image is 200 by 300 pixels, so this width shows the diagram was read whole out
		// of WA.fpk.
		assertEquals(200, diagram.image.getDrawable().getIntrinsicWidth());
		// the page is read and the pack let go
		assertEquals(0, openFiles(new File(app.paths.procdir, "WA.fpk")));
		// a plate of two pages, downloaded alone
		PlateFragment ils = open("KPDX", 0);
		assertEquals(300, ils.image.getDrawable().getIntrinsicHeight());
		// The page bar shows the page counter just before the > button, so 2/2 after one tap means
		// KPDX's two pages were found.
		Button next = button(ils.getView(), ">");
		next.performClick();
		ViewGroup bar = (ViewGroup) next.getParent();
		assertEquals("2/2", ((TextView) bar.getChildAt(bar.indexOfChild(next) - 1)).getText().toString());
		// one of a state not downloaded
		assertNull(open("KBOI", 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("No image found for AIRPORT DIAGRAM",
			shadowOf(nm).getNotification(BaseActivity.NID_E_ERROR_DIALOG).extras.getString("android.text"));
	}

	@Test
	public void ownShipOnGeoreferencedPlate() throws Exception {
		download("WA");
		// Granted before the plate opens so the plate can take the fixes sent by fix.
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		PlateFragment ils = open("KSEA", 1);
		fix(47.45, -122.3);
		// half way between the reference points (10% and 90% of the image), in the plate's pixels
		assertArrayEquals(new float[] {100, 150}, ils.image.ownship, 0.5f);
		// 47.7 N falls outside the area the plate's reference points cover, so no own ship is
		// placed.
		fix(47.7, -122.3);
		assertNull(ils.image.ownship);
	}

	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Stamped with the current elapsed time so the location is complete and counts as recent.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void shareAPlate() throws Exception {
		download("WA");
		button(open("KSEA", 0).getView(), "Share").performClick();
		// Share starts a chooser; the actual send intent is carried in its EXTRA_INTENT.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The page is offered through the app's FileProvider, not as a plain file path.
		assertEquals(BaseActivity.FILE_PROVIDER_AUTHORITY, uri.getAuthority());
		// the page, taken out of the pack for the other app
		assertTrue(uri.getPath().endsWith("/RunwayScout/d-tpp/print.png"));
		// print.png in procdir holds exactly the plate bytes.
		assertArrayEquals(png, Files.readAllBytes(new File(app.paths.procdir, "print.png").toPath()));
	}

	@Test
	public void runwayOfApproachPlate() throws Exception {
		download("WA");
		PlateFragment ils = open("KSEA", 1);
		// the map centres on the runway's threshold, and the plate offers its runway finder
		GeoPoint centre = ((ImageViewer) app.findViewById(R.id.imageviewer)).getCenterLocation();
		assertEquals(47.4638, centre.lat, 1e-4);
		assertEquals(-122.3079, centre.lon, 1e-4);
		// The plate's runway button is labelled from its procedure; tapping it opens
		// FinderFragment.
		button(ils.getView(), "RWY 16L").performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(app.currentFragment instanceof FinderFragment);
	}
}
