package com.eldatia.core.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.eldatia.core.Boundary;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.NetworkState;
import com.eldatia.core.flightdata.FlightDataManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BaronWeatherTest {
	static final Boundary SEATTLE = new Boundary(48, 47, -122, -123);

	EldaTiaActivity act;
	BaronWeather wx;

	/** Supplies a file of the Baron box stand-in. */
	static void supply(String name, String text) throws Exception {
		File f = new File("target/standin-data/baron", name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Before
	public void start() throws Exception {
		// a device that has been up for a while
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		act = Robolectric.buildActivity(EldaTiaActivity.class).setup().get();
		assertTrue(act.paths.waitUntilPathsInitialized());
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(act.paths.dbloc, null);
		db.execSQL("CREATE TABLE airports (ident TEXT, icao TEXT, name TEXT, city TEXT, state TEXT, lat REAL, lon REAL, alt REAL, runwaylen INTEGER)");
		db.execSQL("INSERT INTO airports VALUES ('KSEA', 'KSEA', 'SEATTLE-TACOMA INTL', 'SEATTLE', 'WA', 47.4499, -122.3118, 433, 11901)");
		db.execSQL("CREATE TABLE fixes (fix TEXT, lat REAL, lon REAL)");
		db.execSQL("INSERT INTO fixes VALUES ('SEA', 47.4354, -122.3098)");
		db.close();
		NetworkState.forceUpdate(act);
		await(NetworkState::active);
		wx = new BaronWeather(act, "mobilelink", null, act.db);
	}

	@After
	public void stop() {
		wx.deactivate();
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
			await(() -> wx.getMetars(SEATTLE).size() == 1);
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
		await(() -> taf.get() != null);
		assertEquals("KSEA", taf.get().airport);
	}

	@Test
	public void pirepsFromTheBox() throws Exception {
		supply("pireps.txt", "47.4 -122.3 SEA UA /OV SEA/TM 1530/FL080/TP C172/SK SCT040\n"
				+ "45.6 -122.6 PDX UA /OV PDX/TM 1530/FL060/TP C182/TB LGT\n");
		wx.getPireps(SEATTLE);
		await(() -> wx.getPireps(SEATTLE).size() == 1);
		assertEquals(47.4354, wx.getPireps(SEATTLE).get(0).location.lat, 1e-9);
	}

	@Test
	public void airSigmetsFromTheBox() throws Exception {
		supply("airmets.txt", "Tango|47,-123 48,-123 48,-122 47,-123|AIRMET TANGO FOR MOD TURB BLW FL180\n");
		supply("sigmets.txt", "-|46,-121 47,-121 47,-120 46,-121|CONVECTIVE SIGMET 12W EMBD TS\n");
		wx.setAirSigmetMask(0xff);
		await(() -> wx.getAirSigmets().size() == 2);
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
		wx.setShowLightning(true);
		await(() -> wx.getLightning().size() == 2);
		assertEquals(47.1, wx.getLightning().get(0).lat, 0);
		assertEquals(-122.9, wx.getLightning().get(0).lon, 0);
	}

	@Test
	public void tfrsFromTheBox() throws Exception {
		supply("tfr.xml", "<?xml version=\"1.0\"?><tfrs><updated><numeric>202405011200</numeric></updated>"
				+ "<tfr><name>STADIUM</name><type>SECURITY</type><bound>47.6,-122.3 3</bound><comment>Game</comment>"
				+ "<minalt>0</minalt><maxalt>3000A</maxalt><active><numeric>202405011300</numeric></active>"
				+ "<expires><numeric>202405011700</numeric></expires></tfr></tfrs>");
		wx.enableTfrs();
		await(() -> wx.getTfrs() != null && wx.getTfrs().size() == 1);
		assertEquals(47.65, wx.getTfrs().get(0).boundingBox.north, 1e-3);
	}

	@Test
	public void gpsOfTheBoxAsPositionSource() throws Exception {
		GDL90WeatherTest.Fixes fixes = new GDL90WeatherTest.Fixes();
		FlightDataManager.registerDataListener(act, fixes);
		supply("gps.txt", "$GPGGA,185300,4727.000,N,12218.000,W,1,08,0.9,120.0,M,-17.0,M,,*4A\n"
				+ "$GPRMC,185300,A,4727.000,N,12218.000,W,100.0,090.0,121224,,,*1E\n");
		wx.activate();
		await(() -> fixes.last != null);
		assertEquals(47.45, fixes.last.LOC.getLatitude(), 1e-9);
		assertEquals(-122.3, fixes.last.LOC.getLongitude(), 1e-9);
		assertEquals(120.0, fixes.last.ALT, 0);
		// the poller stops and takes its source down (a source left behind stays fresh for 5 s)
		wx.deactivate();
		for (int i = 0; i < 40 && !fixes.unavailable; i++)
			Thread.sleep(100);
		assertTrue(fixes.unavailable);
	}
}
