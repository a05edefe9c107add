/*
 * Looks up KSEA in a freshly built database and checks the detail screen's text, runway rows and
 * plate list. It then switches to the weather tab and waits for the METAR and TAF that the test
 * supplied. Both reports are stamped one hour in the past, once in report form and once as ISO
 * time. The detail view is filled whether or not the weather has arrived.
 */
package com.eldatia.core;

import static com.eldatia.core.AirportDataTest.text;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The airport detail screen that a search opens, and its weather tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirportDataTest.SystemSearch.class)
public class AirportDetailTest {
	ActivityController<? extends EldaTiaActivity> controller;

	@After
	public void stop() {
		AirportDataTest.close(controller);
	}

	/** An hour ago, in the given form (UTC). */
	static String hourAgo(String format) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		// UTC because both report stamps are Zulu times. For example, "ddHHmm'Z'" gives day, hour
		// and minute followed by Z.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() - 3600000));
	}

	@Test
	public void openDetailAndWeatherTab() throws Exception {
		controller = AirportDataTest.launch();
		EldaTiaActivity app = controller.get();
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		String z = hourAgo("ddHHmm'Z'"), iso = hourAgo("yyyy-MM-dd'T'HH:mm:ss'Z'");
		DatabaseDownloadTest.login(app);
		AirportDataTest.supply("eldatia.ver", "2832\n");
		// The header names the columns, so the app can find raw_text, station_id and the times by
		// name.
		AirportDataTest.supply("metars.csv", "raw_text,station_id,observation_time,latitude,longitude\n"
			+ "KSEA " + z + " 16008KT 10SM FEW030 12/06 A3001,KSEA," + iso + ",47.45,-122.31\n");
		AirportDataTest.supply("tafs.csv", "raw_text,station_id,issue_time,latitude,longitude\n"
			+ "TAF KSEA " + z + " 1503/1606 16008KT P6SM FEW030,KSEA," + iso + ",47.45,-122.31\n");
		// Comes after all supplies, since the weather sources are checked when the network comes
		// up.
		AirportDataTest.networkUp(app, true);

		assertEquals("KSEA - Seattle-tacoma Intl", AirportDataTest.lookUp(controller, "ksea"));
		assertEquals("Seattle, WA", text(app, R.id.detail_citystate));
		assertTrue(text(app, R.id.detail_info).startsWith("Elevation 433 ft\n47\u00b026.99'N, 122\u00b018.71'W"));
		// both ends of 16L/34R in one row, which opens the runway finder
		ViewGroup runways = (ViewGroup) app.findViewById(R.id.detail_runways);
		// Both runway ends share a row, so one row means one runway.
		assertEquals(1, runways.getChildCount());
		assertTrue(((TextView) runways.getChildAt(0)).getText().toString().startsWith("16L/34R  11901 x 150 ft"));
		assertTrue(runways.getChildAt(0).hasOnClickListeners());
		ViewGroup plates = (ViewGroup) app.findViewById(R.id.detail_plates);
		assertEquals("APD  AIRPORT DIAGRAM", ((TextView) plates.getChildAt(0)).getText().toString());
		assertEquals("IAP  ILS OR LOC RWY 16L  (georeferenced)", ((TextView) plates.getChildAt(1)).getText().toString());
		// The weather part stays hidden on the first tab.
		assertFalse(app.findViewById(R.id.metar_root).isShown());

		// the Weather tab
		((ViewGroup) app.findViewById(R.id.detail_tabs)).getChildAt(2).performClick();
		// Both texts carry the stamp z, so they are the reports supplied above and not reports
		// left from another run.
		AirportDataTest.waitFor(() -> text(app, R.id.metar_raw).startsWith("KSEA " + z) && text(app, R.id.taf_raw).contains("KSEA " + z));
		assertTrue(app.findViewById(R.id.metar_root).isShown());
		// Switching tabs hides the runway list.
		assertFalse(runways.isShown());
	}
}
