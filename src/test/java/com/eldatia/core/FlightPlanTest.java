package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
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
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.web.WebEldaTiaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The flight plan panel of the running main screen, with a tiny airports database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FlightPlanTest {
	/** data's schema (airports.sql), with a few records: three airports, navaids, V23, a STAR. */
	static final String[] SQL = {
		"CREATE TABLE airports (_id INTEGER PRIMARY KEY, ident TEXT, icao TEXT, name TEXT, city TEXT, state TEXT, lat REAL, lon REAL, alt REAL, atct INTEGER, fueltypes TEXT NOT NULL DEFAULT '', ause TEXT, runway TEXT, runwayname TEXT, runwaytype TEXT, runwaylen INTEGER, runwaywidth INTEGER, mag INTEGER)",
		"CREATE TABLE fixes (_id INTEGER PRIMARY KEY, fix TEXT, lat REAL, lon REAL, fixtype INTEGER, route INTEGER)",
		"CREATE TABLE aliases (fix TEXT, name TEXT, variation INTEGER)",
		"CREATE TABLE routes (route INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE procedures (ident TEXT, name TEXT, type TEXT)",
		"INSERT INTO airports (ident, icao, name, city, state, lat, lon, alt, ause, runway, runwaytype) VALUES ('KSEA','KSEA','SEATTLE-TACOMA INTL','SEATTLE','WA',47.4499,-122.3118,433,'PU','16L/34R','CONC'),"
			+ " ('KOLM','KOLM','OLYMPIA RGNL','OLYMPIA','WA',46.9694,-122.9025,209,'PU','17/35','ASPH'), ('KPDX','KPDX','PORTLAND INTL','PORTLAND','OR',45.5887,-122.5975,31,'PU','10R/28L','CONC')",
		"INSERT INTO fixes (_id, fix, lat, lon, fixtype, route) VALUES (1,'SEA',47.4354,-122.3098,15,NULL), (2,'ALDER',47.2,-122.45,17,NULL), (3,'OLM',46.9718,-122.9017,13,NULL), (4,'BTG',45.7476,-122.5917,15,NULL),"
			+ " (10,'SEA',47.4354,-122.3098,15,1), (11,'OLM',46.9718,-122.9017,13,1), (12,'BTG',45.7476,-122.5917,15,1), (20,'BTG',45.7476,-122.5917,15,2), (21,'OLM',46.9718,-122.9017,13,2)",
		"INSERT INTO aliases VALUES ('SEA','SEATTLE',16)",
		"INSERT INTO routes VALUES (1,'VICTOR AIRWAY NO V23'), (2,'OLM ONE ARRIVAL (BTG.OLM1)')",
		"INSERT INTO procedures VALUES ('KOLM','OLM ONE ARRIVAL','STAR')",
	};
	/** Airport, user waypoint, coordinates (a blank before the comma), radial/distance, fix, navaid,
	 * airway (V23 to BTG), arrival procedure (transition BTG, OLM1, to OLM), airport. */
	static final String ROUTE = "KSEA HOME 47.2 ,-122.6 SEA/180/20 ALDER OLM V23 BTG BTG.OLM1.OLM KOLM";

	ActivityController<WebEldaTiaActivity> controller;
	EldaTiaActivity app;
	FlightPlan fp;
	View panel;
	/** The device GPS is on (the app's flight data sources are started). */
	boolean gps;

	@Before
	public void start() throws Exception {
		// A new process: no file cache (nor its suspended connection) of an earlier start.
		BaseActivity.fileCache = null;
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		app = controller.get();
		assertTrue(app.paths.waitUntilPathsInitialized());
		// The path manager's thread holds this lock until it has opened the plan's databases.
		synchronized (BaseActivity.fileCache) {}
		if (!app.paths.dbloc.exists()) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.paths.dbloc, null);
			for (String s : SQL) db.execSQL(s);
			db.close();
			SQLiteDatabase user = Database.openUserDatabase(app.paths.cdbloc.getPath());
			user.execSQL("INSERT INTO userwaypoints (name, lat, lon) VALUES ('HOME', 47.1, -122.7)");
			user.close();
		}
		UserWayPoints.init(app.paths);
		// The airports database arrived after the start: the plan opens it again.
		assertTrue(FlightPlan.init(app.paths));
		Field f = EldaTiaActivity.class.getDeclaredField("flightPlan");
		f.setAccessible(true);
		fp = (FlightPlan) f.get(app);
		panel = app.findViewById(R.id.flightplan_container);
		gps = false;
	}

	@After
	public void stop() {
		EldaTiaActivity.showsar = false;
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), null);
		FlightPlan.init(null);
		synchronized (FlightPlan.fixes) {
			FlightPlan.fixes.clear();
		}
	}

	/** Runs the UI thread until cond holds (background threads post to it), for some 30 s at most. */
	void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			if (cond.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue(names() + " / " + pref(), cond.getAsBoolean());
	}

	/** The dialog on top once it has the title. */
	AlertDialog dialog(String title) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String names() {
		synchronized (FlightPlan.fixes) {
			List<String> l = new ArrayList<>();
			for (FlightPlan.Fix f : FlightPlan.fixes) l.add(f.name);
			return String.join(" ", l);
		}
	}

	String pref() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("fltplan", null);
	}

	void setPlan(String route, String expect) throws InterruptedException {
		fp.setPlan(route);
		waitFor(() -> names().equals(expect));
		waitFor(() -> fp.toString().equals(pref()));
	}

	ViewGroup rows() {
		return (ViewGroup) panel.findViewById(R.id.fltplan);
	}

	/** The row of the plan table showing fix name. */
	View row(String name) {
		for (int i = 0; i < rows().getChildCount(); i++) {
			TextView t = (TextView) rows().getChildAt(i).findViewById(R.id.fixname);
			if (t != null && t.getText().toString().trim().equals(name)) return rows().getChildAt(i);
		}
		return null;
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the row's context menu as a long press does and picks the item whose title starts with title. */
	void menu(String fix, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		row(fix).findViewById(R.id.highlight).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().startsWith(title)) {
				menu.performItemAction(item, 0);
				return;
			}
		}
		fail("no menu item " + title);
	}

	static final GeoPoint KSEA = new GeoPoint(47.4499, -122.3118), ALDER = new GeoPoint(47.2, -122.45), KOLM = new GeoPoint(46.9694, -122.9025);

	/** The device GPS puts the aircraft at p, on true course crs at kt knots (two fixes a second apart). */
	void fly(GeoPoint p, int crs, double kt) {
		if (!gps) {
			shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			FlightDataManager.start(app);
			gps = true;
		}
		for (int i = 0; i < 2; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(p.lat);
			l.setLongitude(p.lon);
			l.setAltitude(1000);
			l.setSpeed((float) (kt / 1.94384449244));
			l.setBearing(crs);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
	}

	FlightPlan.Fix fix(String name) {
		synchronized (FlightPlan.fixes) {
			for (FlightPlan.Fix f : FlightPlan.fixes) if (f.name.equals(name)) return f;
		}
		return null;
	}

	String status(int id) {
		return text(app.findViewById(R.id.statusline), id);
	}

	/** Picks the item of the main screen's menu (or its Plan submenu) as a user does. */
	void clickMenuItem(String title) {
		Menu menu = app.optionsMenu;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				if (title.equals(item.getSubMenu().getItem(j).getTitle().toString()))
					app.onOptionsItemSelected(item.getSubMenu().getItem(j));
			if (title.equals(item.getTitle().toString()))
				app.onOptionsItemSelected(item);
		}
	}

	@Test
	public void typedRouteOfEveryKindBecomesThePlan() throws Exception {
		setPlan(ROUTE, "KSEA HOME 47.2,-122.6 SEA/180/20 ALDER OLM V23.BTG BTG BTG.OLM1 OLM KOLM");
		int[] types = {1, 8, 7, 7, 0, 0, 3, 4, 3, 4, 1};
		for (int i = 0; i < types.length; i++) assertEquals(FlightPlan.fixes.get(i).name, types[i], FlightPlan.fixes.get(i).type);
		// 20 NM on the 180 radial (variation 16 E): true 164 from SEA
		FlightPlan.Fix rd = FlightPlan.fixes.get(3);
		assertEquals(47.4354 + 20 * Math.cos(Math.toRadians(164)) / 60, rd.lat, 0.01);
		waitFor(() -> row("KOLM") != null && row("BTG.OLM1") != null);
		// The saved form is read back into the same plan (a restart restores it).
		String saved = pref();
		setPlan("", "");
		setPlan(saved, "KSEA HOME 47.2,-122.6 47.1,-122.2 ALDER OLM V23.BTG BTG BTG.OLM1 OLM KOLM");
	}

	@Test
	public void badWordTurnsRedAndTheEditDialogCorrectsIt() throws Exception {
		// Typed into the last row: each key parses the line, the first bad word is marked.
		waitFor(() -> rows().getChildCount() == 1);
		MultiAutoCompleteTextView edit = (MultiAutoCompleteTextView) rows().getChildAt(0).findViewById(R.id.insert_waypoints);
		rows().getChildAt(0).findViewById(R.id.insert).performClick();
		edit.setText("KSEA XYZZY KOLM ");
		Spanned s = edit.getText();
		ForegroundColorSpan[] red = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals("XYZZY", s.subSequence(s.getSpanStart(red[0]), s.getSpanEnd(red[0])).toString());
		assertEquals(0, FlightPlan.fixes.size());
		// A plan set with a bad word opens the edit dialog with it marked and suggestions to pick.
		fp.setPlan("KSEA XYZZY KOLM");
		AlertDialog d = dialog("Edit Flight Plan");
		MultiAutoCompleteTextView et = (MultiAutoCompleteTextView) d.findViewById(R.id.insert_waypoints);
		assertEquals("XYZZY", et.getText().subSequence(et.getSelectionStart() - 5, et.getSelectionStart()).toString());
		// Typing "BTG" there offers what starts so: the navaid and the arrival procedure from it.
		et.setText("KSEA BTG");
		waitFor(() -> {
			((Filterable) et.getAdapter()).getFilter().filter("BTG");
			return et.getAdapter().getCount() == 2;
		});
		assertEquals("BTG BTG.OLM1", et.getAdapter().getItem(0) + " " + et.getAdapter().getItem(1));
		et.setText("KSEA ALDER KOLM");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> names().equals("KSEA ALDER KOLM"));
		assertFalse(d.isShowing());
	}

	@Test
	public void insertAndDeleteAFix() throws Exception {
		setPlan("KSEA KOLM", "KSEA KOLM");
		waitFor(() -> row("KOLM") != null);
		// The insert button of a row opens an inserter in front of it.
		row("KOLM").findViewById(R.id.insert).performClick();
		EditText edit = (EditText) rows().getChildAt(1).findViewById(R.id.insert_waypoints);
		edit.setText("ALDER");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> names().equals("KSEA ALDER KOLM") && row("ALDER") != null);
		row("ALDER").findViewById(R.id.drop).performClick();
		waitFor(() -> names().equals("KSEA KOLM") && fp.toString().equals(pref()));
		assertTrue(fp.deleteAirportOrFix("KSEA"));
		assertFalse(fp.deleteAirportOrFix("NOPE"));
		assertEquals("KOLM", names());
	}

	@Test
	public void reverseThePlan() throws Exception {
		setPlan("KSEA OLM V23 BTG KPDX", "KSEA OLM V23.BTG BTG KPDX");
		clickMenuItem("Reverse Flight Plan");
		assertEquals("KPDX BTG V23.OLM OLM KSEA", names());
		// The reversed plan is the one kept for a restart.
		waitFor(() -> "KPDX;BTG;V23.OLM;KSEA".equals(pref()));
	}

	@Test
	public void tableShowsEachLegInEveryTimeMode() throws Exception {
		setPlan("KSEA KOLM", "KSEA KOLM");
		waitFor(() -> row("KOLM") != null);
		View leg = row("KOLM");
		GeoPoint a = new GeoPoint(47.4499, -122.3118, 4300 * 0.3048), b = new GeoPoint(46.9694, -122.9025, 4300 * 0.3048);
		float nm = a.distanceToNM(b);
		double hours = nm / 120.0;
		assertEquals(Math.round(nm * 10) / 10.0 + "", text(leg, R.id.fixdistance));
		assertEquals(String.format("%03d", a.bearingToMag(b)), text(leg, R.id.fixbearing));
		assertEquals(text(leg, R.id.fixbearing), text(leg, R.id.fixheading));
		assertEquals("120", text(leg, R.id.fixgroundspeed));
		assertEquals(text(leg, R.id.fixdistance), text(panel, R.id.totaldistance));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.no_winds_aloft).getVisibility());
		View mode = panel.findViewById(R.id.fltplantimemode);
		String[] labels = {"ETE (leg)", "ETE (cum)", "ETA (dev)", "ETA (zulu)"};
		String[] times = {Timer.getFormattedTime(hours, false), Timer.getFormattedTime(hours, false), Timer.getLocalTime(hours), Timer.getZuluTime(hours, false)};
		for (int m = 0; m < 4; m++) {
			assertEquals(labels[m], text(panel, R.id.fltplantimemode));
			assertEquals(times[m], text(leg, R.id.fixete));
			assertEquals(times[m], text(panel, R.id.planningtime));
			mode.performClick();
		}
		assertEquals("FT", text(panel, R.id.flighttimer_label));
		// Winds aloft arrive (80 kt from 290 true at 3000 ft, shown on the map's winds layer): the
		// leg's wind, the heading that corrects for it and the ground speed it leaves.
		NetworkState.updateStatus(app);
		waitFor(NetworkState::active);
		logIn();
		Files.write(new File("target/standin-data/winds.csv").toPath(), "SEA,47.2,-122.6,3000,290,80,5\n".getBytes());
		((Spinner) app.findViewById(R.id.layer_winds)).setSelection(2);
		int windDir = GeoPoint.normalizeDirectionInt(290 - new GeoPoint(47.2, -122.6, 3000 * 0.3048).getDeclination());
		// the weather source's periodic update, and a redraw
		waitFor(() -> {
			try {
				if (app.getWeatherSource().getWinds(new Boundary(48, 46, -122, -123)).isEmpty())
					app.getWeatherSource().updateWinds();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			mode.performClick();
			return text(row("KOLM"), R.id.fixwind).equals(String.format("%03d@80", windDir));
		});
		int brg = a.bearingToMag(b);
		double wca = Math.toDegrees(Math.asin(80 * Math.sin(Math.toRadians(brg - windDir - 180)) / 120));
		int hdg = GeoPoint.normalizeDirectionInt((float) (brg + wca));
		assertEquals(String.format("%03d", hdg), text(row("KOLM"), R.id.fixheading));
		double gs = 80 * Math.cos(Math.toRadians(brg - windDir - 180)) + 120 * Math.cos(Math.toRadians(brg - hdg));
		assertEquals(Math.round(gs) + "", text(row("KOLM"), R.id.fixgroundspeed));
		assertEquals(View.GONE, panel.findViewById(R.id.no_winds_aloft).getVisibility());
		// Wind and heading are columns of the full table, not of the summary.
		assertEquals(View.GONE, row("KOLM").findViewById(R.id.fixwind).getVisibility());
		panel.findViewById(R.id.planning_button).performClick();
		waitFor(() -> row("KOLM").findViewById(R.id.fixwind).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, row("KOLM").findViewById(R.id.fixheading).getVisibility());
	}

	@Test
	public void flyingActivatesTheLegSequencesAndShowsTrackErrors() throws Exception {
		setPlan("KSEA ALDER OLM", "KSEA ALDER OLM");
		// Airborne 1 NM right of the first leg's middle, flying it: that leg becomes active.
		float brg = KSEA.bearingToTrueRaw(ALDER);
		GeoPoint here = new GeoPoint(KSEA.radial(brg, KSEA.distanceToNM(ALDER) / 2));
		here.translate(brg + 90, 1);
		fly(here, Math.round(brg), 120);
		waitFor(() -> fix("ALDER").segment == R.drawable.segmentend && fp.XTK != null);
		assertEquals(R.drawable.segmentstart, fix("KSEA").segment);
		assertEquals(1.0, fp.XTK, 0.05);
		assertEquals(KSEA.bearingToMag(ALDER), GeoPoint.normalizeDirectionInt(fp.DTK), 1);
		assertEquals(View.VISIBLE, app.findViewById(R.id.statusline).getVisibility());
		assertEquals("\u21901.0", status(R.id.xtk));
		assertEquals(String.format("%03d", GeoPoint.normalizeDirectionInt(fp.DTK)), status(R.id.dtk));
		float dist = here.distanceToNM(ALDER);
		assertEquals(Math.round(dist * 10) / 10.0 + "", status(R.id.dis));
		assertEquals(Timer.getFormattedTime(dist / 120, true), status(R.id.ete));
		assertEquals(Math.round(dist * 10) / 10.0 + "", text(row("ALDER"), R.id.fixdistance));
		// Half a mile past ALDER the next leg takes over.
		fly(new GeoPoint(ALDER.radial(brg, 0.5)), Math.round(brg), 120);
		waitFor(() -> fix("OLM").segment == R.drawable.segmentend);
		assertEquals(R.drawable.segmentstart, fix("ALDER").segment);
		assertEquals(R.drawable.segmentnone, fix("KSEA").segment);
	}

	@Test
	public void directToAFixAfterAStandardRateTurn() throws Exception {
		setPlan("KSEA OLM KOLM", "KSEA OLM KOLM");
		waitFor(() -> row("KOLM") != null);
		// Heading 020 at 120 kt, KOLM lies behind to the south-west: a left turn of about 155
		// degrees at 3 degrees a second (radius 0.64 NM) comes first.
		fly(KSEA, 20, 120);
		menu("KOLM", "Go Direct To KOLM");
		waitFor(() -> names().equals("KSEA OLM DIRECT KOLM") && row("KOLM") != null);
		FlightPlan.Fix direct = fix("DIRECT");
		GeoPoint start = new GeoPoint(direct.lat, direct.lon);
		assertEquals(2 * 0.637 * Math.sin(Math.toRadians(155 / 2.0)), KSEA.distanceToNM(start), 0.1);
		assertTrue(start.lon < KSEA.lon);
		assertEquals(R.drawable.segmentsolo, fix("KOLM").segment);
		assertEquals(start.bearingToMag(KOLM), GeoPoint.normalizeDirectionInt(fp.DTK), 2);
		assertEquals(View.GONE, row("DIRECT").getVisibility());
	}

	@Test
	public void routeAcrossUnselectedTerritoriesAsksForCharts() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WA", true).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		setPlan("KSEA KOLM", "KSEA KOLM");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(nm).getNotification(BaseActivity.NID_C_FLTPLN_CHARTS));
		// Portland is in Oregon, whose charts are not selected.
		setPlan("KSEA KPDX", "KSEA KPDX");
		waitFor(() -> shadowOf(nm).getNotification(BaseActivity.NID_C_FLTPLN_CHARTS) != null);
		assertEquals("Missing charts for planned flight", shadowOf(nm).getNotification(BaseActivity.NID_C_FLTPLN_CHARTS).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		for (StateBoundary b : StateBoundaries.boundaries) assertEquals(b.abbrev, b.abbrev.equals("WA") || b.abbrev.equals("OR"), b.fpRequired);
	}

	@Test
	public void searchAndRescuePattern() throws Exception {
		setPlan("KSEA OLM", "KSEA OLM");
		waitFor(() -> row("OLM") != null);
		EldaTiaActivity.showsar = true;
		menu("OLM", "Search/Rescue");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.sarpattern)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) d.findViewById(R.id.sardtk)).setText("90");
		((EditText) d.findViewById(R.id.sarlen)).setText("2");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> FlightPlan.fixes.size() == 10);
		assertEquals("KSEA OLM SAR (SECTOR) SAR-01 SAR-02 SAR-03 SAR-04 SAR-05 SAR-06 SAR-07", names());
		// Sector search: 2 NM out on 090 magnetic first, and back to the start at the end.
		GeoPoint olm = new GeoPoint(46.9718, -122.9017);
		FlightPlan.Fix first = FlightPlan.fixes.get(3), last = FlightPlan.fixes.get(9);
		assertEquals(2, olm.distanceToNM(new GeoPoint(first.lat, first.lon)), 0.01);
		assertEquals(90, olm.bearingToMag(new GeoPoint(first.lat, first.lon)), 1);
		assertEquals(olm.lat, last.lat, 1e-4);
	}

	/** The plan file the data server stand-in keeps for the login cookie login=test1. */
	static File serverPlans() {
		return new File("target/standin-data/ufps/login_test1.txt");
	}

	/** The user logs in (the data server stand-in knows the cookie login=test1). */
	void logIn() throws Exception {
		Files.write(new File("target/standin-data/cookies").toPath(), "login=test1".getBytes());
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), "login=test1");
	}

	/** The plans kept in the user database, deleted or not. */
	int savedPlans() {
		SQLiteDatabase db = Database.openUserDatabase(app.paths.cdbloc.getPath());
		Cursor c = db.rawQuery("SELECT name FROM flightplans", null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void saveLoadAndDeleteAPlanAndMergeTheServersAfterLogin() throws Exception {
		setPlan("KSEA OLM KOLM", "KSEA OLM KOLM");
		clickMenuItem("Save Flight Plan");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) d.findViewById(android.R.id.edit);
		assertEquals("KSEA to KOLM (OLM)", name.getText().toString());
		// Saved without a name, it goes by its route.
		name.setText("");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		setPlan("", "");
		clickMenuItem("Delete Saved Flight Plan");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		assertEquals("Do you want to delete flight plan KSEA;OLM;KOLM?", shadowOf(dialog("Confirm Flight Plan Delete")).getMessage().toString());
		clickMenuItem("Load Flight Plan");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		waitFor(() -> names().equals("KSEA OLM KOLM"));
		assertEquals("Loading flight plan KSEA;OLM;KOLM", ShadowToast.getTextOfLatestToast());
		// The save's own merge (5 s on) finds no login and leaves the server alone; one merge at a
		// time keeps this test's order.
		Thread.sleep(5000);
		// Logging in merges the plans with the server's: one kept there from another device.
		serverPlans().getParentFile().mkdirs();
		Files.write(serverPlans().toPath(), "2024-05-01 10:00:00\t0\tTo Portland\tKSEA;BTG;KPDX\n".getBytes(StandardCharsets.UTF_8));
		logIn();
		waitFor(() -> {
			try {
				String kept = new String(Files.readAllBytes(serverPlans().toPath()));
				return kept.contains("\tKSEA;OLM;KOLM\tKSEA;OLM;KOLM") && kept.contains("\tTo Portland\t");
			} catch (Exception e) {
				return false;
			}
		});
		waitFor(() -> savedPlans() == 2);
		// the list as the merge left it
		waitFor(() -> {
			clickMenuItem("Load Flight Plan");
			return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() == 2;
		});
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("KSEA;OLM;KOLM", list.getAdapter().getItem(0).toString());
		assertEquals("To Portland", list.getAdapter().getItem(1).toString());
		shadowOf(list).performItemClick(1);
		waitFor(() -> names().equals("KSEA BTG KPDX"));
		assertEquals("Loading flight plan To Portland", ShadowToast.getTextOfLatestToast());
		// Deleting marks it deleted, here and (after the merge) on the server.
		clickMenuItem("Delete Saved Flight Plan");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		dialog("Confirm Flight Plan Delete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> {
			try {
				return new String(Files.readAllBytes(serverPlans().toPath())).contains("\t1\tTo Portland");
			} catch (Exception e) {
				return false;
			}
		});
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), null);
	}

	@Test
	public void planAirportsGoToQuickWeather() throws Exception {
		// aviationweather.gov's stand-in has a METAR of KSEA, none of KOLM
		String metar = String.format(java.util.Locale.US, "KSEA %1$td%1$tH%1$tMZ 18010KT 10SM FEW050 12/08 A3001", java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")));
		Files.write(new File("target/standin-data/metars.csv").toPath(), ("raw_text,station_id,observation_time,latitude,longitude\n"
				+ metar + ",KSEA," + java.time.Instant.now() + ",47.45,-122.31\n").getBytes());
		// the device's network is up
		NetworkState.updateStatus(app);
		waitFor(NetworkState::active);
		setPlan("KSEA OLM", "KSEA OLM");
		clickMenuItem("Add Plan Airports to QuickWeather");
		AlertDialog d = dialog("Add Airports To QuickWeather");
		// Airports within 10 NM of the route: KSEA on it, KOLM beside OLM, not KPDX.
		((EditText) d.findViewById(R.id.corridor_width)).setText("10");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof QuickWeatherFragment);
		ListView list = (ListView) app.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
		waitFor(() -> list.getAdapter().getItem(1).equals(metar));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("KOLM", list.getAdapter().getItem(0));
	}

	@Test
	public void flightTimerRecordsTheFlightAcrossARestart() throws Exception {
		setPlan("KSEA OLM KOLM", "KSEA OLM KOLM");
		fly(KSEA, 180, 0);
		clickMenuItem("Start/Stop Flight Timer");
		waitFor(() -> "Flight timer and track reset, logging started".equals(ShadowToast.getTextOfLatestToast()));
		// The app is closed and started again: the running timer and its departure are kept.
		controller.pause().stop().destroy();
		waitFor(() -> "KSEA".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("flighttimer_departure", null)));
		start();
		fly(KOLM, 180, 0);
		clickMenuItem("Start/Stop Flight Timer");
		SQLiteDatabase db = Database.openUserDatabase(app.paths.cdbloc.getPath());
		Cursor c = db.rawQuery("SELECT dep, arr, route, deplat FROM flights", null);
		assertTrue(c.moveToFirst());
		assertEquals("KSEA KOLM OLM", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		assertEquals(KSEA.lat, c.getDouble(3), 1e-4);
		c.close();
		db.close();
	}
}
