/*
 * Runs the web activity over a test airports database and feeds it GPS fixes through the shadow
 * LocationManager. It then reads the text fields of the runway finder and the runway scout. After
 * every fix the main looper is idled before any field is read. The times and rates follow from
 * distance, ground speed and height above the 347 ft threshold.
 */
package com.eldatia.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldatia.web.WebEldaTiaActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The runway finder and the runway scout, on approach to KSEA 16L (threshold 347 ft). */
@RunWith(RobolectricTestRunner.class)
public class FinderTest {
	private ActivityController<WebEldaTiaActivity> controller;
	private EldaTiaActivity app;

	@Before
	public void start() throws Exception {
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		app = controller.get();
		assertTrue(app.paths.waitUntilPathsInitialized());
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	private void fix(double lat, double lon, double altFt, float speed, float bearing) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Altitude is given in feet and stored in metres. Speed stays in m/s, the unit Location
		// takes.
		l.setAltitude(altFt * 0.3048);
		l.setSpeed(speed);
		l.setBearing(bearing);
		// Stamped with the current elapsed time, so the fix is as fresh as the clock allows.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) app.currentFragment.getView().findViewById(id)).getText().toString();
	}

	/** Picks the item of the main screen's menu as a user does. */
	private void clickMenuItem(String title) {
		// Every item whose title matches is selected. The loop does not stop at the first match.
		for (int i = 0; i < app.optionsMenu.size(); i++)
			if (title.equals(app.optionsMenu.getItem(i).getTitle().toString()))
				app.onOptionsItemSelected(app.optionsMenu.getItem(i));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void finderOnApproach() throws Exception {
		// 5 nm north of the threshold at 1700 ft, southbound at 60 m/s
		fix(47.4638 + 5 / 60.0, -122.3079, 1700, 60, 180);
		// the airport found by search, its runway tapped: the end ahead
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "KSEA"));
		AirportDataTest.waitFor(() -> app.findViewById(R.id.detail_runways) != null
			&& ((ViewGroup) app.findViewById(R.id.detail_runways)).getChildCount() > 0);
		((ViewGroup) app.findViewById(R.id.detail_runways)).getChildAt(0).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The same fix is sent again once the finder shows, so its fields are filled from a fix it
		// received itself.
		fix(47.4638 + 5 / 60.0, -122.3079, 1700, 60, 180);
		assertEquals("16L", text(R.id.finder_runway));
		assertEquals("5.0 nm", text(R.id.finder_distance));
		assertEquals("165°", text(R.id.finder_bearing));
		// 60 m/s is 116.6 kt, shown as 116.
		assertEquals("116 kt", text(R.id.finder_groundspeed));
		// 5 nm at 116 kt take 0.0431 h, which is 155.2 s, shown as 00:02:35.
		assertEquals("00:02:35", text(R.id.finder_time));
		// 1700 ft less the 347 ft threshold.
		assertEquals("1353 ft", text(R.id.finder_altitude));
		// 1353 ft over the 2.59 min to go
		assertEquals("523 fpm ", text(R.id.finder_descentrate));
		// under a minute out: 453 ft over 46.6 s (1.5 nm at 116 kt)
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		fix(47.4638 + 1.5 / 60.0, -122.3079, 800, 60, 180);
		// The shown values are cut off, not rounded: 46.6 s reads 00:00:46, and 453 / (46.6 / 60)
		// = 583.3 fpm reads 583.
		assertEquals("00:00:46", text(R.id.finder_time));
		assertEquals("583 fpm ", text(R.id.finder_descentrate));
		// the warning shows until it is hidden
		View warning = app.currentFragment.getView().findViewById(R.id.warningcontainer);
		assertEquals(View.VISIBLE, warning.getVisibility());
		app.currentFragment.getView().findViewById(R.id.hidewarning).performClick();
		assertEquals(View.GONE, warning.getVisibility());
	}

	@Test
	public void runwayScoutListsNearestRunwaysAndOpensFinder() {
		fix(47.47, -122.30, 1000, 50, 180);
		clickMenuItem("Runway Scout");
		// The scout's list is the first child of the fragment's view. Rows 1 and 2 hold the two
		// runway ends.
		ViewGroup list = (ViewGroup) ((ViewGroup) app.currentFragment.getView()).getChildAt(0);
		assertEquals(3, list.getChildCount());
		// From 47.47, -122.30, the 16L threshold is 0.0062 degree south (0.37 nm) and 0.0079
		// degree west (0.32 nm at this latitude). That is about 0.49 nm, shown as 0.5nm.
		assertTrue(((TextView) list.getChildAt(1)).getText().toString().startsWith("KSEA 16L  0.5nm"));
		assertTrue(((TextView) list.getChildAt(2)).getText().toString().startsWith("KSEA 34R"));
		list.getChildAt(1).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("16L", text(R.id.finder_runway));
	}
}
