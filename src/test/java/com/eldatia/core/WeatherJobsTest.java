package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.Metars.Metar;
import com.eldatia.core.weather.NOTAM;
import com.eldatia.core.weather.Tafs.Taf;
import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds.Wind;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The weather jobs, from the stand-ins' feeds through the internet weather source. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {
	public static class Host extends BaseActivity {
		Weather weather;

		@Override
		protected int getFragmentViewID() { return android.R.id.content; }

		@Override
		public Weather getWeatherSource() { return weather; }
	}

	static final File DATA = new File("target/standin-data");
	static final Boundary SEATTLE = new Boundary(48, 47, -122, -123);
	ActivityController<Host> controller;
	Host app;
	InternetWeather weather;
	/** Passes of the weather updates (each ends by refreshing the map). */
	final AtomicInteger refreshes = new AtomicInteger();

	/** The files this test supplied, taken away after it, so no other test finds them. */
	static final List<File> supplied = new ArrayList<>();

	static void supply(String name, String text) throws Exception {
		File f = new File(DATA, name);
		supplied.add(f);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/** A time minutes ago, as ISO or as a METAR's ddhhmmZ. */
	static String ago(int minutes, boolean iso) {
		SimpleDateFormat f = new SimpleDateFormat(iso ? "yyyy-MM-dd'T'HH:mm:00'Z'" : "ddHHmm'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	static String metar(String station, int minutes, String rest, double lat, double lon) {
		return station + " " + ago(minutes, false) + " " + rest + "," + station + "," + ago(minutes, true) + "," + lat + "," + lon + "\n";
	}

	/** Runs the main looper until the condition holds, for up to 30 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	@Before
	public void start() throws Exception {
		// a file cache of this test's own (it is made once, by the first activity)
		BaseActivity.fileCache = null;
		controller = Robolectric.buildActivity(Host.class).setup();
		app = controller.get();
		assertTrue(app.paths.waitUntilPathsInitialized());
		AirportDataTest.buildDatabase(app.paths.dbloc, "", "");
		supplyFeeds(app);
		NetworkState.updateStatus(app);
		await(() -> NetworkState.internet());
		weather = new InternetWeather(app, refreshes::incrementAndGet, app.db);
		app.weather = weather;
	}

	/** The login, and data for the feeds that would fail without (three failing ones suspend fetching for 30 s). */
	static void supplyFeeds(BaseActivity app) throws Exception {
		// behind the login: the test's own cookie
		supply("cookies", "login=wx\n");
		supply("eldatia.ver", "2832\n");
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), "login=wx");
		supply("fa/sanfrancisco.txt", "\n");
		supply("metars.csv", "raw_text,station_id,observation_time,latitude,longitude\n"
				+ metar("KSEA", 20, "16008KT 10SM FEW030 12/06 A3001", 47.45, -122.31)
				+ metar("KSEA", 80, "17010KT 10SM SCT030 11/06 A3000", 47.45, -122.31)
				+ metar("KSEA", 13 * 60, "18012KT 10SM BKN030 09/06 A2998", 47.45, -122.31)
				+ metar("KBFI", 25, "15006KT 10SM FEW035 13/07 A3002", 47.53, -122.30)
				+ metar("KBOI", 15, "32010KT 10SM CLR 20/02 A3010", 43.56, -116.22));
		supply("tafs.csv", "raw_text,station_id,issue_time,latitude,longitude\n"
				+ "TAF KBFI " + ago(60, false) + " 1503/1606 16008KT P6SM FEW030 FM151800 20012KT P6SM BKN025,KBFI," + ago(60, true) + ",47.53,-122.30\n");
	}

	@After
	public void stop() {
		weather.deactivate();
		// the plan's static databases, opened by this start, go with it
		FlightPlan.init(null);
		controller.pause().stop().destroy();
		unsupply();
	}

	static void unsupply() {
		for (File f : supplied)
			f.delete();
		supplied.clear();
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), null);
	}

	@Test
	public void metarAndTafOfAnAirport() throws Exception {
		supply("tafs.csv", "raw_text,station_id,issue_time,latitude,longitude\n"
				+ "TAF KSEA " + ago(60, false) + " 1503/1606 16008KT P6SM FEW030 TEMPO 1503/1506 5SM -RA,KSEA," + ago(60, true) + ",47.45,-122.31\n");
		app.showWeather("KSEA");
		View root = app.findViewById(android.R.id.content);
		await(() -> ((TextView) root.findViewById(R.id.taf_raw)).getText().toString().contains("TEMPO")
				&& ((TextView) root.findViewById(R.id.metar_raw)).getText().toString().startsWith("KSEA"));
		// the newest report, with the altitudes of the field's elevation (433 ft)
		assertTrue(((TextView) root.findViewById(R.id.metar_raw)).getText().toString().contains("16008KT"));
		assertEquals("351 ft", ((TextView) root.findViewById(R.id.pressure_alt)).getText().toString());
		assertEquals("TAF KSEA " + ago(60, false) + " 1503/1606 16008KT P6SM FEW030\n  TEMPO 1503/1506 5SM -RA",
				((TextView) root.findViewById(R.id.taf_raw)).getText().toString());
		// highlighted while new, then seen
		View metarRoot = root.findViewById(R.id.metar_root);
		assertEquals(0x40ffff00, ((ColorDrawable) metarRoot.getBackground()).getColor());
		assertTrue(weather.hasNewWeather("KSEA"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Weather.WX_SEEN_DELAY + 1));
		assertEquals(0, ((ColorDrawable) metarRoot.getBackground()).getColor());
		assertFalse(weather.hasNewWeather("KSEA"));
	}

	@Test
	public void metarAndTafOfTheNearestStation() throws Exception {
		BaseActivity.AirportBasics auburn = app.getAirportBasics("S50");
		// a fetch that fails (fetching suspended, nothing cached) still answers, with null
		final boolean[] answered = {false, false};
		BaseActivity.fileCache.suspendConnection(app.getHandler(), true);
		weather.getMetar(auburn, 30, m -> answered[0] = m == null);
		weather.getTaf(auburn, 30, t -> answered[1] = t == null);
		await(() -> answered[0] && answered[1]);
		BaseActivity.fileCache.resumeNormalConnection(app.getHandler());
		shadowOf(Looper.getMainLooper()).idle();
		final Metar[] metar = {null};
		final Taf[] taf = {null};
		weather.getMetar(auburn, 30, m -> metar[0] = m);
		weather.getTaf(auburn, 30, t -> taf[0] = t);
		await(() -> metar[0] != null && taf[0] != null);
		// KSEA is nearer than KBFI; only KBFI has a TAF
		assertEquals("KSEA", metar[0].airport);
		assertTrue(metar[0].raw.contains("16008KT"));
		assertEquals("KBFI", taf[0].airport);
	}

	@Test
	public void metarHistory() throws Exception {
		final String[] history = {null};
		weather.getMetar("KSEA", m -> weather.getMetarHistory("KSEA", h -> history[0] = h));
		await(() -> history[0] != null);
		// the last 12 hours, newest first
		String[] lines = history[0].split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].contains("16008KT"));
		assertTrue(lines[1].contains("17010KT"));
	}

	@Test
	public void metarsAlongTheFlightPlan() throws Exception {
		weather.setFlightPlan("KSEA;-122.30,47.60", SEATTLE);
		await(() -> weather.getMetars(SEATTLE).size() == 2);
		for (Metar m : weather.getMetars(new Boundary(90, -90, 180, -180)))
			assertTrue(m.airport.equals("KSEA") || m.airport.equals("KBFI"));
	}

	@Test
	public void windsAloftAndTheWindOfALeg() throws Exception {
		supply("winds.csv", "SEA,47.45,-122.31,6000,270,20,2\nSEA,47.45,-122.31,9000,290,30,-4\n"
				+ "BFI,47.53,-122.30,9000,300,40,-4\n");
		weather.setWindAltitude(9000);
		await(() -> weather.getWinds(SEATTLE).size() == 2);
		for (Wind w : weather.getWinds(SEATTLE))
			assertEquals(9000, w.alt);
		// a leg at 7500 ft (in m) over the field: between the levels, from the nearest samples
		GeoPoint a = new GeoPoint(47.40, -122.20, 7500 * 0.3048), b = new GeoPoint(47.50, -122.20, 7500 * 0.3048);
		assertNull(weather.getWind(a, b, true));
		await(() -> weather.getWind(a, b, true) != null);
		Wind est = weather.getWind(a, b, true);
		assertEquals("Estimated", est.airport);
		assertTrue(est.winddir > 270 && est.winddir < 300);
		assertTrue(est.windspd > 20 && est.windspd < 40);
	}

	@Test
	public void tfrsOnTheMap() throws Exception {
		supply("tfrs.xml", "<tfrs><updated><numeric>202405011200</numeric></updated><tfr><name>STADIUM</name><type>SECURITY</type>"
				+ "<bound>47.6,-122.3 3</bound><comment>Game</comment><minalt>0</minalt><maxalt>3000A</maxalt>"
				+ "<active><numeric>202405011300</numeric></active><expires><numeric>202405011700</numeric></expires></tfr></tfrs>");
		weather.enableTfrs();
		await(() -> weather.getTfrs().size() == 1);
		assertEquals("STADIUM", weather.getTfrs().get(0).name);
		// switched off, they stay off while other layers keep updating
		weather.setShowMetars(true);
		weather.disableTfrs();
		weather.forceUpdates();
		await(() -> weather.getMetars(SEATTLE).size() == 2);
		int pass = refreshes.get();
		await(() -> refreshes.get() > pass);
		assertNull(weather.getTfrs());
	}

	@Test
	public void notamsOfAnAirport() throws Exception {
		supply("notams.txt", "KSEA RWY 16L/34R CLSD\nKBFI TWY A CLSD\nKSEA OBST CRANE 500 FT\n");
		final List<NOTAM> notams = new ArrayList<>();
		weather.getNotams("KSEA", n -> notams.addAll(n));
		await(() -> notams.size() == 2);
		assertEquals("RWY 16L/34R CLSD", notams.get(0).text.trim());
		assertEquals("OBST CRANE 500 FT", notams.get(1).text.trim());
		assertTrue(weather.hasNewWeather("KSEA"));
	}

	@Test
	public void areaForecast() throws Exception {
		supply("fa/sanfrancisco.txt", "SFOC FA 151045\nSYNOPSIS AND VFR CLDS/WX\n.\nOR\nCSTL SXNS...BKN010.\n.\nWA\nCASCDS...OVC040.\n.\n");
		final Spannable[] fa = {null};
		weather.getAreaForecast("KSEA", f -> fa[0] = f);
		await(() -> fa[0] != null);
		String text = fa[0].toString();
		assertTrue(text.contains("CASCDS...OVC040."));
		// the section of the airport's state is bold
		StyleSpan[] bold = fa[0].getSpans(0, fa[0].length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals("WA\nCASCDS...OVC040.\n", text.substring(fa[0].getSpanStart(bold[0]), fa[0].getSpanEnd(bold[0])));
	}

	@Test
	public void aFeedThatFailsAndItsNotification() throws Exception {
		supply("tfrs.xml", "<tfrs><tfr><name>BROKEN");
		weather.enableTfrs();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).getNotification(7) != null);
		assertEquals(0, weather.getTfrs().size());
	}
}
