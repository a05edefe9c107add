/*
 * Checks the text forms of a position that Coordinates reads and prints: degrees with minutes or
 * seconds, the hemisphere letter in front or behind, signed decimals, MGRS and UTM. Every form is
 * traced back to the same two points, one in each hemisphere, to within 1e-4 degree.
 */
package com.eldatia.core;

import static org.junit.Assert.*;

import org.junit.Test;

/** The coordinate forms the search box and the flight plan read and write. */
public class CoordinatesTest {
	static void assertAt(double lat, double lon, Coordinates.LLCoords ll) {
		assertEquals(lat, ll.lat, 1e-4);
		assertEquals(lon, ll.lon, 1e-4);
	}

	@Test
	public void latLonForms() {
		// 37.23 minutes are 37.23 / 60 = 0.6205 degree. In the next line, 20' 57.48" give 0.3333 +
		// 0.0160 = 0.3493, and W makes the value negative.
		assertEquals(47.6205, Coordinates.parseLatLon("47\u00b037.23'N"), 1e-6);
		assertEquals(-122.3493, Coordinates.parseLatLon("W122 20 57.48"), 1e-6);
		assertEquals(-122.3493, Coordinates.parseLatLon(" -122.3493 "), 1e-6);
		assertEquals(-33.5, Coordinates.parseLatLon("33:30S"), 1e-6);
		// Text that is not a coordinate, or has a hemisphere letter at both ends, comes back as a
		// value below -1000 and throws nothing.
		assertTrue(Coordinates.parseLatLon("KSEA") < -1000);
		assertTrue(Coordinates.parseLatLon("N47.5S") < -1000);
		assertEquals("47\u00b037.23'N, 122\u00b020.96'W", Coordinates.coords2str(47.6205, -122.3493));
		assertEquals("33\u00b051.41'S, 151\u00b012.92'E", Coordinates.coords2str(-33.8568, 151.2153));
		assertEquals("47.62050,-122.34930", Coordinates.coords2str(47.6205, -122.3493, 0x0002));
	}

	@Test
	public void mgrsAndUtm() {
		assertAt(47.6205, -122.3493, Coordinates.MGRStoLL("10TET4889474327"));
		assertAt(47.6205, -122.3493, Coordinates.UTMtoLL(Coordinates.parseUTMString("10T 548894 5274327"), null));
		// southern hemisphere, even zone
		assertAt(-33.8568, 151.2153, Coordinates.MGRStoLL("56h lh 34901 52289"));
		assertAt(-33.8568, 151.2153, Coordinates.UTMtoLL(Coordinates.parseUTMString("56H3349016252289"), null));
		assertNull(Coordinates.MGRStoLL("KSEA"));
		// Nine digits cannot split evenly into easting and northing, so this gives null. The UTM
		// parser also rejects the MGRS form with its square letters.
		assertNull(Coordinates.MGRStoLL("10TET489474327"));
		assertNull(Coordinates.parseUTMString("10TET4889474327"));
		assertNull(Coordinates.UTMtoLL(null, null));
	}
}
