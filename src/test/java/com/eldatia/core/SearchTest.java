package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.net.Uri;

import com.eldatia.web.WebEldaTiaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The search box's suggestions from the provider, user waypoints among them. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	AirportDataTest.Host app;
	ContentResolver resolver;

	@Before
	public void start() throws Exception {
		AirportDataTest.newProcess();
		Robolectric.setupContentProvider(com.eldatia.web.AviationSearchProvider.class, com.eldatia.web.AviationSearchProvider.AUTHORITY);
		app = Robolectric.buildActivity(AirportDataTest.Host.class).setup().get();
		assertTrue(app.paths.waitUntilPathsInitialized());
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		resolver = app.getContentResolver();
	}

	/** The rows the search box shows for text: suggest_text_1, then action and data of each. */
	List<String> suggest(String text) {
		List<String> rows = new ArrayList<>();
		Uri uri = Uri.parse("content://" + com.eldatia.web.AviationSearchProvider.AUTHORITY + "/search_suggest_query/" + Uri.encode(text) + "?limit=50");
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			while (c.moveToNext())
				rows.add(c.getString(c.getColumnIndex("suggest_text_1")) + "|" + c.getString(c.getColumnIndex("suggest_intent_action"))
					+ "|" + c.getString(c.getColumnIndex("suggest_intent_data")));
		}
		return rows;
	}

	@Test
	public void typeAndPickSuggestion() {
		List<String> rows = suggest("sea");
		assertTrue(rows.contains("KSEA|1|KSEA"));
		assertTrue(rows.contains("KBFI|1|KBFI"));
		assertTrue(rows.contains("SEA|1|SEA"));
		assertTrue(suggest("s").isEmpty());
		// coordinates when nothing matches, in a form the flight plan reads back
		rows = suggest("47.6205, -122.3493");
		assertEquals("[47\u00b037.23'N, 122\u00b020.96'W|1|47\u00b037.23'N, 122\u00b020.96'W]", rows.toString());
		FlightPlan.Fix fix = FlightPlan.coordinatesFix(rows.get(0).split("\\|")[2]);
		assertEquals(47.6205, fix.lat, 1e-4);
		assertEquals(-122.3493, fix.lon, 1e-4);
	}

	@Test
	public void addUserWaypointAndFindIt() throws Exception {
		SQLiteDatabase user = Database.openUserDatabase(app.paths.cdbloc.getPath());
		user.execSQL("INSERT INTO userwaypoints (name, lat, lon) VALUES (?, ?, ?)", new Object[]{"MYFARM", 47.7, -122.1});
		user.close();
		UserWayPoints.init(app.paths);
		assertTrue(UserWayPoints.exists("myfarm"));
		assertEquals("[MYFARM|1|MYFARM]", suggest("farm").toString());
	}

	@Test
	public void pickSuggestionOpensTheAirport() throws Exception {
		ActivityController<WebEldaTiaActivity> controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		WebEldaTiaActivity web = controller.get();
		assertTrue(web.paths.waitUntilPathsInitialized());
		AirportDataTest.buildDatabase(web.paths.dbloc, "", "");
		String[] pick = suggest("sea").get(3).split("\\|");
		assertEquals("KBFI", pick[0]);
		// the search box starts the suggestion's intent at the searchable activity
		web.startActivity(new Intent(pick[1], Uri.parse(pick[2])).setComponent(web.getComponentName()));
		controller.newIntent(shadowOf(web).getNextStartedActivity());
		AirportDataTest.waitFor(() -> web.findViewById(R.id.detail_name) != null
			&& AirportDetailTest.text(web, R.id.detail_name).toUpperCase().startsWith("KBFI - BOEING FIELD"));
	}
}
