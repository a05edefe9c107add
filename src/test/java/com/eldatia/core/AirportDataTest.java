/*
 * Airport lookup and database tests, plus helpers that the other app tests reuse. launch() starts
 * the launcher activity with its static state reset, and supply() writes files that the app's
 * network fetches are answered from. networkUp() announces the network, and lookUp() types into
 * the search box and forwards the resulting intents. close() ends the activity and deletes what
 * was supplied. A test supplies its files before networkUp(), because the sources are checked once
 * the network comes up.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.SearchView;
import android.widget.TextView;

import com.eldatia.core.weather.Weather;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Airport lookups by ICAO from the search box: the database, else the stations CSV, else AirNav. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirportDataTest.SystemSearch.class)
public class AirportDataTest {
	/** The system's search service, which Robolectric lacks: the activity's searchable meta-data from the manifest. */
	@Implements(SearchManager.class)
	public static class SystemSearch {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
			Context c = RuntimeEnvironment.getApplication();
			// GET_META_DATA makes the returned info carry the searchable meta-data that
			// getActivityMetaData reads.
			ActivityInfo info = c.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
			return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData", ClassParameter.from(Context.class, c),
				ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0));
		}
	}

	/**
	 * Root under which supplied files are written, relative to the working directory.
	 */
	static final File DATA = new File("target/standin-data");
	/** The files a test supplied, taken away after it. */
	static final List<File> supplied = new ArrayList<>();
	ActivityController<? extends EldaTiaActivity> controller;
	EldaTiaActivity app;

	/**
	 * name may hold subdirectories such as "airnav/KPDX.html". An existing file is overwritten,
	 * and each file is recorded for deletion in close().
	 */
	static void supply(String name, String text) throws Exception {
		File f = new File(DATA, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		supplied.add(f);
	}

	/**
	 * Starts the app from its launcher as a new process would: Robolectric keeps the statics of
	 * earlier tests, so those the start and the lookups rest on are set back first.
	 */
	static ActivityController<? extends EldaTiaActivity> launch() throws Exception {
		// Nulling the paths and closing databases makes the search provider open them anew for
		// this activity's files.
		ReflectionHelpers.setStaticField(AviationSearchProvider.class, "paths", null);
		AviationSearchProvider.closeDatabases();
		FlightPlan.init(null);
		BaseActivity.fileCache = null;
		// Starting offline means the app sees a change when a test calls networkUp().
		NetworkState.setIsInternet(false);
		// The weather service's availability flags go back to their initial values, as in a fresh
		// process.
		ReflectionHelpers.setStaticField(Weather.class, "bcawsAvailable", false);
		ReflectionHelpers.setStaticField(Weather.class, "bcawsLastCheck", 0L);
		Context c = RuntimeEnvironment.getApplication();
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		ActivityController<? extends EldaTiaActivity> controller = Robolectric.buildActivity(
			Class.forName(launch.getComponent().getClassName()).asSubclass(EldaTiaActivity.class), launch).setup();
		// Path setup finishes in the background; nothing below may touch app.paths before it is
		// done.
		assertTrue(controller.get().paths.waitUntilPathsInitialized());
		// the start's load of cached weather, which suspends fetching while it runs
		NetTest.await(WeatherJobsTest::cacheLoaded);
		// Runs what the cache load posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static void close(ActivityController<? extends EldaTiaActivity> controller) {
		// The lifecycle is ended in order before the supplied files are deleted, so no fetch still
		// running reads a half-removed set.
		controller.pause().stop().destroy();
		for (File f : supplied) f.delete();
		supplied.clear();
	}

	@Before
	public void start() throws Exception {
		// Every test gets a freshly launched activity.
		controller = launch();
		app = controller.get();
	}

	@After
	public void stop() {
		close(controller);
	}

	/** Builds an airports database at file from airports.sql, with from replaced by to. */
	public static void buildDatabase(File file, String from, String to) throws Exception {
		String sql;
		try (InputStream in = AirportDataTest.class.getResourceAsStream("/airports.sql")) {
			// Comment lines are blanked before from is replaced by to, so a match inside a comment
			// never changes anything.
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").replace(from, to);
		}
		// Deleted first, so the tables are created in an empty file rather than added to an old
		// one.
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// A statement ends with a semicolon at the end of its line; blank pieces, such as what
		// follows the last semicolon, are skipped.
		for (String s : sql.split(";\\s*\\n"))
			if (!s.isBlank()) db.execSQL(s);
		db.close();
	}

	/** Runs the main looper until cond holds (background work posts back to it), for some 30 s at most. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Each round advances the looper clock by 100 ms, running any tasks due by then, and
		// sleeps 50 ms of real time so background threads can progress. 600 rounds give about 30
		// s.
		for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// Fails the test when the condition still does not hold after the last round.
		assertTrue(cond.getAsBoolean());
	}

	/** The system's word that a network is up; the app then asks its data server. */
	static void networkUp(BaseActivity app, boolean internet) throws InterruptedException {
		// Waits until the app both sees an active network and has reached the expected conclusion
		// about the internet. false means the data server did not answer.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> NetworkState.active() && NetworkState.internet() == internet);
	}

	/** The action bar's search box, opened as a tap on its icon opens it. */
	static SearchView searchBox(BaseActivity app) {
		// Needs the options menu to have been created. expandActionView() returns false when the
		// item cannot expand, and then the search goes on.
		Menu menu = app.optionsMenu;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Search") && menu.getItem(i).expandActionView())
				return (SearchView) menu.getItem(i).getActionView();
		throw new AssertionError("no search box");
	}

	/** Hands the activity the intents it started for itself, as the system does for its singleTop activity. */
	static void deliver(ActivityController<? extends EldaTiaActivity> controller) {
		// Drains every intent the activity started. Only those aimed at its own component are
		// handed back through newIntent; the rest are dropped.
		for (Intent i; (i = shadowOf(controller.get()).getNextStartedActivity()) != null; )
			if (controller.get().getComponentName().equals(i.getComponent())) controller.newIntent(i);
	}

	/**
	 * Throws ClassCastException if the view with id is not a TextView.
	 */
	static String text(BaseActivity app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/** Types ident in the search box and submits it; the airport detail's name line once it is filled. */
	static String lookUp(ActivityController<? extends EldaTiaActivity> controller, String ident) throws InterruptedException {
		EldaTiaActivity app = controller.get();
		// true submits the query at once; the search result arrives as an intent that deliver()
		// passes back.
		searchBox(app).setQuery(ident, true);
		deliver(controller);
		// Typed "kpdx" is shown as "KPDX - ...", hence the uppercase match. The wait also needs a
		// non-empty city line, so a half-filled detail view does not count.
		waitFor(() -> app.findViewById(R.id.detail_citystate) != null && text(app, R.id.detail_name).startsWith(ident.toUpperCase())
			&& !text(app, R.id.detail_citystate).isEmpty());
		return text(app, R.id.detail_name);
	}

	@Test
	public void lookUpAirportByIcao() throws Exception {
		// No database yet, and the data server does not answer, so the stations service is not
		// checked: the AirNav page answers
		supply("airnav/KPDX.html", String.join("\n",
			"<b>KPDX</b> <font size=-1>Airport</font>",
			"<font size=+1><b>Portland International Airport</b><br>Portland, Oregon, USA</font>",
			"<TR><TD>Lat/Long:&nbsp;</TD><TD valign=top>45-35-19N 122-35-50W<BR>45.5887 / -122.5975<BR>(estimated)</TD></TR>",
			"<TR><TD>Elevation:&nbsp;</TD><TD valign=top>30.8 ft.</TD></TR>",
			"<TR><TD>Dimensions:</TD><TD colspan=3 valign=top>11000 x 150 ft.</TD></TR>", "</TABLE>"));
		// Offline here means active but without internet.
		networkUp(app, false);
		assertEquals("KPDX - Portland International Airport", lookUp(controller, "kpdx"));
		assertEquals("Portland, Oregon, USA", text(app, R.id.detail_citystate));
		// 30.8 ft rounds to 31. 0.5887° × 60 is 35.32', and 0.5975° × 60 is 35.85'.
		assertEquals("Elevation 31 ft\n45\u00b035.32'N, 122\u00b035.85'W", text(app, R.id.detail_info));

		// Online (logged in, so the weather feeds answer): the stations service answers its
		// check, and its CSV has the station
		DatabaseDownloadTest.login(app);
		// The version file and the CSV are supplied before going online, since the service is
		// checked when the network comes up.
		supply("eldatia.ver", "2832\n");
		supply("stations.csv", "id,wmo,lat,lon,elev_m,site,state,country,site_type\n"
			+ "KPAE,72204,47.9063,-122.2816,184.0,EVERETT/PAINE FLD,WA,US,METAR TAF\n");
		networkUp(app, true);
		// "EVERETT/PAINE FLD" becomes "Everett/paine Fld": each space-separated word keeps only
		// its first letter capital, and the slash does not start a new word.
		assertEquals("KPAE - Everett/paine Fld", lookUp(controller, "KPAE"));
		assertEquals("WA, US", text(app, R.id.detail_citystate));
		// 184.0 m × 3.28084 is 603.7 ft, shown as 604.
		assertTrue(text(app, R.id.detail_info).startsWith("Elevation 604 ft\n"));

		// With the database, it alone answers
		buildDatabase(app.paths.dbloc, "", "");
		assertEquals("KSEA - Seattle-tacoma Intl", lookUp(controller, "KSEA"));
		assertEquals("Seattle, WA", text(app, R.id.detail_citystate));
		// KPAE was answered from the CSV before; with a database present it is not found, so the
		// CSV is no longer consulted.
		lookUp(controller, "KPAE");
		assertEquals("Airport not found", text(app, R.id.detail_citystate));
	}

	@Test
	public void databaseExpiryAndSchema() throws Exception {
		// With no database file, the app reports it both expired and invalid.
		assertTrue(app.db.expired());
		assertFalse(app.isDatabaseValid());
		buildDatabase(app.paths.dbloc, "", "");
		assertFalse(app.db.expired());
		assertTrue(app.isDatabaseValid());
		// The built schema is 1.3. 0.9 and 1.3 count as reached and 1.4 and 2.0 do not, so the
		// major number is compared before the minor.
		assertTrue(app.db.isSchemaAtLeast(1, 3));
		assertTrue(app.db.isSchemaAtLeast(0, 9));
		assertFalse(app.db.isSchemaAtLeast(1, 4));
		assertFalse(app.db.isSchemaAtLeast(2, 0));
		// Expired from the first moment of the stored day on
		app.db.closeDatabases();
		// Today in the default time zone, in the form the SQL resource stores its expiry day.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		buildDatabase(app.paths.dbloc, "2099-12-31", today);
		assertTrue(app.db.expired());
		// An expired database stays usable.
		assertTrue(app.isDatabaseUsable());
	}
}
