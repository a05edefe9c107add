/*
 * Exercises the weather source that talks to a networked weather box, chosen in the settings. Each
 * test first writes the files the box's requests are answered from, then chooses the source. It
 * then ticks layers or calls the source directly, and waits with GDL90WeatherTest.await while
 * drawing the map where the result is visual. start() gives every test an airport database and an
 * active network before any source is chosen.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.weather.AIRSIGMET;
import com.eldatia.core.weather.BaronWeather;
import com.eldatia.web.WebEldaTiaActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The Baron box chosen in the settings, answered by its stand-in from the files each test supplies first. */
@RunWith(RobolectricTestRunner.class)
public class BaronWeatherTest {
	ActivityController<WebEldaTiaActivity> controller;
	EldaTiaActivity act;
	BaronWeather wx;

	/** Supplies a file of the Baron box stand-in. */
	static File supply(String name, byte[] data) throws Exception {
		// These files go under their own baron directory and are not recorded in AirportDataTest's
		// list; stop() removes them.
		File f = new File("target/standin-data/baron", name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static void supply(String name, String text) throws Exception {
		supply(name, text.getBytes());
	}

	@Before
	public void start() throws Exception {
		// a device that has been up for a while
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		act = controller.get();
		assertTrue(act.paths.waitUntilPathsInitialized());
		// The database gives the fixes and airports that report positions and lookups need.
		AirportDataTest.buildDatabase(act.paths.dbloc, "", "");
		NetworkState.forceUpdate(act);
		GDL90WeatherTest.await(NetworkState::active);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		// Only plain files at the top of the directory are deleted; the tiles subdirectories
		// written by tile() are left in place.
		for (File f : new File("target/standin-data/baron").listFiles())
			if (f.isFile()) f.delete();
	}

	/** The user chooses the box, at its address, as the weather source. */
	void chooseBaron() {
		GDL90WeatherTest.chooseSource(controller, "Baron Mobile Link", "mobilelink.example");
		// Throws ClassCastException if choosing the source did not make this kind of source.
		wx = (BaronWeather) act.getWeatherSource();
	}

	/** Ticks a layer switch, as the user does in the layers panel. */
	void tick(int id) {
		// The layers tab is opened first so the checkbox found is the one in that panel. Idling
		// then runs the work the tick posted.
		act.findViewById(R.id.tab_layers).performClick();
		((CheckBox) act.findViewById(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a layer of the Baron selector and draws the map until the layer has drawn its tiles. */
	void showLayer(int item) throws Exception {
		act.findViewById(R.id.tab_layers).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) act.findViewById(R.id.layer_xm)).setSelection(item);
		// Its text starts with "age " once the layer has drawn tiles.
		TextView status = act.findViewById(R.id.mb_nexrad_value);
		GDL90WeatherTest.await(() -> {
			GDL90WeatherTest.drawMap(act);
			return status.getText().toString().startsWith("age ");
		});
	}

	/** One PNG tile covering the world (zoom 0) of a tile type. */
	static File tile(String type) throws Exception {
		// Written at tiles/type/0/0/0.png. Callers climb three parents from the returned file to
		// reach tiles/type.
		return supply("tiles/" + type + "/0/0/0.png", Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
	}

	@Test
	public void metarsOnTheMap() throws Exception {
		// Each line holds the station, latitude, longitude and then the report's text.
		supply("metars.txt", "KSEA 47.45 -122.31 METAR KSEA 121853Z 18010KT 10SM FEW040 12/08 A3001\n");
		chooseBaron();
		// a decimal comma must not reach the box's query
		Locale locale = Locale.getDefault();
		// Under this locale a default format writes 47.45 as "47,45".
		Locale.setDefault(Locale.GERMANY);
		try {
			tick(R.id.layer_metars);
			GDL90WeatherTest.await(() -> GDL90WeatherTest.mapText(act).contains("KSEA"));
		} finally {
			// Restored in finally so the other tests do not run under the German locale.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void metarAndTafOfAnAirport() throws Exception {
		supply("metars.txt", "KSEA 47.45 -122.31 METAR KSEA 121853Z 18010KT 10SM FEW040 12/08 A3001\n");
		supply("tafs.txt", "KSEA TAF KSEA 121720Z 1218/1324 18010KT P6SM SCT040\n");
		chooseBaron();
		act.showWeather("KSEA");
		// The waits check that both raw texts begin where each file line's report begins, after
		// the leading columns.
		GDL90WeatherTest.await(() -> act.findViewById(R.id.taf_raw) != null
				&& ((TextView) act.findViewById(R.id.taf_raw)).getText().toString().startsWith("TAF KSEA 121720Z")
				&& ((TextView) act.findViewById(R.id.metar_raw)).getText().toString().startsWith("METAR KSEA 121853Z"));
	}

	@Test
	public void tafThatFailsToCome() throws Exception {
		// no TAF for the airport, then the box fails the TAF query (its stand-in answers 500): the
		// page says there is none
		supply("tafs.txt", "KSEA TAF KSEA 121720Z 1218/1324 18010KT P6SM SCT040\n");
		chooseBaron();
		// tafs.txt has no line for KPDX.
		act.showWeather("KPDX");
		GDL90WeatherTest.await(() -> act.findViewById(R.id.taf_raw) != null
				&& ((TextView) act.findViewById(R.id.taf_raw)).getText().toString().equals("No TAF available for KPDX"));
		// A line with a station and no report.
		supply("tafs.txt", "KSEA\n");
		act.showWeather("KSEA");
		GDL90WeatherTest.await(() -> act.findViewById(R.id.taf_raw) != null
				&& ((TextView) act.findViewById(R.id.taf_raw)).getText().toString().equals("No TAF available for KSEA"));
	}

	@Test
	public void pirepsOnTheMap() throws Exception {
		supply("pireps.txt", "47.4 -122.3 SEA UA /OV SEA/TM 1530/FL080/TP C172/SK SCT040\n");
		supply("metars.txt", "KSEA 47.45 -122.31 METAR KSEA 121853Z 18010KT 10SM FEW040 12/08 A3001\n");
		chooseBaron();
		// the PIREPs of a new area fetched just before the METAR update (the updater waits for
		// the file cache): the METARs of that area still come
		synchronized (BaseActivity.fileCache) {
			wx.getPireps(WeatherJobsTest.SEATTLE);
			wx.updatePireps();
			wx.getMetars(WeatherJobsTest.SEATTLE);
			wx.updateMetars();
		}
		// Exactly one METAR for the area, despite the PIREP fetch that came first.
		assertEquals(1, wx.getMetars(WeatherJobsTest.SEATTLE).size());
		tick(R.id.layer_pireps);
		GDL90WeatherTest.await(() -> shadowOf(GDL90WeatherTest.drawMap(act)).getDescription().contains("drawable/pirep"));
		// The asserted latitude is not the 47.4 from the file line. It comes from where the
		// database places the SEA fix named in /OV.
		assertEquals(47.4354, wx.getPireps(new Boundary(48, 47, -122, -123)).get(0).location.lat, 1e-9);
	}

	@Test
	public void airSigmetsByTheirText() throws Exception {
		// the box fails the AIRMET query (its stand-in answers 500): the SIGMETs come all the same
		supply("airmets.txt", "Tango\n");
		// Fields split by '|': the name, the polygon as "lat,lon" points, and the text.
		supply("sigmets.txt", "-|46,-121 47,-121 47,-120 46,-121|CONVECTIVE SIGMET 12W EMBD TS\n");
		chooseBaron();
		tick(R.id.layer_airsigmets);
		GDL90WeatherTest.await(() -> wx.getAirSigmets().size() == 1);
		supply("airmets.txt", "Tango|47,-123 48,-123 48,-122 47,-123|AIRMET TANGO FOR MOD TURB BLW FL180\n");
		// Fetches again without waiting for the next scheduled update.
		wx.forceUpdates();
		GDL90WeatherTest.await(() -> wx.getAirSigmets().size() == 2);
		LinkedList<AIRSIGMET> l = wx.getAirSigmets();
		// The order of the list is not fixed, so the two are told apart by the sigmet flag.
		AIRSIGMET turb = l.get(0).sigmet ? l.get(1) : l.get(0), conv = l.get(0).sigmet ? l.get(0) : l.get(1);
		assertEquals(4, turb.type);
		assertEquals(2 + 128, conv.type);
		// The second point of the AIRMET polygon is 48,-123, as in the file.
		assertEquals(48, turb.path[1].getLatitude(), 0);
		assertEquals(-123, turb.path[1].getLongitude(), 0);
	}

	@Test
	public void lightningOnTheMap() throws Exception {
		supply("lightning.txt", "47.45 -122.31\n");
		chooseBaron();
		tick(R.id.xmlightning);
		ImageViewer iv = act.findViewById(R.id.imageviewer);
		GDL90WeatherTest.await(() -> {
			Canvas c = GDL90WeatherTest.drawMap(act);
			// Where the strike should appear on screen; any drawn circle centred within 1 px of it
			// counts.
			PointF p = iv.locToXY(47.45, -122.31);
			for (int i = 0; i < shadowOf(c).getCirclePaintHistoryCount(); i++)
				if (Math.hypot(shadowOf(c).getDrawnCircle(i).centerX - p.x, shadowOf(c).getDrawnCircle(i).centerY - p.y) < 1)
					return true;
			return false;
		});
		// back from another screen, the updates go on
		controller.pause();
		supply("lightning.txt", "47.6 -122.2\n");
		controller.resume();
		GDL90WeatherTest.await(() -> {
			LinkedList<GeoPoint> strikes = wx.getLightning();
			return !strikes.isEmpty() && strikes.get(0).lat == 47.6;
		});
		// a Baron source made anew (the settings changed away and back) starts without, as its switch shows
		GDL90WeatherTest.chooseSource(controller, "Internet", null);
		// The source is chosen away and back, which makes a new source object.
		chooseBaron();
		assertFalse(((CheckBox) act.findViewById(R.id.xmlightning)).isChecked());
	}

	@Test
	public void tfrsFromTheBox() throws Exception {
		supply("tfr.xml", "<?xml version=\"1.0\"?><tfrs><updated><numeric>1714564800</numeric></updated>"
				+ "<tfr><name>STADIUM</name><type>SECURITY</type><bound>47.55,-122.35 47.65,-122.35 47.6,-122.25</bound><comment>Game</comment>"
				+ "<minalt>0</minalt><maxalt>3000A</maxalt><active><numeric>1714568400</numeric></active>"
				+ "<expires><numeric>1714582800</numeric></expires></tfr></tfrs>");
		chooseBaron();
		tick(R.id.layer_tfrs);
		GDL90WeatherTest.await(() -> wx.getTfrs() != null && wx.getTfrs().size() == 1);
		// 47.65 is the largest latitude among the three bound points.
		assertEquals(47.65, wx.getTfrs().get(0).boundingBox.north, 1e-3);
	}
	@Test
	public void radarTilesOnTheMap() throws Exception {
		tile("radar");
		chooseBaron();
		showLayer(1);
		// The tile is cached as a panel file named after its type, tile position and zoom.
		assertTrue(new File(act.paths.dir, "wx/radar-0_0-0.png").exists());
		// a world box ends at Mercator's 85.05°, and a tile map without its Time still gives its charts
		Map m = SpMercProjMap.parseTmsXml(act, "radar", "<TileMap><BoundingBox minx=\"-20037508.34\" miny=\"-20037508.34\""
				+ " maxx=\"20037508.34\" maxy=\"20037508.34\"/><TileFormat width=\"256\" height=\"256\" extension=\"png\"/>"
				+ "<TileSets><TileSet href=\"http://mobilelink.example/tms/radar/0\" order=\"0\" units-per-pixel=\"156543\"/>"
				+ "</TileSets></TileMap>", (a, s, t) -> new SpMercProjMap(a, s, t));
		// ±20037508.34 m divided by the Earth's radius of 6378137 m is ±π. atan(sinh(π)) is
		// 85.0511°, the limit the bounds come out at.
		assertEquals(85.0511, m.charts.get(0).bounds.north, 1e-4);
		assertEquals(-85.0511, m.charts.get(0).bounds.south, 1e-4);
	}

	@Test
	public void echoTopsRefreshFromTheirOwnTileMap() throws Exception {
		// Three parents up from the tile file is tiles/echotops, whose modification time is
		// changed below.
		File echo = tile("echotops").getParentFile().getParentFile().getParentFile();
		File radar = tile("radar").getParentFile().getParentFile().getParentFile();
		chooseBaron();
		showLayer(3);
		File panel = new File(act.paths.dir, "wx/echotops-0_0-0.png");
		assertTrue(panel.exists());
		// newer echo tops drop the tiles shown, whatever the radar's time
		long t = echo.lastModified();
		// Both directories get the same time first, then the echo tops are set 60 s newer, so only
		// their own time can drop the panel.
		assertTrue(radar.setLastModified(t) && echo.setLastModified(t + 60000));
		wx.updateMaps();
		// The cached panel is gone, so the next draw must fetch tiles again.
		assertFalse(panel.exists());
	}

	@Test
	public void gpsOfTheBoxAsPositionSource() throws Exception {
		GDL90WeatherTest.Fixes fixes = new GDL90WeatherTest.Fixes();
		FlightDataManager.registerDataListener(act, fixes);
		// 4727.000 N is 47 + 27/60 = 47.45. 12218.000 W is -(122 + 18/60) = -122.3. The GGA
		// altitude field gives 120.0 m.
		supply("gps.txt", "$GPGGA,185300,4727.000,N,12218.000,W,1,08,0.9,120.0,M,-17.0,M,,*4A\n"
				+ "$GPRMC,185300,A,4727.000,N,12218.000,W,100.0,090.0,121224,,,*1E\n");
		chooseBaron();
		GDL90WeatherTest.await(() -> fixes.last != null);
		assertEquals(47.45, fixes.last.LOC.getLatitude(), 1e-9);
		assertEquals(-122.3, fixes.last.LOC.getLongitude(), 1e-9);
		assertEquals(120.0, fixes.last.ALT, 0);
		// the poller stops and takes its source down
		controller.pause();
		// Pausing stops the poller, and the listener hears that the position is no longer
		// available.
		assertTrue(fixes.unavailable);
		// Resumed so that stop() pauses a resumed activity.
		controller.resume();
	}
}
