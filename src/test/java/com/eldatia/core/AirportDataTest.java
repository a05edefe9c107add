package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Airport lookups (with the database and without it) and the database's expiry. */
@RunWith(RobolectricTestRunner.class)
public class AirportDataTest {
	/** The activity part of the app, its fragments in the content view. */
	public static class Host extends BaseActivity {
		@Override
		protected int getFragmentViewID() { return android.R.id.content; }
	}

	static final File DATA = new File("target/standin-data");
	Host app;

	/** Builds an airports database at file from airports.sql, with from replaced by to. */
	static void buildDatabase(File file, String from, String to) throws Exception {
		String sql;
		try (InputStream in = AirportDataTest.class.getResourceAsStream("/airports.sql")) {
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").replace(from, to);
		}
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String s : sql.split(";\\s*\\n"))
			if (!s.isBlank()) db.execSQL(s);
		db.close();
	}

	/** Runs the main looper until cond holds (background work posts back to it). */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(cond.getAsBoolean());
	}

	/**
	 * Robolectric keeps the app's statics from test to test while each test has new folders: drop
	 * the search provider's paths and handles and the file cache, as a new process starts without them.
	 */
	static void newProcess() throws Exception {
		Field paths = AviationSearchProvider.class.getDeclaredField("paths");
		paths.setAccessible(true);
		paths.set(null, null);
		AviationSearchProvider.closeDatabases();
		BaseActivity.fileCache = null;
	}

	@Before
	public void start() throws Exception {
		newProcess();
		app = Robolectric.buildActivity(Host.class).setup().get();
		assertTrue(app.paths.waitUntilPathsInitialized());
	}

	@Test
	public void lookUpAirportInDatabase() throws Exception {
		buildDatabase(app.paths.dbloc, "", "");
		BaseActivity.AirportBasics basics = app.getAirportBasics("sea");
		assertEquals("KSEA", basics.icao);
		assertEquals("SEATTLE, WA", basics.location.toUpperCase());
		assertEquals(433, basics.alt, 0.1);
		assertEquals(11901, basics.priority);
		// With a database, it is the only source: no page is asked for an unknown ident
		assertNull(app.getAirportBasics("KPDX"));
	}

	@Test
	public void lookUpAirportWithoutDatabase() throws Exception {
		app.paths.dbloc.delete();
		new File(DATA, "airnav").mkdirs();
		Files.write(new File(DATA, "airnav/KPDX.html").toPath(), String.join("\n",
			"<b>KPDX</b> <font size=-1>Airport</font>",
			"<font size=+1><b>Portland International Airport</b><br>Portland, Oregon, USA</font>",
			"<TR><TD>Lat/Long:&nbsp;</TD><TD valign=top>45-35-19N 122-35-50W<BR>45.5887 / -122.5975<BR>(estimated)</TD></TR>",
			"<TR><TD>Elevation:&nbsp;</TD><TD valign=top>30.8 ft.</TD></TR>",
			"<TR><TD>Dimensions:</TD><TD colspan=3 valign=top>11000 x 150 ft.</TD></TR>",
			"<TR><TD>Dimensions:</TD><TD colspan=3 valign=top>6000 x 150 ft.</TD></TR>", "").getBytes());
		assertFalse(app.isDatabaseUsable());
		// the system's word that a network is up
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(NetworkState::active);
		BaseActivity.AirportBasics basics = app.getAirportBasics("KPDX");
		assertEquals("Portland International Airport", basics.facility);
		assertEquals("Portland, Oregon, USA", basics.location);
		assertEquals(45.5887, basics.lat, 1e-6);
		assertEquals(-122.5975, basics.lon, 1e-6);
		assertEquals(30.8, basics.alt, 1e-6);
		assertEquals(11000, basics.priority);
		assertNull(app.getAirportBasics("KXYZ"));
	}

	@Test
	public void databaseExpiryAndSchema() throws Exception {
		app.paths.dbloc.delete();
		assertTrue(app.db.expired());
		assertFalse(app.isDatabaseValid());
		buildDatabase(app.paths.dbloc, "", "");
		assertFalse(app.db.expired());
		assertTrue(app.isDatabaseValid());
		assertTrue(app.db.isSchemaAtLeast(1, 3));
		assertTrue(app.db.isSchemaAtLeast(0, 9));
		assertFalse(app.db.isSchemaAtLeast(1, 4));
		assertFalse(app.db.isSchemaAtLeast(2, 0));
		// Expired from the first moment of the stored day on
		app.db.closeDatabases();
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		buildDatabase(app.paths.dbloc, "2099-12-31", today);
		assertTrue(app.db.expired());
		assertTrue(app.isDatabaseUsable());
	}
}
