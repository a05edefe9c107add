package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.weather.AIRSIGMET;
import com.eldatia.core.weather.BaronWeather;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Tafs;
import com.eldatia.web.WebEldaTiaActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The Baron box chosen in the settings, answered by its stand-in from the files supplied here. */
@RunWith(RobolectricTestRunner.class)
public class BaronWeatherTest {
	static final Boundary SEATTLE = new Boundary(48, 47, -122, -123);

	ActivityController<WebEldaTiaActivity> controller;
	EldaTiaActivity act;
	BaronWeather wx;

	/** Supplies a file of the Baron box stand-in. */
	static File supply(String name, byte[] data) throws Exception {
		File f = new File("target/standin-data/baron", name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static void supply(String name, String text) throws Exception {
		supply(name, text.getBytes());
	}

	/** The airports database with KSEA and the fix SEA. */
	static void airports(EldaTiaActivity act) {
		assertTrue(act.paths.waitUntilPathsInitialized());
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(act.paths.dbloc, null);
		db.execSQL("CREATE TABLE airports (ident TEXT, icao TEXT, name TEXT, city TEXT, state TEXT, lat REAL, lon REAL, alt REAL, runwaylen INTEGER)");
		db.execSQL("INSERT INTO airports VALUES ('KSEA', 'KSEA', 'SEATTLE-TACOMA INTL', 'SEATTLE', 'WA', 47.4499, -122.3118, 433, 11901)");
		db.execSQL("CREATE TABLE fixes (fix TEXT, lat REAL, lon REAL)");
		db.execSQL("INSERT INTO fixes VALUES ('SEA', 47.4354, -122.3098)");
		db.close();
	}

	@Before
	public void start() throws Exception {
		// a device that has been up for a while
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("weathersource", "baron").putString("baronhost", "mobilelink").commit();
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		act = controller.get();
		airports(act);
		NetworkState.forceUpdate(act);
		GDL90WeatherTest.await(NetworkState::active);
		wx = (BaronWeather) act.getWeatherSource();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/** Picks a layer of the Baron selector and draws the map until the layer has drawn its tiles. */
	TextView showLayer(int item) throws Exception {
		act.findViewById(R.id.tab_layers).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) act.findViewById(R.id.layer_xm)).setSelection(item);
		ImageViewer iv = act.findViewById(R.id.imageviewer);
		Canvas canvas = new Canvas(Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888));
		TextView status = act.findViewById(R.id.mb_nexrad_value);
		GDL90WeatherTest.await(() -> {
			iv.draw(canvas);
			return status.getText().toString().startsWith("age ");
		});
		return status;
	}

	/** One PNG tile covering the world (zoom 0) of a tile type. */
	static File tile(String type) throws Exception {
		return supply("tiles/" + type + "/0/0/0.png", Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
	}

	@Test
	public void metarsFromTheBox() throws Exception {
		// KXXX is not in the airports database and is dropped, KPDX is outside the box
		supply("metars.txt", "KSEA 47.45 -122.31 METAR KSEA 121853Z 18010KT 10SM FEW040 12/08 A3001\n"
				+ "KXXX 47.5 -122.5 METAR KXXX 121853Z 00000KT 10SM CLR 10/05 A3000\n"
				+ "KPDX 45.59 -122.6 METAR KPDX 121853Z 00000KT 10SM CLR 10/05 A3000\n");
		// a decimal comma must not reach the box's query
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(wx.getMetars(SEATTLE).isEmpty());
			GDL90WeatherTest.await(() -> wx.getMetars(SEATTLE).size() == 1);
		} finally {
			Locale.setDefault(locale);
		}
		Metars.Metar m = wx.getMetars(SEATTLE).get(0);
		assertEquals("KSEA", m.airport);
		assertEquals(47.4499, m.lat, 1e-6);
	}

	@Test
	public void tafFromTheBox() throws Exception {
		supply("tafs.txt", "KSEA TAF KSEA 121720Z 1218/1324 18010KT P6SM SCT040\n");
		AtomicReference<Tafs.Taf> taf = new AtomicReference<>();
		wx.getTaf("KSEA", taf::set);
		GDL90WeatherTest.await(() -> taf.get() != null);
		assertEquals("KSEA", taf.get().airport);
	}

	@Test
	public void pirepsFromTheBox() throws Exception {
		supply("pireps.txt", "47.4 -122.3 SEA UA /OV SEA/TM 1530/FL080/TP C172/SK SCT040\n"
				+ "45.6 -122.6 PDX UA /OV PDX/TM 1530/FL060/TP C182/TB LGT\n");
		wx.getPireps(SEATTLE);
		GDL90WeatherTest.await(() -> wx.getPireps(SEATTLE).size() == 1);
		assertEquals(47.4354, wx.getPireps(SEATTLE).get(0).location.lat, 1e-9);
	}

	@Test
	public void airSigmetsFromTheBox() throws Exception {
		supply("airmets.txt", "Tango|47,-123 48,-123 48,-122 47,-123|AIRMET TANGO FOR MOD TURB BLW FL180\n");
		supply("sigmets.txt", "-|46,-121 47,-121 47,-120 46,-121|CONVECTIVE SIGMET 12W EMBD TS\n");
		wx.setAirSigmetMask(0xff);
		GDL90WeatherTest.await(() -> wx.getAirSigmets().size() == 2);
		LinkedList<AIRSIGMET> l = wx.getAirSigmets();
		AIRSIGMET turb = l.get(0).sigmet ? l.get(1) : l.get(0), conv = l.get(0).sigmet ? l.get(0) : l.get(1);
		assertEquals(4, turb.type);
		assertEquals(2 + 128, conv.type);
		assertEquals(48, turb.path[1].getLatitude(), 0);
		assertEquals(-123, turb.path[1].getLongitude(), 0);
	}

	@Test
	public void lightningFromTheBox() throws Exception {
		supply("lightning.txt", "47.1 -122.9\n47.2 -122.8\n");
		CheckBox box = act.findViewById(R.id.xmlightning);
		box.performClick();
		// fetched on the next pass, which a new map area brings at once
		wx.forceUpdates();
		GDL90WeatherTest.await(() -> wx.getLightning().size() == 2);
		assertEquals(47.1, wx.getLightning().get(0).lat, 0);
		assertEquals(-122.9, wx.getLightning().get(0).lon, 0);
		// a Baron source made anew (the settings changed away and back) starts without, as its box shows
		for (String source : new String[] {"internet", "baron"}) {
			PreferenceManager.getDefaultSharedPreferences(act).edit().putString("weathersource", source).commit();
			controller.pause().resume();
		}
		assertNotSame(wx, act.getWeatherSource());
		assertFalse(box.isChecked());
	}

	@Test
	public void tfrsFromTheBox() throws Exception {
		supply("tfr.xml", "<?xml version=\"1.0\"?><tfrs><updated><numeric>202405011200</numeric></updated>"
				+ "<tfr><name>STADIUM</name><type>SECURITY</type><bound>47.55,-122.35 47.65,-122.35 47.6,-122.25</bound><comment>Game</comment>"
				+ "<minalt>0</minalt><maxalt>3000A</maxalt><active><numeric>202405011300</numeric></active>"
				+ "<expires><numeric>202405011700</numeric></expires></tfr></tfrs>");
		wx.enableTfrs();
		GDL90WeatherTest.await(() -> wx.getTfrs() != null && wx.getTfrs().size() == 1);
		assertEquals(47.65, wx.getTfrs().get(0).boundingBox.north, 1e-3);
	}

	@Test
	public void radarTilesOnTheMap() throws Exception {
		tile("radar");
		showLayer(1);
		assertTrue(new File(act.paths.dir, "wx/radar-0_0-0.png").exists());
	}

	@Test
	public void echoTopsRefreshFromTheirOwnTileMap() throws Exception {
		File echo = tile("echotops").getParentFile().getParentFile().getParentFile();
		File radar = tile("radar").getParentFile().getParentFile().getParentFile();
		showLayer(3);
		File panel = new File(act.paths.dir, "wx/echotops-0_0-0.png");
		assertTrue(panel.exists());
		// newer echo tops drop the tiles shown, whatever the radar's time
		long t = echo.lastModified();
		assertTrue(radar.setLastModified(t) && echo.setLastModified(t + 60000));
		wx.updateMaps();
		assertFalse(panel.exists());
	}

	@Test
	public void gpsOfTheBoxAsPositionSource() throws Exception {
		GDL90WeatherTest.Fixes fixes = new GDL90WeatherTest.Fixes();
		FlightDataManager.registerDataListener(act, fixes);
		supply("gps.txt", "$GPGGA,185300,4727.000,N,12218.000,W,1,08,0.9,120.0,M,-17.0,M,,*4A\n"
				+ "$GPRMC,185300,A,4727.000,N,12218.000,W,100.0,090.0,121224,,,*1E\n");
		GDL90WeatherTest.await(() -> fixes.last != null);
		assertEquals(47.45, fixes.last.LOC.getLatitude(), 1e-9);
		assertEquals(-122.3, fixes.last.LOC.getLongitude(), 1e-9);
		assertEquals(120.0, fixes.last.ALT, 0);
		// the poller stops and takes its source down
		controller.pause();
		assertTrue(fixes.unavailable);
		controller.resume();
	}
}
