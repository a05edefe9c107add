/*
 * Each test starts from data files written under DATA: a version file, the chart catalogue
 * map.xml, and four 16x16 panel PNGs of one colour each, whose SHA-1 prefixes go into sigs.
 * start() then builds the activity, reports the network and waits for the cached weather load, so
 * that fetches are not held back. The helpers act as the user would: startUp answers the start-up
 * flow, tick changes the territory settings, fix feeds GPS locations and touch builds gestures.
 * screen and at read back pixel colours at points that locToXY projects. stop() clears
 * notifications, the cookie and the preferences so the next test begins fresh.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static com.eldatia.core.GDL90WeatherTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import com.eldatia.core.users.WebLogin;
import com.eldatia.web.WebEldaTiaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The moving map's jobs on the started main screen: the chart, own ship and track as positions
 * come in; pan, zoom and rotate; rings; scribbles; obstacles; the chart download and its
 * notification. The jobs that need the chart catalogue go through the start-up checks as a user
 * answers them; in the others the checks wait for a permission answer that never comes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	/**
	 * Files written here are what the app's requests get in these tests; chart panels downloaded
	 * from here later appear under app.paths.dir.
	 */
	static final File DATA = new File("target/standin-data");
	/** The panels of the chart "Seattle" (2x2 over 47-48N, 121-123W), north-west first. */
	static final int[] COLORS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00};
	/**
	 * The panels are 16x16 pixels, 2 across and 2 down, each 0.5 degrees of latitude by 1 of
	 * longitude, and together cover 47-48N and 121-123W. %s takes the column and row, e.g.
	 * Seattle-1_0.png for the north-east panel.
	 */
	static final String MAP_XML = "<maps><map type=\"sectional\" usessigs=\"true\"><chart name=\"Seattle\""
		+ " url=\"https://data.app-company.example/charts/sectional/Seattle-%s.png\"><panels width=\"16\" height=\"16\" x=\"2\" y=\"2\""
		+ " latDegrees=\"0.5\" lonDegrees=\"1\"/><bounds north=\"48\" south=\"47\" east=\"-121\" west=\"-123\"/>"
		+ "<suggestion north=\"48\" south=\"47\" east=\"-121\" west=\"-123\"/></chart></map></maps>";

	ActivityController<WebEldaTiaActivity> controller;
	EldaTiaActivity app;
	ImageViewer iv;
	/**
	 * For each panel, the first four bytes of the SHA-1 of its PNG as eight hex digits. The
	 * panelsigs rows and the downloaded file names both use them.
	 */
	String[] sigs = new String[4];
	/**
	 * The threads alive before this test's activity starts, so startUp can tell its own Startup
	 * flow thread from ones left by earlier tests.
	 */
	Set<Thread> before;

	@Before
	public void start() throws Exception {
		WeatherJobsTest.endEarlierWeather();
		// plan setters of earlier tests' apps, which would clear this one's chart notifications
		FlightPlanTest.endThreads("Set Flight Plan Thread");
		new File(DATA, "charts/sectional").mkdirs();
		Files.write(new File(DATA, "eldatia.ver").toPath(), "2832".getBytes());
		Files.write(new File(DATA, "charts/map.xml").toPath(), MAP_XML.getBytes());
		for (int i = 0; i < 4; i++) {
			byte[] png = png(COLORS[i]);
			// The bytes hashed are the bytes written, so each file's signature matches its sigs
			// entry.
			byte[] d = MessageDigest.getInstance("SHA-1").digest(png);
			// %02x on a Byte adds 256 to negative values, so each byte gives exactly two digits.
			sigs[i] = String.format("%02x%02x%02x%02x", d[0], d[1], d[2], d[3]);
			// i % 2 is the column and i / 2 the row: 0 is red at 0_0, 1 green at 1_0, 2 blue at
			// 0_1 and 3 yellow at 1_1.
			Files.write(new File(DATA, "charts/sectional/Seattle-" + (i % 2) + "_" + (i / 2) + ".png").toPath(), png);
		}
		before = Thread.getAllStackTraces().keySet();
		// a new process has no file cache (the last test's would answer for the data server)
		BaseActivity.fileCache = null;
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		app = controller.get();
		iv = (ImageViewer) app.findViewById(R.id.imageviewer);
		// Announcing connectivity and waiting for NetworkState.internet() lets network jobs run
		// from the start.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> NetworkState.internet());
		// the start's load of cached weather, which suspends fetching while it runs
		await(WeatherJobsTest::cacheLoaded);
		// Runs whatever the cache load posted to the main thread before the test begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	@After
	public void stop() {
		new File(DATA, "tfrs.xml").delete();
		// Cleared so the next test starts without this test's notifications, cookie or settings.
		BaseActivity.killAllNotifications(app);
		WebLogin.clearCookie(PreferenceManager.getDefaultSharedPreferences(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
	}

	void login() throws Exception {
		// The same cookie value goes to DATA/cookies and into the app's preferences.
		// chartDownloadRefusedWithoutLoginCookie shows that without it no chart update starts.
		Files.write(new File(DATA, "cookies").toPath(), "login=map1".getBytes());
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), "login=map1");
	}

	/**
	 * The start-up checks as a user answers them: the permissions granted; after the sign-in (which
	 * the stand-in refuses) the test logs in itself when asked to; the territories picked on the page
	 * that "Select Territories" opens; any other dialog closed. The charts are checked on the way.
	 */
	void startUp(boolean login, String... states) throws Exception {
		PackageManager pm = app.getPackageManager();
		// Every permission the manifest requests is granted. The pending request is then answered
		// with an all-zero result array, zero being PackageManager.PERMISSION_GRANTED.
		shadowOf(app.getApplication()).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		// Discards the activity the flow has started so far, so that tick() later gets the one
		// that Select Territories opens.
		shadowOf(app).getNextStartedActivityForResult();
		app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The login notification marks the point where the sign-in was refused; only then does the
		// test log in.
		await(() -> shadowOf(nm).getNotification(BaseActivity.NID_C_LOGIN) != null);
		if (login)
			login();
		Thread startup = null;
		// The flow thread must already be running here: it is the one named Startup flow that was
		// not alive in start().
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Startup flow") && !before.contains(t))
				startup = t;
		Set<Dialog> answered = new HashSet<>();
		// Up to 3000 rounds of 20 ms, about a minute, while the flow runs. Each dialog is answered
		// once: Select Territories gets the positive button and the rest the negative. A dialog
		// without that button is left open. The list is copied because a click can show a new
		// dialog.
		for (int i = 0; i < 3000 && startup.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
				if (d instanceof AlertDialog && d.isShowing() && answered.add(d)) {
					boolean select = "Select Territories".equals(shadowOf((AlertDialog) d).getTitle().toString());
					Button b = ((AlertDialog) d).getButton(select ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
					if (b != null)
						b.performClick();
				}
			}
			Thread.sleep(20);
		}
		assertFalse(startup.isAlive());
		// the plan, set once the login opens its databases, clears the chart notifications first
		if (login)
			await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Set Flight Plan Thread")));
		// the page that "Select" opened
		shadowOf(Looper.getMainLooper()).idle();
		tick(app, states);
	}

	/** On the settings page the app opened last, the user ticks (or unticks) the territories and goes back. */
	static void tick(EldaTiaActivity app, String... states) {
		// The app must have started EditPrefs for a result before this; the intent is taken from
		// that request.
		Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		EditPrefs prefs = Robolectric.buildActivity(EditPrefs.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment page = (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
		for (String state : states) {
			CheckBoxPreference box = (CheckBoxPreference) page.findPreference(state);
			// Each key flips, so a ticked territory is unticked: "WA", "OR" swaps Washington for
			// Oregon when only WA was ticked.
			box.setChecked(!box.isChecked());
		}
		prefs.finish();
		shadowOf(app).receiveResult(request, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
	}

	/** The user taps the "Missing or expired charts" notification. */
	void tapChartsNotification() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).getNotification(BaseActivity.NID_C_BAD_CHARTS) != null);
		// The notification's saved intent is delivered to the running activity, as a tap on it
		// would.
		controller.newIntent(shadowOf(shadowOf(nm).getNotification(BaseActivity.NID_C_BAD_CHARTS).contentIntent).getSavedIntent());
	}

	/** The airports database, with this chart's panel signatures. */
	void database() throws Exception {
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.paths.dbloc.getPath(), null, 0);
		for (int i = 0; i < 4; i++)
			db.execSQL("insert into panelsigs values ('Seattle', ?, 1, ?, ?, ?)", new Object[] {"Seattle-" + (i % 2) + "-" + (i / 2), i % 2, i / 2, sigs[i]});
		// The tower that obstaclesBelowTheClearanceNearTheAircraft checks, about 2 nm north of its
		// fix at 47.6.
		db.execSQL("insert into obstacles values (47.6333, -122.35, 1400, 400, 'R', 'T')");
		db.close();
	}

	/** A GPS fix as the device reports it. */
	void fix(double lat, double lon, float knots, float bearing, double altFt) {
		// The clock moves on a second before each fix, so successive fixes have distinct times and
		// any due main-thread work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Feet to metres and knots to m/s, as Location takes them: 100 kt is about 51.44 m/s.
		l.setAltitude(altFt * 0.3048);
		l.setSpeed(knots / 1.94384449f);
		l.setBearing(bearing);
		// Stamped with the current clock so the fix is fresh.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user lets the app use the device's GPS; the app listens from its next check. */
	void startGps() {
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	Bitmap screen() {
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap shot = Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888);
		iv.draw(new Canvas(shot));
		return shot;
	}

	int at(Bitmap shot, PointF p) {
		// Rounds to the nearest pixel; a point off the bitmap makes getPixel throw.
		return shot.getPixel(Math.round(p.x), Math.round(p.y));
	}

	void menu(String title) {
		Menu menu = app.optionsMenu;
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				app.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
	}

	static MotionEvent touch(int action, float... xy) {
		// xy holds one x, y pair per pointer, with pointer ids from 0 up; a trailing odd value is
		// ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same. Meta state, button state, device, edge flags,
		// source and flags are 0, and precision is 1.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void chartOwnShipAndTrackFollowThePositions() throws Exception {
		database();
		startUp(true, "WA");
		iv.setScale(10);
		fix(47.7, -122.6, 100, 90, 3000);
		PointF ship = iv.locToXY(47.7, -122.6);
		// The map follows by default, so it centres on the ship after its fix.
		assertEquals(iv.getWidth() / 2f, ship.x, 1);
		assertEquals(iv.getHeight() / 2f, ship.y, 1);
		// the panels come from the data server as they are needed
		await(() -> at(screen(), iv.locToXY(47.9, -122.6)) == COLORS[0]);
		// The own ship symbol covers the chart at its position.
		assertNotEquals(COLORS[0], at(screen(), ship));
		fix(47.7, -121.6, 100, 90, 3000);
		// Moving a degree east puts the ship in the north-east, green panel.
		await(() -> at(screen(), iv.locToXY(47.9, -121.6)) == COLORS[1]);
		RectF track = new RectF();
		app.track.computeBounds(iv, track);
		// The track runs from the first fix's x to the centre, where the map now shows the second
		// fix.
		assertEquals(iv.locToXY(47.7, -122.6).x, track.left, 1);
		assertEquals(iv.getWidth() / 2f, track.right, 1);
		// the track is drawn between its points, over the chart
		int trackColor = at(screen(), iv.locToXY(47.7, -122.1));
		assertNotEquals(COLORS[0], trackColor);
		assertNotEquals(0, trackColor);
		iv.resetTrack();
		assertNull(app.track.getFirstPoint());
	}

	@Test
	public void panZoomAndRotateByTouch() {
		iv.setMapPosition(47.5, -122);
		iv.setScale(10);
		PointF p = iv.locToXY(47.6, -122.1);
		iv.onTouchEvent(touch(MotionEvent.ACTION_DOWN, p.x, p.y));
		iv.onTouchEvent(touch(MotionEvent.ACTION_MOVE, p.x + 50, p.y + 30));
		iv.onTouchEvent(touch(MotionEvent.ACTION_UP, p.x + 50, p.y + 30));
		PointF moved = iv.locToXY(47.6, -122.1);
		// A drag moves the chart with the finger, and it also stops following.
		assertEquals(p.x + 50, moved.x, 1);
		assertEquals(p.y + 30, moved.y, 1);
		assertFalse(iv.getFollow());
		// two fingers spread to twice their distance and turn a quarter: half the scale, rotated 90
		iv.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// Pointer index 1 goes into the action's index bits to mark the second finger.
		iv.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		// From 100 px apart along x to 200 px apart along y: twice the distance and a quarter
		// turn.
		iv.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
		assertEquals(5, iv.getScale(), 1e-9);
		assertEquals(90, iv.getMapRotation().degrees, 1e-3);
		GeoPoint c = iv.getCenterLocation();
		PointF north = iv.locToXY(c.lat + 0.01, c.lon);
		assertTrue("north is to the right", north.x > iv.getWidth() / 2f + 1);
		GeoPoint back = iv.xyToLoc(north.x, north.y);
		// xyToLoc undoes locToXY even under rotation.
		assertEquals(c.lat + 0.01, back.lat, 1e-6);
		// after the pan, the menu's way back: the map centres on the aircraft at the next fix
		startGps();
		menu("Follow Aircraft");
		fix(47.7, -122.6, 100, 90, 3000);
		// The next fix re-centres the map because following is back on.
		assertEquals(47.7, iv.getCenterLocation().lat, 1e-6);
	}

	@Test
	public void distanceAndTimeRings() {
		startGps();
		fix(47.5, -122, 120, 0, 3000);
		iv.setScale(4);
		GeoPoint ship = iv.getMarkerCurrent();
		PointF c = iv.locToXY(ship.lat, ship.lon);
		menu("Range Rings");
		// the outer distance ring: 10 nm east of the aircraft
		PointF ring = new PointF(iv.locToXY(ship.lat, ship.radial(90, 10).lon).x, c.y);
		assertEquals(0xff10f010, at(screen(), ring));
		// in statute miles the ring is 10 sm
		BaseActivity.setStatuteMiles(true);
		// 10 sm is 10 / 1.150779448 nm, about 8.69 nm.
		PointF sm = new PointF(iv.locToXY(ship.lat, ship.radial(90, 10 / 1.150779448).lon).x, c.y);
		assertEquals(0xff10f010, at(screen(), sm));
		BaseActivity.setStatuteMiles(false);
		// then the time rings: 10 minutes at 120 kt is 20 nm
		menu("Range Rings");
		PointF minutes = new PointF(iv.locToXY(ship.lat, ship.radial(90, 20).lon).x, c.y);
		assertEquals(0xff00ffff, at(screen(), minutes));
		menu("Range Rings");
		assertNull(iv.ringsLayer.getRingType());
	}

	@Test
	public void scribbleDrawnUndoneAndKeptAfterRestart() {
		iv.setMapPosition(47.5, -122);
		screen();
		menu("Draw on Map");
		float x = iv.getWidth() / 2f, y = iv.getHeight() / 2f;
		// Two strokes, each 80 px long: one on the centre line and one 60 px below it.
		for (float d : new float[] {0, 60}) {
			iv.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 40, y + d));
			iv.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y + d));
			iv.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 40, y + d));
			iv.onTouchEvent(touch(MotionEvent.ACTION_UP, x + 40, y + d));
		}
		assertEquals(0xff000000, screen().getPixel((int) x, (int) y + 60));
		// Undo removes only the last stroke, the lower one.
		app.findViewById(R.id.undoscribbles).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(0xff000000, screen().getPixel((int) x, (int) y + 60));
		app.findViewById(R.id.donescribbles).performClick();
		// a restart: the scribble comes back from the preferences
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		app = controller.get();
		iv = (ImageViewer) app.findViewById(R.id.imageviewer);
		iv.setMapPosition(47.5, -122);
		Bitmap shot = screen();
		// The upper stroke must survive the rebuild, and the undone lower one must not.
		assertEquals(0xff000000, shot.getPixel((int) x, (int) y));
		assertNotEquals(0xff000000, shot.getPixel((int) x, (int) y + 60));
	}

	@Test
	public void obstaclesBelowTheClearanceNearTheAircraft() throws Exception {
		database();
		startGps();
		iv.setScale(0.5);
		// 100 ft over a 1400 ft tower 2 nm ahead: shown; 3600 ft over it: not
		fix(47.6, -122.35, 100, 0, 1500);
		PointF tower = iv.locToXY(47.6333, -122.35);
		// Sampled 8 px above the tower's point. With no chart panels in this test that pixel stays
		// 0 unless an obstacle is drawn there.
		PointF base = new PointF(tower.x, tower.y - 8);
		// the obstacles near by are loaded in the background, and shown from the next position on
		await(() -> {
			fix(47.6, -122.35, 100, 0, 1500);
			return at(screen(), base) != 0;
		});
		fix(47.6, -122.35, 100, 0, 5000);
		assertEquals(0, at(screen(), base));
	}

	@Test
	public void chartDownloadOfASelectedStateClearsTheNotification() throws Exception {
		// the catalogue holds the radar map too, which is the weather source's, not a chart
		Files.write(new File(DATA, "charts/map.xml").toPath(), MAP_XML.replace("</maps>", "<map type=\"nexrad\"><chart name=\"radar\" scale=\"1\""
			+ " url=\"/ss/maps/radar/CONUS/%3$d/radar_%1$d_%2$d.png\"><panels width=\"256\" height=\"256\" x=\"1\" y=\"1\""
			+ " lonDegrees=\"20\" latDegrees=\"10\"/><bounds north=\"55\" south=\"45\" east=\"-110\" west=\"-130\"/></chart></map></maps>").getBytes());
		database();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("chart_iap", false).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		startUp(true, "WA");
		tapChartsNotification();
		// Downloaded panels are stored under sectional/, in a folder named by the signature's
		// first character, as the chart name plus the signature; this one is the south-east,
		// yellow panel.
		File panel = new File(app.paths.dir, "sectional/" + sigs[3].charAt(0) + "/Seattle-" + sigs[3] + ".png");
		await(() -> panel.exists() && shadowOf(nm).getNotification(BaseActivity.NID_C_BAD_CHARTS) == null);
		// lastchartupdate is set once an update has completed.
		assertNotNull(prefs.getString("lastchartupdate", null));
		// Oregon for Washington in the settings: no panel of it is missing, but the charts' download
		// mark is not what the new selection needs
		menu("Settings");
		tick(app, "WA", "OR");
		await(() -> shadowOf(nm).getNotification(BaseActivity.NID_C_BAD_CHARTS) != null);
	}

	@Test
	public void chartPanelsFromAnFpkPack() throws Exception {
		// Adds a finer chart at scale 2: one panel, 2 degrees by 1, over the same area, with its
		// own pack URL.
		Files.write(new File(DATA, "charts/map.xml").toPath(), MAP_XML.replace("</map>", "<chart name=\"Seattle\" scale=\"2\""
			+ " url=\"/charts/sectional/Seattle-2-%s.png\" fpkUrl=\"/charts/sectional/Seattle-2-%s.fpk\"><panels width=\"16\" height=\"16\""
			+ " x=\"1\" y=\"1\" latDegrees=\"1\" lonDegrees=\"2\"/><bounds north=\"48\" south=\"47\" east=\"-121\" west=\"-123\"/></chart></map>").getBytes());
		// A copy of the red PNG, so sigs[0] is its signature too.
		Files.copy(new File(DATA, "charts/sectional/Seattle-0_0.png").toPath(), new File(DATA, "charts/sectional/Seattle-2-0_0.png").toPath(), REPLACE_EXISTING);
		database();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.paths.dbloc.getPath(), null, 0);
		// the pack goes by the signature of its own panel, which is the red one
		db.execSQL("insert into panelsigs values ('Seattle', 'Seattle-0-0', 2, 0, 0, ?)", new Object[] {sigs[0]});
		db.execSQL("insert into panelfpksigs values ('Seattle', 2, 0, 0, ?)", new Object[] {sigs[0]});
		db.close();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chart_iap", false).commit();
		startUp(true, "WA");
		tapChartsNotification();
		// Packs are stored like panels: in a folder named by the signature's first character, then
		// under the scale-2 name plus the signature.
		File pack = new File(app.paths.dir, "sectional/" + sigs[0].charAt(0) + "/Seattle-2-" + sigs[0] + ".fpk");
		await(() -> pack.exists() && PreferenceManager.getDefaultSharedPreferences(app).getString("lastchartupdate", null) != null);
		// without the cookie nothing more is fetched: the panels of the finer chart come from the pack
		WebLogin.clearCookie(PreferenceManager.getDefaultSharedPreferences(app));
		iv.setMapPosition(47.5, -122);
		iv.setScale(60);
		await(() -> at(screen(), iv.locToXY(47.25, -121.5)) == COLORS[3]);
		// The yellow panel was drawn without its own PNG being downloaded.
		assertFalse(new File(app.paths.dir, "sectional/" + sigs[3].charAt(0) + "/Seattle-" + sigs[3] + ".png").exists());
	}

	@Test
	public void trafficShownUntilAMinuteOld() {
		iv.setMapPosition(47.5, -122);
		GDL90.OtherTrafficReport t = new GDL90.OtherTrafficReport();
		t.lat = 47.51;
		t.lon = -122;
		t.time = System.currentTimeMillis();
		// The app keeps this report object, so changing its time below changes what is drawn.
		app.reportTraffic(t);
		PointF p = iv.locToXY(47.51, -122);
		// Drawn in orange while fresh; 61 s later the report is older than a minute and nothing is
		// drawn there.
		assertEquals(0xffff8000, at(screen(), p));
		t.time -= 61000;
		assertEquals(0, at(screen(), p));
	}

	@Test
	public void chartDownloadRefusedWithoutLoginCookie() throws Exception {
		database();
		startUp(false, "WA");
		tapChartsNotification();
		await(() -> ShadowToast.showedToast("Unable to start chart update: no auth cookie"));
		// Refused before any download, so the chart folder is never made.
		assertFalse(new File(app.paths.dir, "sectional").exists());
	}
}
