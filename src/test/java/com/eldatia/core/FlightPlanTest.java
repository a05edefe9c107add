/*
 * Runs the whole app under Robolectric on a landscape screen and works its flight plan panel
 * through the views. Routes are typed into row entries, and the tests use long-press menus, the
 * options menu and dialogs. Before each test a new airports database and a new user database are
 * built. start launches the activity and waits until the saved plan has been restored. Background
 * threads change the shared FlightPlan.fixes list and post to the main looper, so checks go
 * through waitFor, which idles the looper until a condition holds. The list is read under its own
 * lock. stop resets the statics and removes the files that a test leaves behind.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.eldatia.web.WebEldaTiaActivity;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The flight plan panel of the running app, used as a pilot does: its entry, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FlightPlanTest {
	/** Added to airports.sql: two airports, a fix and navaids, airway V23, a STAR from BTG. */
	static final String[] SQL = {
		"INSERT INTO airports (ident, icao, state, lat, lon, ause, runway, runwaytype) VALUES ('KOLM','KOLM','WA',46.9694,-122.9025,'PU','17/35','ASPH'),"
			+ " ('KPDX','KPDX','OR',45.5887,-122.5975,'PU','10R/28L','CONC')",
		"INSERT INTO fixes VALUES (3,'ALDER',47.2,-122.45,17,NULL), (4,'OLM',46.9718,-122.9017,13,NULL), (5,'BTG',45.7476,-122.5917,15,NULL),"
			+ " (10,'SEA',47.4354,-122.3098,15,1), (11,'OLM',46.9718,-122.9017,13,1), (12,'BTG',45.7476,-122.5917,15,1), (20,'BTG',45.7476,-122.5917,15,2), (21,'OLM',46.9718,-122.9017,13,2)",
		"INSERT INTO routes VALUES (1,'VICTOR AIRWAY NO V23'), (2,'OLM ONE ARRIVAL (BTG.OLM1)')",
		"INSERT INTO procedures VALUES ('KOLM','OLM ONE ARRIVAL','STAR')",
	};
	/**
	 * Points the tests fly to or measure against. ALDER and OLM repeat their rows in SQL, and KOLM
	 * repeats its airport row.
	 */
	static final GeoPoint KSEA = new GeoPoint(47.4499, -122.3118), ALDER = new GeoPoint(47.2, -122.45),
		OLM = new GeoPoint(46.9718, -122.9017), KOLM = new GeoPoint(46.9694, -122.9025);
	/**
	 * Folder under which supply writes files. Each file is deleted in stop.
	 */
	static final File DATA = new File("target/standin-data");

	ActivityController<WebEldaTiaActivity> controller;
	EldaTiaActivity app;
	View panel;
	/**
	 * Every file supply wrote in this test, in order. One test reads its first entry back.
	 */
	List<File> supplied = new ArrayList<>();

	/** Ends the threads of this name that the apps of earlier tests left (a new process has none). */
	static void endThreads(String name) throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) {
				// Reaches the thread's private exit field by reflection on the thread's own class.
				// interrupt wakes the thread from a wait, and join then waits up to 10 s for it to
				// end.
				Field exit = t.getClass().getDeclaredField("exit");
				exit.setAccessible(true);
				exit.setBoolean(t, true);
				t.interrupt();
				t.join(10000);
			}
		}
	}

	/** No merge with the server is under way. */
	static boolean noMerge() {
		// Looks for a mergeFlightPlans frame in every live thread's stack. The result is a
		// snapshot, so a merge that starts right after it still passes.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getMethodName().equals("mergeFlightPlans")) return false;
		return true;
	}

	/** The airports database and a user database with one user waypoint (HOME), made anew for each test. */
	@Before
	public void databases() throws Exception {
		// plan setters left waiting for their databases would set their plan once this test opens its own
		endThreads("Set Flight Plan Thread");
		// Both databases are built in this RunwayScout folder under the first external files dir.
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], "RunwayScout");
		dir.mkdirs();
		// Built with the two empty extra arguments; the SQL rows of this class are then added to
		// it.
		AirportDataTest.buildDatabase(new File(dir, "airports.db"), "", "");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "airports.db").getPath(), null, 0);
		for (String s : SQL) db.execSQL(s);
		db.close();
		// Deleted first so that no user waypoint from an earlier test remains; HOME is the only
		// one added.
		new File(dir, "custom.db").delete();
		db = Database.openUserDatabase(new File(dir, "custom.db").getPath());
		db.execSQL("INSERT INTO userwaypoints (name, lat, lon) VALUES ('HOME', 47.1, -122.7)");
		db.close();
	}

	/** Starts the app from its launcher. */
	void start() throws Exception {
		// A new process: no file cache (nor its suspended connection) of an earlier start.
		BaseActivity.fileCache = null;
		Application a = RuntimeEnvironment.getApplication();
		shadowOf(a).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Built with the launcher intent, so the activity starts as it does from the home screen.
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class, a.getPackageManager().getLaunchIntentForPackage(a.getPackageName())).setup();
		app = controller.get();
		panel = app.findViewById(R.id.flightplan_container);
		// the plan kept from the last run is set (an empty one saved back) once the databases are open
		waitFor(() -> prefs().contains("fltplan") && rows().getChildCount() > 0);
	}

	@After
	public void stop() {
		// Files and cookie are removed so that the next test starts with neither the supplied data
		// nor a login.
		for (File f : supplied) f.delete();
		AuthFetcher.setCookie(prefs(), null);
		// the statics a new process starts without: the plan's databases and its fixes
		FlightPlan.init(null);
		// Cleared under the list's own lock, which names and fix also take, because background
		// threads may still write to it.
		synchronized (FlightPlan.fixes) {
			FlightPlan.fixes.clear();
		}
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A file in the stand-ins' data folder, taken away after the test. */
	void supply(String name, String text) throws Exception {
		File f = new File(DATA, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		supplied.add(f);
	}

	/** The user logs in (the data server stand-in knows the cookie). */
	void logIn() throws Exception {
		supply("cookies", "login=test1");
		AuthFetcher.setCookie(prefs(), "login=test1");
	}

	/** The system says a network is up. */
	void online() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(NetworkState::active);
	}

	/** Runs the UI thread until cond holds (background threads post to it), for some 30 s at most. */
	void waitFor(BooleanSupplier cond) throws InterruptedException {
		// 1500 rounds of 200 ms of looper time and a 20 ms real sleep. That is about 30 s of real
		// time, and the background threads run during the sleeps.
		for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
		// On timeout the failure message shows the plan's fix names and the saved fltplan
		// preference.
		assertTrue(names() + " / " + prefs().getString("fltplan", null), cond.getAsBoolean());
	}

	void toast(String text) throws InterruptedException {
		// Only the latest toast is compared, so a later toast hides an earlier match.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The dialog on top once it has the title. */
	AlertDialog dialog(String title) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's OK button (its answer runs on the UI thread). */
	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks item i of the list dialog on top. */
	static void pick(int i) {
		// Clicks through the shadow list view, so the dialog's item listener runs as it does for a
		// tap.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(i);
	}

	static String names() {
		List<String> l = new ArrayList<>();
		synchronized (FlightPlan.fixes) {
			for (FlightPlan.Fix f : FlightPlan.fixes) l.add(f.name);
		}
		return String.join(" ", l);
	}

	static FlightPlan.Fix fix(String name) {
		synchronized (FlightPlan.fixes) {
			for (FlightPlan.Fix f : FlightPlan.fixes) if (f.name.equals(name)) return f;
		}
		return null;
	}

	ViewGroup rows() {
		return (ViewGroup) panel.findViewById(R.id.fltplan);
	}

	/** The row of the plan table showing fix name. */
	View row(String name) {
		for (int i = 0; i < rows().getChildCount(); i++) {
			TextView t = (TextView) rows().getChildAt(i).findViewById(R.id.fixname);
			// Rows without a fixname view are skipped. The name is trimmed before it is compared.
			if (t != null && t.getText().toString().trim().equals(name)) return rows().getChildAt(i);
		}
		return null;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The word marked red in an entry. */
	static String red(EditText e) {
		Spanned s = e.getText();
		// Takes the first ForegroundColorSpan. An entry with no span fails here with an index
		// error.
		ForegroundColorSpan red = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
		return s.subSequence(s.getSpanStart(red), s.getSpanEnd(red)).toString();
	}

	/** Presses the insert button of row (the last row: after the plan), types text there and presses Done. */
	EditText type(View row, String text) {
		row.findViewById(R.id.insert).performClick();
		// the entry that opened: in the row, or in front of it
		EditText edit = (EditText) ((View) row.getParent()).findViewById(R.id.insert_waypoints);
		edit.setText(text);
		// Done is sent through onEditorAction, as the keyboard sends it. The returned entry lets
		// callers check the red marks.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return edit;
	}

	/** Types a route after the plan; waits until the plan and its table read expect. */
	void type(String text, String expect) throws InterruptedException {
		type(rows().getChildAt(rows().getChildCount() - 1), text);
		// The last word of expect is the row waited for, so the table has drawn the new end of the
		// plan and not only the list. For "KSEA OLM KOLM" the wait is for row KOLM.
		String last = expect.substring(expect.lastIndexOf(' ') + 1);
		waitFor(() -> names().equals(expect) && row(last) != null);
	}

	/** Opens the row's context menu as a long press does and picks the item whose title starts with title. */
	void menu(String fix, String title) {
		// createContextMenu fills a new ContextMenuBuilder as a long press on the highlight view
		// does. performItemAction then runs the handler of the chosen item.
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		row(fix).findViewById(R.id.highlight).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().startsWith(title)) {
				menu.performItemAction(menu.getItem(i), 0);
				return;
			}
		}
		fail("no menu item " + title);
	}

	/** Picks the item of the main screen's menu (or its Plan submenu). */
	void clickMenuItem(String title) {
		Menu menu = app.optionsMenu;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Submenu items are checked before the item itself, and every match is selected, not
			// only the first.
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				if (title.equals(item.getSubMenu().getItem(j).getTitle().toString()))
					app.onOptionsItemSelected(item.getSubMenu().getItem(j));
			if (title.equals(item.getTitle().toString()))
				app.onOptionsItemSelected(item);
		}
	}

	/** The device GPS puts the aircraft at p, on true course crs at kt knots (two fixes a second apart). */
	void fly(GeoPoint p, float crs, double kt) {
		// Both fixes carry the same position. Between them the looper moves on one second.
		for (int i = 0; i < 2; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(p.lat);
			l.setLongitude(p.lon);
			l.setAltitude(1000);
			// Knots to m/s: 120 kt / 1.94384449244 = 61.73 m/s.
			l.setSpeed((float) (kt / 1.94384449244));
			l.setBearing(crs);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
	}

	@Test
	public void typedRouteOfEveryKindBecomesThePlan() throws Exception {
		// The expected form shows how entries are rewritten. The blank before the comma is
		// dropped, the airway gains its end as V23.BTG, and the procedure's trailing .OLM becomes
		// a fix of its own.
		start();
		// Airport, user waypoint, coordinates (a blank before the comma), radial/distance, fix,
		// navaid, airway (V23 to BTG), arrival procedure (transition BTG, OLM1, to OLM), airport.
		type("KSEA HOME 47.2 ,-122.6 SEA/180/20 ALDER OLM V23 BTG BTG.OLM1.OLM KOLM",
				"KSEA HOME 47.2,-122.6 SEA/180/20 ALDER OLM V23.BTG BTG BTG.OLM1 OLM KOLM");
		// The type code each of the eleven names should get, in order. The radial check below
		// works out as 20 × cos 160° / 60 = -0.3132 degree, which puts the fix at latitude
		// 47.1222.
		int[] types = {1, 8, 7, 7, 0, 0, 3, 4, 3, 4, 1};
		for (int i = 0; i < types.length; i++) assertEquals(FlightPlan.fixes.get(i).name, types[i], FlightPlan.fixes.get(i).type);
		// 20 NM on the 180 radial of SEA, whose variation is 20
		assertEquals(47.4354 + 20 * Math.cos(Math.toRadians(160)) / 60, FlightPlan.fixes.get(3).lat, 0.01);
	}

	@Test
	public void airwayTypedAgainFromAnotherFix() throws Exception {
		start();
		// KSEA is not on V23: the airway starts at its first fix, SEA, put in as a fix of its own.
		type("KSEA V23 BTG", "KSEA SEA V23.BTG OLM BTG");
		assertEquals(0, FlightPlan.fixes.get(1).type);
		// Back along V23 from BTG, SEA is a fix of the airway.
		type("V23 SEA", "KSEA SEA V23.BTG OLM BTG V23.SEA OLM SEA");
		// Index 7 is the last SEA, reached along the airway.
		assertEquals(4, FlightPlan.fixes.get(7).type);
	}

	@Test
	public void badWordTurnsRedAndTheEditDialogCorrectsIt() throws Exception {
		// The plan kept from the last run has a word the database does not know: the edit dialog
		// opens with it marked.
		prefs().edit().putString("fltplan", "KSEA;XYZZY;KOLM").commit();
		start();
		// The saved plan is restored at start, and its unknown word opens this dialog with no tap.
		AlertDialog d = dialog("Edit Flight Plan");
		MultiAutoCompleteTextView et = (MultiAutoCompleteTextView) d.findViewById(R.id.insert_waypoints);
		assertEquals("XYZZY", red(et));
		assertEquals("Go to Error", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Typing "BTG" there offers what starts so: the navaid and the arrival procedure from it.
		waitFor(() -> {
			// The text is set again on every round because the suggestions are filtered in the
			// background. setSelection puts the cursor after "KSEA ", so the completion token is
			// just BTG.
			et.setText("KSEA ");
			et.setSelection(5);
			et.append("BTG");
			return et.getAdapter().getCount() == 2;
		});
		assertEquals("BTG BTG.OLM1", et.getAdapter().getItem(0) + " " + et.getAdapter().getItem(1));
		et.append(" KOLM");
		// With the red word replaced, OK sets the plan and closes the dialog.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> names().equals("KSEA BTG KOLM") && row("KOLM") != null);
		assertFalse(d.isShowing());
		// Typed in the entry, a bad word turns red and Done leaves the plan as it was.
		assertEquals("XYZZY", red(type(rows().getChildAt(rows().getChildCount() - 1), "KPDX XYZZY ")));
		assertEquals("KSEA BTG KOLM", names());
	}

	@Test
	public void insertAndDeleteAFix() throws Exception {
		start();
		type("KSEA KOLM", "KSEA KOLM");
		// Typed in KOLM's row, the fix goes in front of KOLM.
		type(row("KOLM"), "ALDER");
		waitFor(() -> names().equals("KSEA ALDER KOLM") && row("ALDER") != null);
		row("ALDER").findViewById(R.id.drop).performClick();
		// The saved plan joins the names with semicolons.
		waitFor(() -> names().equals("KSEA KOLM") && "KSEA;KOLM".equals(prefs().getString("fltplan", null)));
	}

	@Test
	public void reverseThePlan() throws Exception {
		start();
		type("KSEA OLM V23 BTG KPDX", "KSEA OLM V23.BTG BTG KPDX");
		clickMenuItem("Reverse Flight Plan");
		// The airway is renamed for its new end, so V23.BTG becomes V23.OLM. In the saved form the
		// fix after the airway, OLM, is not listed, because the airway entry covers it.
		assertEquals("KPDX BTG V23.OLM OLM KSEA", names());
		// The reversed plan is the one kept for the next start.
		waitFor(() -> "KPDX;BTG;V23.OLM;KSEA".equals(prefs().getString("fltplan", null)));
	}

	@Test
	public void tableShowsEachLegInEveryTimeMode() throws Exception {
		start();
		type("KSEA KOLM", "KSEA KOLM");
		View leg = row("KOLM");
		TextView mode = panel.findViewById(R.id.fltplantimemode);
		// Both ends are at 4300 ft, the height at which the expected distance and bearing are
		// worked out.
		GeoPoint a = new GeoPoint(KSEA.lat, KSEA.lon, 4300 * 0.3048), b = new GeoPoint(KOLM.lat, KOLM.lon, 4300 * 0.3048);
		// Hours at the 120 kt that the table shows when no wind is known.
		double nm = a.distanceToNM(b), hours = nm / 120.0;
		int brg = a.bearingToMag(b);
		// The distance is rounded to one decimal and matched the way Java prints a double, for
		// example "29.0" and not "29".
		assertEquals(Math.round(nm * 10) / 10.0 + "", text(leg, R.id.fixdistance));
		assertEquals(text(leg, R.id.fixdistance), text(panel, R.id.totaldistance));
		assertEquals(String.format("%03d", brg), text(leg, R.id.fixbearing));
		assertEquals("120", text(leg, R.id.fixgroundspeed));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.no_winds_aloft).getVisibility());
		String[] labels = {"ETE (leg)", "ETE (cum)", "ETA (dev)", "ETA (zulu)"};
		String[] times = {Timer.getFormattedTime(hours, false), Timer.getFormattedTime(hours, false), Timer.getLocalTime(hours), Timer.getZuluTime(hours, false)};
		// Each tap on the mode label moves to the next of the four modes. The label and both times
		// are checked before each tap.
		for (int m = 0; m < 4; m++) {
			assertEquals(labels[m], mode.getText().toString());
			assertEquals(times[m], text(leg, R.id.fixete));
			assertEquals(times[m], text(panel, R.id.planningtime));
			mode.performClick();
		}
		// Winds aloft shown on the map (80 kt from 290 true at 3000 ft) give each leg of the full
		// table its wind, the heading that corrects for it and the ground speed it leaves.
		supply("winds.csv", "SEA,47.2,-122.6,3000,290,80,5\n");
		logIn();
		online();
		((Spinner) app.findViewById(R.id.layer_winds)).setSelection(2);
		panel.findViewById(R.id.planning_button).performClick();
		// The 290 is a true direction. Subtracting the declination at the wind point gives the
		// magnetic direction that the table shows.
		int windDir = GeoPoint.normalizeDirectionInt(290 - new GeoPoint(47.2, -122.6, 3000 * 0.3048).getDeclination());
		// the leg's wind is estimated in the background: a later redraw (here the time mode) shows it
		waitFor(() -> {
			// Each tap redraws the table and also changes the time mode. Only the wind text is
			// checked.
			mode.performClick();
			return text(row("KOLM"), R.id.fixwind).equals(String.format("%03d@80", windDir));
		});
		// Wind correction angle: its sine is the wind speed times the sine of the angle between
		// the course and the direction the wind blows toward, over the 120 kt airspeed.
		double wca = Math.toDegrees(Math.asin(80 * Math.sin(Math.toRadians(brg - windDir - 180)) / 120));
		int hdg = GeoPoint.normalizeDirectionInt((float) (brg + wca));
		assertEquals(String.format("%03d", hdg), text(row("KOLM"), R.id.fixheading));
		// Ground speed is the wind's part along the course plus the airspeed's part along it once
		// the heading is corrected.
		double gs = 80 * Math.cos(Math.toRadians(brg - windDir - 180)) + 120 * Math.cos(Math.toRadians(brg - hdg));
		assertEquals(Math.round(gs) + "", text(row("KOLM"), R.id.fixgroundspeed));
		assertEquals(View.GONE, panel.findViewById(R.id.no_winds_aloft).getVisibility());
		// Back to the summary: no wind column.
		app.onBackPressed();
		waitFor(() -> row("KOLM").findViewById(R.id.fixwind).getVisibility() == View.GONE);
	}

	@Test
	public void activateALegAndFlyIt() throws Exception {
		start();
		type("KSEA ALDER OLM KPDX", "KSEA ALDER OLM KPDX");
		// Airborne 1 NM right of the first leg's middle, flying it: that leg becomes active, with
		// its track errors on the status line.
		float brg = KSEA.bearingToTrueRaw(ALDER);
		// Halfway from KSEA to ALDER, then moved 1 NM to the right of the course by translating on
		// brg + 90.
		GeoPoint here = new GeoPoint(KSEA.radial(brg, KSEA.distanceToNM(ALDER) / 2));
		here.translate(brg + 90, 1);
		fly(here, brg, 120);
		View status = app.findViewById(R.id.statusline);
		// A left arrow and 1.0 in the cross-track field mark the aircraft as 1 NM right of course.
		waitFor(() -> fix("ALDER").segment == R.drawable.segmentend && text(status, R.id.xtk).equals("\u21901.0"));
		assertEquals(R.drawable.segmentstart, fix("KSEA").segment);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(String.format("%03d", KSEA.bearingToMag(ALDER)), text(status, R.id.dtk));
		float dist = here.distanceToNM(ALDER);
		assertEquals(Math.round(dist * 10) / 10.0 + "", text(status, R.id.dis));
		// ETE is the remaining distance at the 120 kt flown.
		assertEquals(Timer.getFormattedTime(dist / 120, true), text(status, R.id.ete));
		// The pilot skips ALDER: the leg to OLM is the active one.
		menu("OLM", "Activate Leg To OLM");
		assertEquals(R.drawable.segmentstart, fix("ALDER").segment);
		assertEquals(R.drawable.segmentend, fix("OLM").segment);
		waitFor(() -> text(status, R.id.dtk).equals(String.format("%03d", ALDER.bearingToMag(OLM))));
		// Half a mile past OLM the next leg takes over.
		brg = ALDER.bearingToTrueRaw(OLM);
		// 0.5 NM beyond OLM on the ALDER to OLM course.
		fly(new GeoPoint(OLM.radial(brg, 0.5)), brg, 120);
		waitFor(() -> fix("KPDX").segment == R.drawable.segmentend);
		assertEquals(R.drawable.segmentstart, fix("OLM").segment);
		// A leg already flown shows no segment mark.
		assertEquals(R.drawable.segmentnone, fix("ALDER").segment);
	}

	@Test
	public void directToAFixAfterAStandardRateTurn() throws Exception {
		start();
		type("KSEA OLM KOLM", "KSEA OLM KOLM");
		// Heading 020 at 120 kt, KOLM lies behind to the south-west: a left turn of about 155
		// degrees at 3 degrees a second (radius 0.64 NM) comes first.
		fly(KSEA, 20, 120);
		menu("KOLM", "Go Direct To KOLM");
		waitFor(() -> names().equals("KSEA OLM DIRECT KOLM") && row("KOLM") != null);
		GeoPoint start = new GeoPoint(fix("DIRECT").lat, fix("DIRECT").lon);
		// Radius (120 / 3600 NM/s) / 0.05236 rad/s = 0.637 NM. The chord of a 155 degree turn is 2
		// × 0.637 × sin 77.5° = 1.244 NM from KSEA, checked to within 0.1.
		assertEquals(2 * 0.637 * Math.sin(Math.toRadians(155 / 2.0)), KSEA.distanceToNM(start), 0.1);
		// A left turn from 020 moves the start point west of KSEA.
		assertTrue(start.lon < KSEA.lon);
		assertEquals(R.drawable.segmentsolo, fix("KOLM").segment);
		assertEquals(start.bearingToMag(KOLM), Integer.parseInt(text(app.findViewById(R.id.statusline), R.id.dtk)), 2);
		// The DIRECT point is in the plan, but its row is hidden.
		assertEquals(View.GONE, row("DIRECT").getVisibility());
	}

	@Test
	public void searchAndRescuePattern() throws Exception {
		// Set before start, so the preference is already in place when the app starts.
		prefs().edit().putBoolean("showsar", true).commit();
		start();
		type("KSEA OLM", "KSEA OLM");
		menu("OLM", "Search/Rescue");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.sarpattern)).setSelection(1);
		// Idling lets the spinner's selection listener run before the fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) d.findViewById(R.id.sardtk)).setText("90");
		((EditText) d.findViewById(R.id.sarlen)).setText("2");
		ok(d);
		// Ten fixes: KSEA, OLM, the SAR header fix and seven pattern points.
		waitFor(() -> FlightPlan.fixes.size() == 10);
		assertEquals("KSEA OLM SAR (SECTOR) SAR-01 SAR-02 SAR-03 SAR-04 SAR-05 SAR-06 SAR-07", names());
		// Sector search: 2 NM out on 090 magnetic first, and back to the start at the end.
		GeoPoint first = new GeoPoint(FlightPlan.fixes.get(3).lat, FlightPlan.fixes.get(3).lon);
		// Index 3 is SAR-01, and index 9, checked below, is SAR-07 back at OLM's latitude.
		assertEquals(2, OLM.distanceToNM(first), 0.01);
		assertEquals(90, OLM.bearingToMag(first), 1);
		assertEquals(OLM.lat, FlightPlan.fixes.get(9).lat, 1e-4);
	}

	@Test
	public void saveLoadAndDeleteAPlan() throws Exception {
		start();
		type("KSEA OLM KOLM", "KSEA OLM KOLM");
		clickMenuItem("Save Flight Plan");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) d.findViewById(android.R.id.edit);
		// The suggested name is the first and last fix, with the fix between them in parentheses.
		assertEquals("KSEA to KOLM (OLM)", name.getText().toString());
		// Saved without a name, it goes by its route.
		name.setText("");
		ok(d);
		// Reversed so that loading plainly brings the saved order back.
		clickMenuItem("Reverse Flight Plan");
		clickMenuItem("Load Flight Plan");
		pick(0);
		waitFor(() -> names().equals("KSEA OLM KOLM"));
		// Saved without a name, the plan is announced by its route joined with semicolons.
		toast("Loading flight plan KSEA;OLM;KOLM");
		clickMenuItem("Delete Saved Flight Plan");
		pick(0);
		d = dialog("Confirm Flight Plan Delete");
		assertEquals("Do you want to delete flight plan KSEA;OLM;KOLM?", shadowOf(d).getMessage().toString());
		ok(d);
		clickMenuItem("Load Flight Plan");
		// With the only saved plan deleted, Load shows a toast and no list.
		toast("No saved flight plans");
	}

	@Test
	public void planFromTheServerMergedAfterLogin() throws Exception {
		start();
		// Logging in merges the plans with the server's: one kept there from another device.
		supply("ufps/login_test1.txt", "2024-05-01 10:00:00\t0\tTo Portland\tKSEA;BTG;KPDX\n");
		logIn();
		// Load is tried again until the merge has brought in the server's one plan.
		waitFor(() -> {
			clickMenuItem("Load Flight Plan");
			AlertDialog l = ShadowAlertDialog.getLatestAlertDialog();
			return l != null && l.getListView() != null && l.getListView().getCount() == 1;
		});
		pick(0);
		waitFor(() -> names().equals("KSEA BTG KPDX"));
		toast("Loading flight plan To Portland");
		// Deleted here, it is marked deleted on the server too.
		clickMenuItem("Delete Saved Flight Plan");
		pick(0);
		AlertDialog confirm = dialog("Confirm Flight Plan Delete");
		// a merge of the login still under way would write the plan back as it was before
		waitFor(FlightPlanTest::noMerge);
		// Confirmed only once no merge is running.
		ok(confirm);
		waitFor(() -> {
			try {
				// supplied.get(0) is the server's plan file, supplied first in this test. Deleting
				// the plan turns its second column from 0 to 1.
				return Files.readString(supplied.get(0).toPath()).contains("\t1\tTo Portland\tKSEA;BTG;KPDX");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void routeAcrossUnselectedTerritoriesAsksForCharts() throws Exception {
		start();
		// Washington's charts are selected after start; Oregon's stay unselected.
		prefs().edit().putBoolean("WA", true).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Portland is in Oregon, whose charts are not selected.
		type("KSEA KPDX", "KSEA KPDX");
		Notification n = shadowOf(nm).getNotification(BaseActivity.NID_C_FLTPLN_CHARTS);
		assertEquals("Missing charts for planned flight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Only the WA and OR boundaries are marked as needed by the plan.
		for (StateBoundary b : StateBoundaries.boundaries) assertEquals(b.abbrev, b.abbrev.equals("WA") || b.abbrev.equals("OR"), b.fpRequired);
		// Without Portland, all is in Washington.
		row("KPDX").findViewById(R.id.drop).performClick();
		waitFor(() -> shadowOf(nm).getNotification(BaseActivity.NID_C_FLTPLN_CHARTS) == null);
		// Typed in a new row but not entered, then the row dropped: no notice for the kept plan.
		View last = rows().getChildAt(rows().getChildCount() - 1);
		last.findViewById(R.id.insert).performClick();
		((EditText) last.findViewById(R.id.insert_waypoints)).setText("KPDX");
		// The row is dropped with its text never entered, so the kept plan is KSEA alone and
		// raises no notice.
		last.findViewById(R.id.drop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(nm).getNotification(BaseActivity.NID_C_FLTPLN_CHARTS));
		// With it again, the user ticks Oregon on the page that the notification opens.
		type("KPDX", "KSEA KPDX");
		// The notification's saved tap intent is handed to the activity.
		controller.newIntent(shadowOf(shadowOf(nm).getNotification(BaseActivity.NID_C_FLTPLN_CHARTS).contentIntent).getSavedIntent());
		MapTest.tick(app, "OR");
		// With OR selected, every state on the route is covered and the notice goes away.
		waitFor(() -> shadowOf(nm).getNotification(BaseActivity.NID_C_FLTPLN_CHARTS) == null);
	}

	@Test
	public void planAirportsGoToQuickWeatherAfterTheirWeatherIsFetched() throws Exception {
		// aviationweather.gov's stand-in has a METAR of KSEA, none of KOLM
		String metar = String.format(Locale.US, "KSEA %1$td%1$tH%1$tMZ 18010KT 10SM FEW050 12/08 A3001", Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		// The METAR's day, hour and minute come from the current UTC time, so the report is
		// recent. The CSV gives it KSEA's position.
		supply("metars.csv", "raw_text,station_id,observation_time,latitude,longitude\n" + metar + ",KSEA," + Instant.now() + ",47.45,-122.31\n");
		start();
		online();
		// 5 s after an airport joins the plan, the weather of the plan's airports is fetched, the
		// spinner turning until all is in.
		type("KSEA OLM", "KSEA OLM");
		View spinner = panel.findViewById(R.id.weather_caching_progress);
		// Five seconds of looper time reach the point where the fetch starts, and the spinner is
		// then showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, spinner.getVisibility());
		waitFor(() -> spinner.getVisibility() == View.GONE);
		clickMenuItem("Add Plan Airports to QuickWeather");
		AlertDialog d = dialog("Add Airports To QuickWeather");
		// Airports within 2 NM of the route: KSEA on it, KOLM beside OLM, not KBFI.
		((EditText) d.findViewById(R.id.corridor_width)).setText("2");
		ok(d);
		waitFor(() -> app.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof QuickWeatherFragment);
		ListView list = (ListView) app.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
		// Row 0 is KOLM's ident alone, since it has no METAR. Row 1 is KSEA's METAR text.
		waitFor(() -> list.getCount() == 2 && list.getAdapter().getItem(1).equals(metar));
		assertEquals("KOLM", list.getAdapter().getItem(0));
	}

	@Test
	public void flightTimerRecordsTheFlightAcrossARestart() throws Exception {
		start();
		type("KSEA OLM KOLM", "KSEA OLM KOLM");
		// At KSEA with speed 0.
		fly(KSEA, 180, 0);
		clickMenuItem("Start/Stop Flight Timer");
		toast("Flight timer and track reset, logging started");
		// The app is closed and started again: the running timer and its departure are kept.
		controller.pause().stop().destroy();
		start();
		fly(KOLM, 180, 0);
		clickMenuItem("Start/Stop Flight Timer");
		// The flight is read back from the user database at paths.cdbloc.
		SQLiteDatabase db = Database.openUserDatabase(app.paths.cdbloc.getPath());
		Cursor c = db.rawQuery("SELECT dep, arr, route, deplat FROM flights", null);
		assertTrue(c.moveToFirst());
		// Departure KSEA, arrival KOLM, and route OLM, the fix between them.
		assertEquals("KSEA KOLM OLM", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		assertEquals(KSEA.lat, c.getDouble(3), 1e-4);
		c.close();
		db.close();
	}
}
