package com.eldatia.core;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The airport detail screen and its weather tab. */
@RunWith(RobolectricTestRunner.class)
public class AirportDetailTest {
	@Test
	public void openDetailAndWeatherTab() throws Exception {
		AirportDataTest.newProcess();
		AirportDataTest.Host app = Robolectric.buildActivity(AirportDataTest.Host.class).setup().get();
		assertTrue(app.paths.waitUntilPathsInitialized());
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		app.showAirportDetail("ksea", false);
		AirportDataTest.waitFor(() -> app.findViewById(R.id.detail_runways) != null
			&& ((ViewGroup) app.findViewById(R.id.detail_runways)).getChildCount() > 0);
		assertTrue(text(app, R.id.detail_name).toUpperCase().contains("KSEA - SEATTLE-TACOMA INTL"));
		assertEquals("SEATTLE, WA", text(app, R.id.detail_citystate).toUpperCase());
		assertTrue(text(app, R.id.detail_info).startsWith("Elevation 433 ft\n47\u00b026.99'N, 122\u00b018.71'W"));
		// both ends of 16L/34R in one row, which opens the runway finder
		ViewGroup runways = (ViewGroup) app.findViewById(R.id.detail_runways);
		assertEquals(1, runways.getChildCount());
		assertTrue(((TextView) runways.getChildAt(0)).getText().toString().startsWith("16L/34R  11901 x 150 ft"));
		assertTrue(runways.getChildAt(0).hasOnClickListeners());
		assertFalse(app.findViewById(R.id.metar_root).isShown());
		ViewGroup plates = (ViewGroup) app.findViewById(R.id.detail_plates);
		assertEquals(2, plates.getChildCount());
		assertEquals("APD  AIRPORT DIAGRAM", ((TextView) plates.getChildAt(0)).getText().toString());
		assertEquals("IAP  ILS OR LOC RWY 16L  (georeferenced)", ((TextView) plates.getChildAt(1)).getText().toString());
		assertFalse(plates.isShown());

		app.showWeather("KSEA");
		AirportDataTest.waitFor(() -> app.findViewById(R.id.metar_root) != null && app.findViewById(R.id.metar_root).isShown());
		assertEquals("No weather source", text(app, R.id.metar_raw));
		assertTrue(app.findViewById(R.id.taf_root).isShown());
		assertFalse(app.findViewById(R.id.detail_runways).isShown());
	}

	static String text(BaseActivity app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}
}
