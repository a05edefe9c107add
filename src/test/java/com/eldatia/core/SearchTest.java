/*
 * Drives the search box of an activity from AirportDataTest.launch: type sets the query and waits
 * until the suggestions cursor holds a given count, returning each row's second line, and pick
 * runs the list's item click and delivers what it posted. plan reads the names in FlightPlan.fixes
 * under that list's lock. The tests check suggestion order, opening an airport, centring the map
 * on a fix or coordinates, inserting into an open plan row, and finding a user waypoint. box must
 * be set by each test, after its database is in place, before type or pick is used.
 */
package com.eldatia.core;

import static com.eldatia.core.AirportDataTest.waitFor;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The search box: suggestions as one types, a picked one opening its airport or going into the plan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirportDataTest.SystemSearch.class)
// the search box asks for suggestions only while its window shows, which needs the native graphics
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	ActivityController<? extends EldaTiaActivity> controller;
	EldaTiaActivity app;
	SearchView box;

	@Before
	public void start() throws Exception {
		controller = AirportDataTest.launch();
		app = controller.get();
	}

	@After
	public void stop() {
		AirportDataTest.close(controller);
	}

	/** Types text in the search box; the second line of each suggestion once count are shown. */
	List<String> type(String text, int count) throws InterruptedException {
		// false means the query is only suggested on, not submitted.
		box.setQuery(text, false);
		CursorAdapter list = box.getSuggestionsAdapter();
		// Suggestions arrive asynchronously, so this waits until the cursor holds exactly count
		// rows.
		waitFor(() -> list.getCursor() != null && list.getCount() == count);
		List<String> rows = new ArrayList<>();
		Cursor c = list.getCursor();
		for (int i = 0; i < count && c.moveToPosition(i); i++)
			rows.add(c.getString(c.getColumnIndex("suggest_text_2")));
		return rows;
	}

	/** Taps the suggestion at position in the list. */
	void pick(int position) {
		// SearchView keeps its text field private, so it is looked up by the platform's id name.
		AutoCompleteTextView field = box.findViewById(app.getResources().getIdentifier("android:id/search_src_text", null, null));
		// The item click listener is called directly with the position as id; no views are needed
		// for it.
		field.getOnItemClickListener().onItemClick(null, null, position, position);
		AirportDataTest.deliver(controller);
	}

	static String plan() {
		// Synchronised on fixes so the names are read as one consistent list.
		synchronized (FlightPlan.fixes) {
			List<String> names = new ArrayList<>();
			for (FlightPlan.Fix f : FlightPlan.fixes) names.add(f.name);
			return String.join(" ", names);
		}
	}

	@Test
	public void typeAndPickSuggestion() throws Exception {
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		box = AirportDataTest.searchBox(app);
		// fixes, then airports (user waypoints would come first); one letter gives none
		assertEquals("[SEA - SEATTLE, SEATL, KSEA - SEATTLE-TACOMA INTL, KBFI - BOEING FIELD/KING COUNTY INTL]", type("sea", 4).toString());
		assertEquals("[]", type("s", 0).toString());
		// coordinates when nothing matches
		assertEquals("[47\u00b037.23'N, 122\u00b020.96'W - Coordinates]", type("47.6205, -122.3493", 1).toString());
		type("sea", 4);
		// Row 3 is KBFI, the last suggestion; picking an airport opens its detail page.
		pick(3);
		waitFor(() -> app.findViewById(R.id.detail_name) != null
			&& AirportDataTest.text(app, R.id.detail_name).equals("KBFI - Boeing Field/king County Intl"));
		// a fix and coordinates, resolved as the plan resolves them (its databases opened as at a
		// start with the database): the map centred on each
		assertTrue(FlightPlan.init(app.paths));
		ImageViewer iv = app.findViewById(R.id.imageviewer);
		type("sea", 4);
		pick(0);
		// A fix opens no fragment: the map centres on it and stops following.
		assertNull(app.currentFragment);
		assertFalse(iv.getFollow());
		assertEquals(47.4354, iv.getCenterLocation().lat, 1e-4);
		type("47.6205, -122.3493", 1);
		pick(0);
		assertEquals(-122.3493, iv.getCenterLocation().lon, 1e-4);
	}

	@Test
	public void pickSuggestionIntoTheOpenInserter() throws Exception {
		// A login and a full database download, so the plan's names resolve against real
		// databases.
		DatabaseDownloadTest.login(app);
		DatabaseDownloadTest.download(controller, "2099-12-31");
		// the plans set at the starts (this one's, earlier tests' of this sandbox) waited for the
		// databases; they are set once these open
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Set Flight Plan Thread")
			&& t.getClass().getClassLoader() == FlightPlan.class.getClassLoader()));
		// the plan panel, and a plan typed into its last row
		app.findViewById(R.id.tab_flightplan).performClick();
		ViewGroup rows = app.findViewById(R.id.fltplan);
		rows.getChildAt(0).findViewById(R.id.insert).performClick();
		EditText edit = rows.getChildAt(0).findViewById(R.id.insert_waypoints);
		edit.setText("KSEA S50");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> plan().equals("KSEA S50") && rows.getChildCount() == 3);
		// the inserter in front of S50 is open while a search picks KBFI
		rows.getChildAt(1).findViewById(R.id.insert).performClick();
		box = AirportDataTest.searchBox(app);
		type("sea", 4);
		pick(3);
		// The picked airport goes in before S50, where the open inserter sits.
		waitFor(() -> plan().equals("KSEA KBFI S50"));
	}

	@Test
	public void addUserWaypointAndFindIt() throws Exception {
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		// Nothing in the app writes them: they are in the user's own custom.db in the shared folder
		SQLiteDatabase user = SQLiteDatabase.openDatabase(app.paths.cdbloc.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		user.execSQL("INSERT INTO userwaypoints (name, lat, lon) VALUES (?, ?, ?)", new Object[]{"MYFARM", 47.7, -122.1});
		user.close();
		box = AirportDataTest.searchBox(app);
		// farm is found inside MYFARM, so user waypoints match anywhere in the name.
		assertEquals("[MYFARM]", type("farm", 1).toString());
		// the search's own start of the paths loads the waypoints again, on its own thread
		waitFor(() -> UserWayPoints.exists("MYFARM"));
		pick(0);
		// Picking the waypoint centres the map on the latitude written into custom.db.
		assertEquals(47.7, ((ImageViewer) app.findViewById(R.id.imageviewer)).getCenterLocation().lat, 1e-6);
	}
}
