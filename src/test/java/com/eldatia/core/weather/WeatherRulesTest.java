/*
 * Unit checks of the weather parsers: Metar fields, age, wind and altitudes; feed rows and the
 * Metars store; Taf layout and age; AIR/SIGMET lines; winds aloft rows; and the TFR XML. Report
 * times are built with ago relative to the clock, so the expected ages hold whenever the tests
 * run.
 */
package com.eldatia.core.weather;

import static org.junit.Assert.*;

import com.eldatia.core.weather.Metars.Metar;
import com.eldatia.core.weather.Tafs.Taf;
import com.eldatia.core.weather.Winds.Wind;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing rules the weather jobs rest on: METAR fields and altitudes, TAF layout, AIR/SIGMETs, winds aloft, TFRs. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
	/** A ddhhmmZ group for minutes ago. */
	static String ago(int minutes) {
		// A SimpleDateFormat uses the local zone by default, so it is set to UTC to match the Z in
		// the group.
		SimpleDateFormat f = new SimpleDateFormat("ddHHmm'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The L keeps the product in long; in int it would overflow beyond about 35,790 minutes.
		return f.format(new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	/**
	 * Fixes a station position and takes the elevation, both of which the altitude calculations
	 * need.
	 */
	static Metar at(String raw, double alt) {
		Metar m = new Metar(raw);
		m.lat = 47.45;
		m.lon = -122.31;
		m.alt = alt;
		return m;
	}

	@Test
	public void metarFields() {
		// The leading METAR and COR words must be skipped to find the station.
		Metar m = at("METAR COR KSEA " + ago(30) + " 18010G25KT 10SM FEW030 12/M02 A3001 RMK AO2 T01231021", 0);
		assertEquals("KSEA", m.airport);
		assertEquals(30, m.getMetarParser().getAge());
		assertFalse(m.getMetarParser().isStale());
		Wind w = m.getWind();
		assertEquals(180, w.winddir);
		assertEquals(10, w.windspd);
		assertEquals(25, w.windgst);
		assertTrue(w.isValid());
		assertTrue(at("SPECI KBFI " + ago(0) + " VRB03KT 10SM 12/06 A3001", 0).getWind().isVariable());
		assertTrue(at("KBFI " + ago(0) + " 00000KT 10SM 12/06 A3001", 0).getWind().isCalm());
		assertEquals(10, at("EDDF " + ago(0) + " 27005MPS 9999 12/06 Q1013", 0).getWind().windspd);
		// A report without a wind group gives null and not a Wind.
		assertNull(at("KBFI " + ago(0) + " 10SM 12/06 A3001", 0).getWind());
		// an hour and a half old is stale; a day later than today is last month's
		assertTrue(new Metar("KSEA " + ago(90) + " 18010KT").getMetarParser().isStale());
		// 20 days are 20 × 24 × 60 = 28800 minutes.
		assertEquals(20 * 24 * 60, new Metar("KSEA " + ago(20 * 24 * 60) + " 18010KT").getMetarParser().getAge());
	}

	@Test
	public void pressureAndDensityAltitude() {
		// the standard atmosphere at sea level, and at 5000 ft
		assertEquals(0, at("KSEA " + ago(0) + " 00000KT 15/ A2992", 0).getPressureAlt(), 10);
		// 15 °C and A2992 are the standard sea-level conditions, so both altitudes come out near
		// 0; the empty space after the slash is a missing dew point.
		assertEquals(0, at("KSEA " + ago(0) + " 00000KT 15/ A2992", 0).getDensityAlt(), 10);
		assertEquals(5000, at("KDEN " + ago(0) + " 00000KT 05/ A2992", 5000).getDensityAlt(), 20);
		// a high altimeter setting lowers the pressure altitude, heat and moisture raise the density altitude
		Metar hot = at("KDEN " + ago(0) + " 00000KT 30/ A3012", 5000);
		// A setting 0.20 inHg above standard, at about 1000 ft per inch, lowers the pressure
		// altitude by about 200 ft, from 5000 to about 4800.
		assertEquals(4820, hot.getPressureAlt(), 20);
		assertEquals(7590, hot.getDensityAlt(), 50);
		// A dew point of 20 raises the density altitude by more than 200 ft over the same report
		// without one.
		assertTrue(at("KDEN " + ago(0) + " 00000KT 30/20 A3012", 5000).getDensityAlt() > hot.getDensityAlt() + 200);
		// Q1013 in hectopascals must be read as the standard setting as well.
		assertEquals(at("EDDF " + ago(0) + " 00000KT 15/ Q1013", 0).getPressureAlt(), 0, 10);
		// no altimeter, no temperature, or no station position: unknown
		assertNull(at("KSEA " + ago(0) + " 00000KT 15/10", 0).getPressureAlt());
		// Without an altimeter group there is no pressure altitude, and so no density altitude
		// either.
		assertNull(at("KSEA " + ago(0) + " 00000KT A2992", 0).getDensityAlt());
		// A Metar built directly has no station position, so it gives null even when every field
		// is present.
		assertNull(new Metar("KSEA " + ago(0) + " 00000KT 15/10 A2992").getPressureAlt());
	}

	@Test
	public void metarFeedLines() {
		String raw = "KSEA " + ago(5) + " 18010KT 10SM FEW030 12/06 A3001";
		// the service's CSV row, whatever the order of its columns
		for (String row : new String[] {raw + ",KSEA,47.45,-122.31", "KSEA,47.45,-122.31," + raw}) {
			// The raw report is recognized in either column position.
			Metar m = Metar.parse(row, true);
			assertEquals(raw, m.raw);
			assertEquals(47.45, m.lat, 0);
			assertEquals(-122.31, m.lon, 0);
		}
		// The header row and empty lines give null.
		assertNull(Metar.parse("raw_text,station_id,latitude,longitude", true));
		assertNull(Metar.parse("", true));
		assertEquals("KSEA", Metar.parse(raw, false).airport);
		assertNull(Metar.parse("", false));
		// A line that isn't a report gives null.
		assertNull(Metar.parse("No errors", false));
		// a repeated report keeps the one the user has seen
		Metars store = new Metars();
		Metar first = new Metar(raw);
		store.updateMetar(first);
		// An identical raw text keeps the stored object; a different text replaces it.
		store.updateMetar(new Metar(raw));
		assertSame(first, store.getMetar("KSEA"));
		store.updateMetar(new Metar(raw + " RMK AO2"));
		assertNotSame(first, store.getMetar("KSEA"));
	}

	@Test
	public void tafLayout() {
		Taf t = new Taf("TAF AMD KSEA " + ago(60) + " 1503/1606 18010KT P6SM BKN030 TEMPO 1503/1506 5SM -RA"
				+ " FM150900 20012KT P6SM OVC020 PROB30 1512/1515 3SM TSRA PROB40 TEMPO 1515/1518 BR BECMG 1518/1520 24010KT");
		assertEquals("KSEA", t.airport);
		// rawFormatted starts a new line, indented by two spaces, before each TEMPO, FM, PROB and
		// BECMG group, but keeps PROB40 TEMPO together on one line.
		assertEquals("TAF AMD KSEA " + ago(60) + " 1503/1606 18010KT P6SM BKN030\n  TEMPO 1503/1506 5SM -RA"
				+ "\n  FM150900 20012KT P6SM OVC020\n  PROB30 1512/1515 3SM TSRA\n  PROB40 TEMPO 1515/1518 BR\n  BECMG 1518/1520 24010KT", t.rawFormatted);
		assertEquals(60, t.getTafParser().getAge());
		assertFalse(t.getTafParser().isStale());
		// Seven hours makes a TAF stale, while one hour does not.
		assertTrue(new Taf("KSEA " + ago(7 * 60) + " 1503/1606 18010KT").getTafParser().isStale());
	}

	@Test
	public void airSigmetLines() {
		// A line is type|lat,lon points|text; the first field gives both the type and the sigmet
		// flag.
		AIRSIGMET conv = new AIRSIGMET("130|40,-100 41,-100 41,-99|CONVECTIVE SIGMET 12C;VALID UNTIL 1655Z");
		assertEquals(2 + 128, conv.type);
		assertTrue(conv.sigmet);
		assertEquals(3, conv.path.length);
		assertEquals(-99, conv.path[2].getLongitude(), 0);
		AIRSIGMET ifr = new AIRSIGMET("8|40,-100 41,-100 41,-99|AIRMET SIERRA");
		assertFalse(ifr.sigmet);
		// broken lines are unusable
		assertEquals(0, new AIRSIGMET("129|40,-100 forty|x").type);
		// A line that can't be parsed, whether it has a bad point or lacks fields, leaves type 0.
		assertEquals(0, new AIRSIGMET("garbage").type);
		List<AIRSIGMET> l = new ArrayList<>(List.of(conv, ifr));
		// Sorting must place the SIGMET after the AIRMET.
		Collections.sort(l);
		assertSame(conv, l.get(1));
	}

	@Test
	public void windsAloftLines() {
		// The trailing space after the temperature is tolerated.
		Wind w = Wind.parseAloft("SEA,47.45,-122.31,9000,270,35,-5 ");
		assertEquals(9000, w.alt);
		assertEquals(270, w.winddir);
		assertEquals(-5, w.temp);
		assertNull(Wind.parseAloft("SEA,47.45,-122.31,9000"));
		// A station at position 0,0 is rejected.
		assertNull(Wind.parseAloft("SEA,0,0,9000,270,35,-5"));
	}

	@Test
	public void tfrFile() throws Exception {
		File f = File.createTempFile("tfr", ".xml");
		// The feed accepts both TFR1 and tfr elements; the entry whose bound is None is dropped,
		// so two entries remain.
		Files.writeString(f.toPath(), "<?xml version=\"1.0\"?><tfrs><updated><numeric>1714564800</numeric></updated>"
				+ "<TFR1><name>STADIUM</name><type>SECURITY</type><bound>47.55,-122.35 47.65,-122.35 47.6,-122.25</bound><comment>Game</comment>"
				+ "<minalt>0</minalt><maxalt>3000A</maxalt><active><numeric>1714568400</numeric></active>"
				+ "<expires><numeric>1714582800</numeric></expires></TFR1>"
				+ "<tfr><name>WASHINGTON DC</name><type>SFRA</type><bound>38.6,-77.5 39.2,-77.5 39.2,-76.6</bound><comment>x</comment>"
				+ "<minalt>0</minalt><maxalt>18000M</maxalt><active><numeric></numeric></active><expires><numeric></numeric></expires></tfr>"
				+ "<tfr><name>GONE</name><type>VIP</type><bound>None</bound></tfr></tfrs>");
		TfrSet set = TfrSet.parseTfrXml(null, f);
		assertEquals(2, set.size());
		// The numeric times are in seconds and are stored as milliseconds.
		assertEquals(1714564800000L, set.tsModified);
		Tfr stadium = set.get(0);
		// The suffix A becomes AGL and the suffix M becomes MSL.
		assertEquals("3000 AGL", stadium.maxAlt);
		assertEquals(1714568400000L, stadium.active.getMillis());
		// The bounding box spans the points: north is the greatest latitude and west is the least
		// longitude.
		assertEquals(47.65, stadium.boundingBox.north, 0);
		assertEquals(-122.35, stadium.boundingBox.west, 0);
		assertFalse(stadium.isSfra());
		Tfr dc = set.get(1);
		assertTrue(dc.isSfra());
		assertEquals("18000 MSL", dc.maxAlt);
		// An empty numeric time gives -1.
		assertEquals(-1, dc.active.getMillis());
		// inside the polygon or outside
		assertTrue(stadium.contains(47.6, -122.3, null));
		// At longitude -122.27 the edge from 47.65,-122.35 to 47.6,-122.25 lies at latitude 47.61,
		// so 47.64 is outside the triangle.
		assertFalse(stadium.contains(47.64, -122.27, null));
		assertTrue(dc.contains(39.0, -77.3, null));
		assertFalse(dc.contains(38.65, -76.7, null));
		// Fewer than three points, a token that isn't a number, or text inside a point each make
		// the constructor throw BoundaryParseError.
		for (String bad : new String[] {"47.6,-122.3 47.7,-122.3", "47.6,-122.3 abc 47.7,-122.3", "1,2 3,4 north"}) {
			try {
				new Tfr("n", "c", "t", bad, "0", "1", "", "");
				fail(bad);
			} catch (Tfr.BoundaryParseError expected) {
			}
		}
	}
}
