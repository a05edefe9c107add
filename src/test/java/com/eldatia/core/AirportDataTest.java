package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AirportDataTest {
	/** The activity part of the app under test; the fragments go in its content view. */
	public static class Host extends BaseActivity {
		@Override
		protected int getFragmentViewID() { return android.R.id.content; }
	}

	Host app;

	/** Builds an airports database at file from the schema and records of airports.sql. */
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

	@Before
	public void start() {
		app = Robolectric.buildActivity(Host.class).setup().get();
		assertTrue(app.paths.waitUntilPathsInitialized());
	}

	@Test
	public void lookUpAirportInDatabase() throws Exception {
		buildDatabase(app.paths.dbloc, "", "");
		BaseActivity.AirportBasics basics = app.getAirportBasics("sea");
		assertEquals("KSEA", basics.icao);
		assertEquals("SEATTLE, WA", basics.location);
		assertEquals(433, basics.alt, 0.1);
	}
}
