/*
 * Robolectric tests of the weather features on a landscape screen. Every feed is answered from
 * files that a test writes under DATA and unsupply deletes. start ends weather threads left by
 * earlier tests and launches the app from its launcher intent. It then waits for the paths and
 * file cache, builds an airports database, supplies the feeds and a login cookie, and waits for
 * connectivity and the cached-weather load before placing the map near Seattle. Tests turn on
 * layers, type a plan or press the map, then poll through await, which idles the main looper by
 * step on each turn. stop clears the plan's static state and the supplied files.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.eldatia.core.layers.TfrLayer;
import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.Pirep;
import com.eldatia.core.weather.Weather;
import com.eldatia.web.WebEldaTiaActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The weather jobs on the app started from its launcher, each reached as a user does: the airport
 * weather of the menu, the plan, the layer switches, a long press on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WeatherJobsTest {
	/**
	 * Root for the feed files; names below it are relative paths such as metars.csv or
	 * ss/maps/radar/CONUS/0/radar_0_0.png.
	 */
	static final File DATA = new File("target/standin-data");
	/**
	 * A one-degree box that holds KSEA and KBFI but not KBOI, used to count what the weather
	 * source keeps near the map.
	 */
	public static final Boundary SEATTLE = new Boundary(48, 47, -122, -123);
	ActivityController<WebEldaTiaActivity> controller;
	WebEldaTiaActivity app;
	InternetWeather weather;
	ImageViewer iv;
	/**
	 * Offscreen 480 by 640 canvas that the map draws into, so its layers start and finish their
	 * renders.
	 */
	Canvas canvas = new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));

	/** The files this test supplied, taken away after it, so no other test finds them. */
	static final List<File> supplied = new ArrayList<>();

	/**
	 * Records the file before writing, so unsupply removes it even if the write fails. Parent
	 * folders are made as needed, and an existing file is overwritten.
	 */
	static void supply(String name, String text) throws Exception {
		File f = new File(DATA, name);
		supplied.add(f);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/** A time minutes ago, as ISO or as a METAR's ddhhmmZ. */
	static String ago(int minutes, boolean iso) {
		// Both forms are UTC; the ISO form always has zero seconds. For example, 20 minutes before
		// 15:42 UTC on the 15th gives 151522Z.
		SimpleDateFormat f = new SimpleDateFormat(iso ? "yyyy-MM-dd'T'HH:mm:00'Z'" : "ddHHmm'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	static String metar(String station, int minutes, String rest, double lat, double lon) {
		// One CSV row matching the header that supplyFeeds writes: raw text of station, ddhhmmZ
		// time and the rest; then station id, ISO time, latitude and longitude.
		return station + " " + ago(minutes, false) + " " + rest + "," + station + "," + ago(minutes, true) + "," + lat + "," + lon + "\n";
	}

	/** How far the main looper's clock goes each turn of await (the plan redraws after delays). */
	static Duration step = Duration.ZERO;

	/** Runs the main looper until the condition holds, for up to 60 s. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// 1200 turns with a 50 ms sleep each is about 60 s of real time. The looper is idled
		// before each check so posts from background threads run.
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/**
	 * Ends the weather sources of earlier tests' apps. Each stays a cookie watcher, and a new cookie
	 * starts its updater again, whose passes lift this app's suspensions (a new process has none).
	 */
	public static void endEarlierWeather() throws Exception {
		// watchers is private, so reflection reads it. The list is copied because removing a
		// watcher changes it during the loop.
		Field watchers = AuthFetcher.class.getDeclaredField("watchers");
		watchers.setAccessible(true);
		for (Object w : new ArrayList<>((List<?>) watchers.get(null))) {
			if (w instanceof Weather) {
				AuthFetcher.removeCookieWatcher((AuthFetcher.OnCookieChanged) w);
				((Weather) w).deactivate();
			}
		}
		FlightPlanTest.endThreads("Live Weather Update");
	}

	/** No load of cached weather (it suspends fetching while it runs) is under way. */
	public static boolean cacheLoaded() {
		// Scans the live threads for one of that name. It also returns true before such a thread
		// has started, so callers call it only after the load has begun.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Cache Weather Update"));
	}

	static boolean filled(File dir) {
		String[] files = dir.list();
		// list gives null when the folder does not exist.
		return files != null && files.length > 0;
	}

	@Before
	public void start() throws Exception {
		// Old sources and threads go before the launch, so their passes cannot act on this app's
		// connection.
		endEarlierWeather();
		FlightPlanTest.endThreads("Set Flight Plan Thread");
		// Cleared so the new app makes its own file cache, which the empty synchronized block then
		// waits on.
		BaseActivity.fileCache = null;
		step = Duration.ZERO;
		Application a = RuntimeEnvironment.getApplication();
		// Launched with the launcher intent, as from the home screen.
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class, a.getPackageManager().getLaunchIntentForPackage(a.getPackageName())).setup();
		app = controller.get();
		assertTrue(app.paths.waitUntilPathsInitialized());
		// the path manager's thread holds this lock until it has opened the plan's databases
		synchronized (BaseActivity.fileCache) {}
		// The database is built after start, which is why plan initialises FlightPlan again.
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		supplyFeeds(app);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> NetworkState.internet());
		// Read only once the network is up and the feeds are in place.
		weather = (InternetWeather) app.getWeatherSource();
		// the start's load of cached weather, which suspends fetching while it runs
		await(WeatherJobsTest::cacheLoaded);
		// Runs whatever the cached load posted before the map is positioned.
		shadowOf(Looper.getMainLooper()).idle();
		iv = (ImageViewer) app.findViewById(R.id.imageviewer);
		// Follow is off so the map stays where it is put.
		iv.setFollow(false);
		iv.setMapPosition(47.5, -122.3);
	}

	/** The login, and data for the feeds that would fail without (three failing ones suspend fetching for 30 s). */
	public static void supplyFeeds(BaseActivity app) throws Exception {
		// KSEA has reports 20 min, 80 min and 13 h old, so a 12-hour history keeps two. KBFI adds
		// a second station near Seattle, and KBOI lies far outside SEATTLE.
		supplyFeeds(app, metar("KSEA", 20, "16008KT 10SM FEW030 12/06 A3001", 47.45, -122.31)
				+ metar("KSEA", 80, "17010KT 10SM SCT030 11/06 A3000", 47.45, -122.31)
				+ metar("KSEA", 13 * 60, "18012KT 10SM BKN030 09/06 A2998", 47.45, -122.31)
				+ metar("KBFI", 25, "15006KT 10SM FEW035 13/07 A3002", 47.53, -122.30)
				+ metar("KBOI", 15, "32010KT 10SM CLR 20/02 A3010", 43.56, -116.22));
	}

	static void supplyFeeds(BaseActivity app, String metars) throws Exception {
		supply("metars.csv", "raw_text,station_id,observation_time,latitude,longitude\n" + metars);
		// behind the login: the test's own cookie
		supply("cookies", "login=wx\n");
		supply("eldatia.ver", "2832\n");
		// The cookie is stored in the default preferences, the same place unsupply clears it.
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), "login=wx");
		supply("fa/sanfrancisco.txt", "\n");
		// Only KBFI has a TAF here; a test that needs one for KSEA overwrites this file.
		supply("tafs.csv", "raw_text,station_id,issue_time,latitude,longitude\n"
				+ "TAF KBFI " + ago(60, false) + " 1503/1606 16008KT P6SM FEW030 FM151800 20012KT P6SM BKN025,KBFI," + ago(60, true) + ",47.53,-122.30\n");
	}

	@After
	public void stop() {
		// the plan's static databases and fixes, from this start, go with it
		FlightPlan.init(null);
		// fixes is static and shared with the plan's threads, so it is cleared under its own lock.
		synchronized (FlightPlan.fixes) {
			FlightPlan.fixes.clear();
		}
		controller.pause().stop().destroy();
		unsupply();
	}

	/** Takes the supplied files and the login away. */
	public static void unsupply() {
		for (File f : supplied)
			f.delete();
		supplied.clear();
		// Uses the application's preferences, so it still works after the activity is destroyed.
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), null);
	}

	/** The airport weather of the main menu, for the airport nearest the map's centre. */
	void airportWeather(double lat, double lon) {
		// The menu item acts on the airport nearest the map's centre, so the position is set
		// first.
		iv.setMapPosition(lat, lon);
		for (int i = 0; i < app.optionsMenu.size(); i++)
			if (app.optionsMenu.getItem(i).getTitle().toString().equals("Airport Weather"))
				app.onOptionsItemSelected(app.optionsMenu.getItem(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/** Draws the map until the condition holds. */
	void drawUntil(BooleanSupplier done) throws InterruptedException {
		await(() -> {
			// Each turn draws, so layer renders that wait on a draw make progress.
			iv.draw(canvas);
			return done.getAsBoolean();
		});
	}

	/** The plan typed into its table, as a user enters it. */
	void plan(String route) throws InterruptedException {
		// the airports database came after the start: the plan opens it again
		assertTrue(FlightPlan.init(app.paths));
		// From here each await turn advances the looper 100 ms, so the plan's delayed redraws run.
		step = Duration.ofMillis(100);
		ViewGroup rows = (ViewGroup) app.findViewById(R.id.fltplan);
		// An empty plan shows a single row, whose insert button opens the waypoint field.
		await(() -> rows.getChildCount() == 1);
		rows.getChildAt(0).findViewById(R.id.insert).performClick();
		EditText edit = (EditText) rows.getChildAt(0).findViewById(R.id.insert_waypoints);
		edit.setText(route);
		// DONE enters the route as the keyboard would. The wait ends when the last fix of the
		// route has a row, for example SEATL for "KSEA SEATL".
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		await(() -> row(route.substring(route.lastIndexOf(' ') + 1)) != null);
	}

	View row(String fix) {
		ViewGroup rows = (ViewGroup) app.findViewById(R.id.fltplan);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.fixname);
			// Names are trimmed before comparing, and rows without a fixname view are skipped.
			if (t != null && t.getText().toString().trim().equals(fix)) return rows.getChildAt(i);
		}
		return null;
	}

	@Test
	public void metarTafAndHistoryOfAnAirport() throws Exception {
		// Replaces the default TAF feed with one for KSEA that holds a TEMPO group.
		supply("tafs.csv", "raw_text,station_id,issue_time,latitude,longitude\n"
				+ "TAF KSEA " + ago(60, false) + " 1503/1606 16008KT P6SM FEW030 TEMPO 1503/1506 5SM -RA,KSEA," + ago(60, true) + ",47.45,-122.31\n");
		airportWeather(47.45, -122.31);
		await(() -> text(R.id.metar_raw).startsWith("KSEA"));
		// the newest report, with the altitudes of the field's elevation (433 ft), highlighted while new
		assertTrue(text(R.id.metar_raw).contains("16008KT"));
		assertEquals("351 ft", text(R.id.pressure_alt));
		View metarRoot = app.findViewById(R.id.metar_root);
		assertEquals(0x40ffff00, ((ColorDrawable) metarRoot.getBackground()).getColor());
		await(() -> text(R.id.taf_raw).contains("TEMPO"));
		// The TAF is laid out with each change group on its own indented line.
		assertEquals("TAF KSEA " + ago(60, false) + " 1503/1606 16008KT P6SM FEW030\n  TEMPO 1503/1506 5SM -RA", text(R.id.taf_raw));
		// then seen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Weather.WX_SEEN_DELAY + 1));
		assertEquals(0, ((ColorDrawable) metarRoot.getBackground()).getColor());
		// the last 12 hours, newest first
		await(() -> !text(R.id.detail_history).isEmpty());
		String[] history = text(R.id.detail_history).split("\n");
		// Two of the three KSEA reports, since the 13-hour-old one is outside the window.
		assertEquals(2, history.length);
		assertTrue(history[0].contains("16008KT"));
		assertTrue(history[1].contains("17010KT"));
	}

	@Test
	public void metarAndTafOfTheNearestStation() throws Exception {
		// a fetch that fails (fetching suspended, nothing cached) still answers; suspended once the
		// feeds are loaded and their updater waits for its next pass, as each pass lifts a suspension
		await(() -> !weather.getMetars(SEATTLE).isEmpty() && Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
				t.getName().equals("Live Weather Update") && t.getState() != Thread.State.TIMED_WAITING));
		shadowOf(Looper.getMainLooper()).idle();
		// Suspending the connection with nothing cached for S50 makes its fetch fail, yet the
		// detail must still show its empty messages.
		BaseActivity.fileCache.suspendConnection(app.getHandler(), true);
		airportWeather(47.3277, -122.2267);
		await(() -> text(R.id.metar_raw).equals("No METAR available for S50") && text(R.id.taf_raw).equals("No TAF available for S50"));
		BaseActivity.fileCache.resumeNormalConnection(app.getHandler());
		shadowOf(Looper.getMainLooper()).idle();
		// the tab again: Auburn has no station, KSEA is nearer than KBFI; only KBFI has a TAF
		((ViewGroup) app.findViewById(R.id.detail_tabs)).getChildAt(2).performClick();
		await(() -> text(R.id.metar_raw).startsWith("KSEA") && text(R.id.taf_raw).startsWith("TAF KBFI"));
		assertTrue(text(R.id.metar_raw).contains("16008KT"));
		// the history of the station shown
		await(() -> text(R.id.detail_history).split("\n").length == 2);
	}

	@Test
	public void notamsOfAnAirport() throws Exception {
		// Two KSEA lines and one KBFI line; only the KSEA text is shown.
		supply("notams.txt", "KSEA RWY 16L/34R CLSD\nKBFI TWY A CLSD\nKSEA OBST CRANE 500 FT\n");
		airportWeather(47.45, -122.31);
		await(() -> !text(R.id.detail_notams).isEmpty());
		assertEquals("RWY 16L/34R CLSD\n\n\nOBST CRANE 500 FT", text(R.id.detail_notams).trim());
	}

	@Test
	public void areaForecast() throws Exception {
		// Sections are split by lines of a single dot, and WA is the section of the airport's
		// state.
		supply("fa/sanfrancisco.txt", "SFOC FA 151045\nSYNOPSIS AND VFR CLDS/WX\n.\nOR\nCSTL SXNS...BKN010.\n.\nWA\nCASCDS...OVC040.\n.\n");
		airportWeather(47.45, -122.31);
		await(() -> text(R.id.detail_forecast).contains("CASCDS...OVC040."));
		// the section of the airport's state is bold
		Spanned fa = (Spanned) ((TextView) app.findViewById(R.id.detail_forecast)).getText();
		StyleSpan[] bold = fa.getSpans(0, fa.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		// The bold span covers the whole WA section, including its trailing newline.
		assertEquals("WA\nCASCDS...OVC040.\n", fa.subSequence(fa.getSpanStart(bold[0]), fa.getSpanEnd(bold[0])).toString());
	}

	@Test
	public void metarsAlongTheFlightPlan() throws Exception {
		// without the login only the route's query answers, not the data server's feed of all
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), null);
		((CheckBox) app.findViewById(R.id.layer_metars)).setChecked(true);
		plan("KSEA SEATL");
		await(() -> weather.getMetars(SEATTLE).size() == 2);
		// The whole-world count equals Seattle's, so nothing off the route, such as KBOI, was
		// fetched.
		assertEquals(2, weather.getMetars(new Boundary(90, -90, 180, -180)).size());
		// new weather at the plan's airport is highlighted
		await(() -> row("KSEA") != null && ((TextView) row("KSEA").findViewById(R.id.fixname)).getCurrentTextColor() == -8911);
	}

	@Test
	public void windsAloftAndTheWindOfALeg() throws Exception {
		// SEA has winds at 3000 and 6000 ft; BFI has them only at 6000.
		supply("winds.csv", "SEA,47.45,-122.31,3000,270,20,2\nSEA,47.45,-122.31,6000,290,30,-4\nBFI,47.53,-122.30,6000,300,40,-4\n");
		// the winds layer at 3000 ft
		((Spinner) app.findViewById(R.id.layer_winds)).setSelection(2);
		await(() -> weather.getWinds(SEATTLE).size() == 1);
		assertEquals(3000, weather.getWinds(SEATTLE).get(0).alt);
		// the plan at 4300 ft, between the levels: its leg's wind estimate, from a sample of each
		plan("KSEA KBFI");
		View mode = app.findViewById(R.id.fltplantimemode);
		await(() -> {
			// The time-mode button is clicked on each turn until the KBFI row carries a wind tag.
			mode.performClick();
			View kbfi = row("KBFI");
			return kbfi != null && kbfi.getTag(R.id.TAG_WIND) != null;
		});
		// the leg's menu, as a long press on its row opens it
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		// The highlight view owns the row's context menu, and the leg wind item is picked from it.
		row("KBFI").findViewById(R.id.highlight).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("KBFI Leg Wind Estimate"))
				menu.performItemAction(menu.getItem(i), 0);
		String note = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The estimate at 4300 ft falls between SEA's 270@20 at 3000 ft and the 6000 ft samples,
		// so the pattern allows directions in the 270s to 290s and speeds in the 20s and 30s. Each
		// sample follows with a percentage.
		assertTrue(note, note.matches("(?s)4300ft  2[789]\\d@[23]\\d  \\(.*\\)\n\nSEA   3000ft  270@20  \\d+%\n... +6000ft .*"));
	}

	@Test
	public void pirepsAndAirSigmetsOnTheMap() throws Exception {
		// The first report is placed by fix, radial and distance. XYZ is no known fix, so only one
		// pirep is kept.
		supply("pireps.txt", "SEA UA /OV SEA010005/TM 1530/FL080/TP C172/TB LGT\nXYZ UA /OV XYZ/TM 1530/FL080/TP C172\n");
		// Each line is type, points and text. The second AIRMET line repeats the first, and the
		// SIGMET near 10,-10 lies far from the map.
		supply("airsigmets.txt", "130|10,-10 11,-10 11,-9|CONVECTIVE SIGMET 12C\n"
				+ "8|47,-123 48,-123 48,-122|AIRMET SIERRA;IFR\n8|47,-123 48,-123 48,-122|AIRMET SIERRA;IFR\n");
		((CheckBox) app.findViewById(R.id.layer_pireps)).setChecked(true);
		((CheckBox) app.findViewById(R.id.layer_airsigmets)).setChecked(true);
		drawUntil(() -> weather.getPireps(iv.getLatLonBoundary()).size() == 1 && weather.getAirSigmets().size() == 2);
		// 5 nm from the SEA fix on its 010 magnetic radial (025 true); an unknown fix has no place
		Pirep p = weather.getPireps(iv.getLatLonBoundary()).get(0);
		// A tolerance of 0.005 degrees allows for the variation and distance arithmetic.
		assertEquals(47.511, p.location.lat, 0.005);
		assertEquals(-122.258, p.location.lon, 0.005);
		iv.draw(canvas);
		// The shadow canvas records its draw calls, which name the pirep drawable.
		assertTrue(shadowOf(canvas).getDescription().contains("drawable/pirep"));
		// the duplicate dropped, AIRMETs under SIGMETs; only the AIRMET over the map is shown
		assertEquals(8, weather.getAirSigmets().get(0).type);
		assertEquals("AIRMET SIERRA\nIFR\n\n", weather.getAirSigmetText());
		// a long press on the map shows it
		iv.onTouchEvent(MapTest.touch(MotionEvent.ACTION_DOWN, 10, 10));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		iv.onTouchEvent(MapTest.touch(MotionEvent.ACTION_UP, 10, 10));
		assertEquals("AIRMET SIERRA\nIFR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tfrsOnTheMapAndAtAPoint() throws Exception {
		// Three TFRs: STADIUM and PARADE both cover the test point, while FAR, far away, has no
		// type, text or altitudes. Both expiry values are empty.
		supply("tfrs.xml", "<tfrs><tfr><name>STADIUM</name><type>SECURITY</type><bound>47.55,-122.35 47.65,-122.35 47.6,-122.25</bound>"
				+ "<comment>Game</comment><minalt>0</minalt><maxalt>3000A</maxalt><active><numeric>1714568400</numeric></active>"
				+ "<expires><numeric></numeric></expires></tfr><tfr><name>FAR</name><bound>40,-100 41,-100 41,-99</bound></tfr><tfr><name>PARADE</name><type>SECURITY</type>"
				+ "<bound>47.5,-122.4 47.7,-122.4 47.7,-122.2 47.5,-122.2</bound><comment>x</comment><minalt>0</minalt><maxalt>1000A</maxalt>"
				+ "<active><numeric>1714561200</numeric></active><expires><numeric></numeric></expires></tfr></tfrs>");
		// a layer's render that starts while TFRs are off ends, so its later draws render them
		assertNull(weather.getTfrs());
		TfrLayer layer = new TfrLayer(iv, iv.getScale());
		layer.setWeather(weather);
		layer.draw(canvas, iv.getScale());
		// The render begun while TFRs were off must end before they are turned on.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("TFR rendering thread")));
		CheckBox tfrs = (CheckBox) app.findViewById(R.id.layer_tfrs);
		tfrs.setChecked(true);
		// a TFR with only a name and a boundary is kept, and those after it
		await(() -> {
			layer.draw(canvas, iv.getScale());
			// Each turn draws the layer until the first TFR has been rendered at the map's current
			// scale.
			return weather.getTfrs().size() == 3 && weather.getTfrs().get(0).renderScale == iv.getScale();
		});
		// drawn once rendered at the map's scale, with the age of the data
		drawUntil(() -> weather.getTfrs().size() == 3 && weather.getTfrs().get(0).renderScale == iv.getScale());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(R.id.mb_tfr_value).startsWith("age"));
		// a long press: those that hold the point, the earliest active first
		PointF p = iv.locToXY(47.6, -122.3);
		iv.onTouchEvent(MapTest.touch(MotionEvent.ACTION_DOWN, p.x, p.y));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		iv.onTouchEvent(MapTest.touch(MotionEvent.ACTION_UP, p.x, p.y));
		assertEquals("TFR PARADE (SECURITY) 0 - 1000 AGL\nx\n\nTFR STADIUM (SECURITY) 0 - 3000 AGL\nGame",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// switched off, they stay off while another layer keeps the updates going: the next pass
		// (the app back in front) copies the feed again but loads no TFRs
		tfrs.setChecked(false);
		((CheckBox) app.findViewById(R.id.layer_pireps)).setChecked(true);
		// Deleting the app's copy lets the wait detect the next pass writing it again.
		File copy = new File(app.paths.dir, "tfr.xml");
		copy.delete();
		// Pausing and resuming brings the app back to the front, which starts a pass.
		controller.pause().resume();
		await(copy::exists);
		// the pass holds the file cache until it has loaded the copy
		synchronized (BaseActivity.fileCache) {}
		assertNull(weather.getTfrs());
	}

	@Test
	public void aFeedThatFailsAndItsNotification() throws Exception {
		// Truncated XML, which cannot be parsed.
		supply("tfrs.xml", "<tfrs><tfr><name>BROKEN");
		((CheckBox) app.findViewById(R.id.layer_tfrs)).setChecked(true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failed feed raises a notification under id 7 and leaves an empty TFR list rather
		// than null.
		await(() -> shadowOf(nm).getNotification(7) != null);
		assertEquals(0, weather.getTfrs().size());
	}

	@Test
	public void nexradLoop() throws Exception {
		// The tile URL takes column, row and snapshot number. A single 256-pixel panel spans the
		// 20 by 10 degree bounds.
		supply("charts/map.xml", "<maps><map type=\"nexrad\"><chart name=\"radar\" scale=\"1\""
				+ " url=\"/ss/maps/radar/CONUS/%3$d/radar_%1$d_%2$d.png\"><panels width=\"256\" height=\"256\" x=\"1\" y=\"1\""
				+ " lonDegrees=\"20\" latDegrees=\"10\"/><bounds north=\"55\" south=\"45\" east=\"-110\" west=\"-130\"/></chart></map></maps>");
		// Ten snapshots, each with an update stamp and its one panel, whose bytes differ per
		// frame.
		for (int n = 0; n < 10; n++) {
			supply("ss/maps/radar/CONUS/" + n + "/radar_update.txt", "\n");
			supply("ss/maps/radar/CONUS/" + n + "/radar_0_0.png", "frame " + n);
		}
		// Loads the chart list again so NEXRAD finds this map.
		app.mapFragment.loadMaps(true);
		shadowOf(Looper.getMainLooper()).idle();
		// the user turns NEXRAD and its loop on
		((CheckBox) app.findViewById(R.id.layer_radar)).setChecked(true);
		((CheckBox) app.findViewById(R.id.radar_loop)).setChecked(true);
		assertEquals("NEXRAD (LOOP)", text(R.id.mb_nexrad_label));
		// the newest frame, then the oldest and older ones, each once drawn whole
		File panels = new File(app.paths.panels, "9");
		drawUntil(() -> weather.getNexradSnapshot() == 9);
		drawUntil(() -> weather.getNexradSnapshot() == 8);
		// each frame in a folder of its own (a frame whose time stamp could not be had clears them
		// all, and the loop fetches them again)
		drawUntil(() -> filled(new File(panels.getParentFile(), "0")) && filled(panels));
		// the age of the frame shown whole
		drawUntil(() -> text(R.id.mb_nexrad_value).equals("age 0 min"));
		// off again: back to the newest
		((CheckBox) app.findViewById(R.id.radar_loop)).setChecked(false);
		// With the loop off, the snapshot goes back to 0.
		drawUntil(() -> weather.getNexradSnapshot() == 0);
	}
}
