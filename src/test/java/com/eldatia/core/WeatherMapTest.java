package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.Pirep;
import com.eldatia.core.weather.Tfr;
import com.eldatia.web.WebEldaTiaActivity;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The weather jobs on the running app's map: the NEXRAD loop, PIREPs and AIR/SIGMETs, TFRs on the map and at a point. */
@RunWith(RobolectricTestRunner.class)
public class WeatherMapTest {
	ActivityController<WebEldaTiaActivity> controller;
	WebEldaTiaActivity app;
	InternetWeather weather;
	ImageViewer iv;
	Canvas canvas = new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));

	@Before
	public void start() throws Exception {
		BaseActivity.fileCache = null;
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		app = controller.get();
		assertTrue(app.paths.waitUntilPathsInitialized());
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		WeatherJobsTest.supplyFeeds(app);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		WeatherJobsTest.await(() -> NetworkState.internet());
		weather = (InternetWeather) app.getWeatherSource();
		iv = (ImageViewer) app.findViewById(R.id.imageviewer);
		iv.setFollow(false);
		iv.setMapPosition(47.5, -122.3);
	}

	@After
	public void stop() {
		FlightPlan.init(null);
		controller.pause().stop().destroy();
		WeatherJobsTest.unsupply();
	}

	/** Draws the map until the condition holds. */
	void drawUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		WeatherJobsTest.await(() -> {
			iv.draw(canvas);
			return done.getAsBoolean();
		});
	}

	@Test
	public void nexradLoop() throws Exception {
		WeatherJobsTest.supply("charts/map.xml", "<maps><map type=\"nexrad\"><chart name=\"radar\" scale=\"1\""
				+ " url=\"/ss/maps/radar/CONUS/%3$d/radar_%1$d_%2$d.png\"><panels width=\"256\" height=\"256\" x=\"1\" y=\"1\""
				+ " lonDegrees=\"20\" latDegrees=\"10\"/><bounds north=\"55\" south=\"45\" east=\"-110\" west=\"-130\"/></chart></map></maps>");
		for (int n = 0; n < 10; n++) {
			WeatherJobsTest.supply("ss/maps/radar/CONUS/" + n + "/radar_update.txt", "\n");
			WeatherJobsTest.supply("ss/maps/radar/CONUS/" + n + "/radar_0_0.png", "frame " + n);
		}
		app.mapFragment.loadMaps(true);
		shadowOf(Looper.getMainLooper()).idle();
		// the user turns NEXRAD and its loop on
		((CheckBox) app.findViewById(R.id.layer_radar)).setChecked(true);
		((CheckBox) app.findViewById(R.id.radar_loop)).setChecked(true);
		assertEquals("NEXRAD (LOOP)", ((TextView) app.findViewById(R.id.mb_nexrad_label)).getText().toString());
		// the newest frame, then the oldest and older ones, each once drawn whole
		File panels = new File(app.paths.panels, "9");
		drawUntil(() -> weather.getNexradSnapshot() == 9);
		drawUntil(() -> weather.getNexradSnapshot() == 8);
		assertTrue(new File(panels.getParentFile(), "0").list().length > 0);
		assertTrue(panels.list().length > 0);
		// the age of the frame shown whole
		TextView age = (TextView) app.findViewById(R.id.mb_nexrad_value);
		drawUntil(() -> age.getText().toString().equals("age 0 min"));
		// off again: back to the newest
		((CheckBox) app.findViewById(R.id.radar_loop)).setChecked(false);
		drawUntil(() -> weather.getNexradSnapshot() == 0);
	}

	@Test
	public void pirepsAndAirSigmetsOnTheMap() throws Exception {
		WeatherJobsTest.supply("pireps.txt", "SEA UA /OV SEA010005/TM 1530/FL080/TP C172/TB LGT\nXYZ UA /OV XYZ/TM 1530/FL080/TP C172\n");
		WeatherJobsTest.supply("airsigmets.txt", "SIGMET|CONVECTIVE|10,-10 11,-10 11,-9|CONVECTIVE SIGMET 12C\n"
				+ "AIRMET|IFR|47,-123 48,-123 48,-122|AIRMET SIERRA;IFR\nAIRMET|IFR|47,-123 48,-123 48,-122|AIRMET SIERRA;IFR\n");
		((CheckBox) app.findViewById(R.id.layer_pireps)).setChecked(true);
		((CheckBox) app.findViewById(R.id.layer_airsigmets)).setChecked(true);
		drawUntil(() -> weather.getPireps(iv.getLatLonBoundary()).size() == 1 && weather.getAirSigmets().size() == 2);
		// 5 nm from the SEA fix on its 010 magnetic radial (025 true); an unknown fix has no place
		Pirep p = weather.getPireps(iv.getLatLonBoundary()).get(0);
		assertEquals(47.511, p.location.lat, 0.005);
		assertEquals(-122.258, p.location.lon, 0.005);
		iv.draw(canvas);
		assertTrue(shadowOf(canvas).getDescription().contains("drawable/pirep"));
		// the duplicate dropped, AIRMETs under SIGMETs; only the AIRMET over the map is shown
		assertEquals(8, weather.getAirSigmets().get(0).type);
		assertEquals("AIRMET SIERRA\nIFR\n\n", weather.getAirSigmetText());
	}

	@Test
	public void tfrsOnTheMapAndAtAPoint() throws Exception {
		WeatherJobsTest.supply("tfrs.xml", "<tfrs><tfr><name>STADIUM</name><type>SECURITY</type><bound>47.6,-122.3 3</bound>"
				+ "<comment>Game</comment><minalt>0</minalt><maxalt>3000A</maxalt><active><numeric>202405011300</numeric></active>"
				+ "<expires><numeric>202405011700</numeric></expires></tfr><tfr><name>PARADE</name><type>SECURITY</type>"
				+ "<bound>47.5,-122.4 47.7,-122.4 47.7,-122.2 47.5,-122.2</bound><comment>x</comment><minalt>0</minalt><maxalt>1000A</maxalt>"
				+ "<active><numeric>202405011100</numeric></active><expires><numeric>202405011800</numeric></expires></tfr></tfrs>");
		((CheckBox) app.findViewById(R.id.layer_tfrs)).setChecked(true);
		// drawn once rendered at the map's scale, with the age of the data
		drawUntil(() -> weather.getTfrs().size() == 2 && weather.getTfrs().get(0).renderScale == iv.getScale());
		shadowOf(Looper.getMainLooper()).idle();
		String age = ((TextView) app.findViewById(R.id.mb_tfr_value)).getText().toString();
		assertTrue(age, age.startsWith("age"));
		// at a point: those that hold it, the earliest active first
		List<Tfr> here = weather.getTfrs().activeTfrs(47.6, -122.3, iv.getScale(), iv);
		assertEquals(2, here.size());
		assertEquals("PARADE", here.get(0).name);
		assertEquals(1, weather.getTfrs().activeTfrs(47.52, -122.25, iv.getScale(), iv).size());
	}
}
