/*
 * Parses the NMEA GGA and RMC sentences of each poll into one reused Location and FlightData. GGA
 * gives position and altitude, and RMC gives speed and course. A sample is published once per
 * poll, only when an RMC arrived and an altitude is known.
 */
package com.eldatia.core.flightdata;

import android.location.Location;

import com.eldatia.core.BaseActivity;

/**
 * GPS data from the Baron Mobile Link box, given as NMEA sentences.
 */
public class BaronFlightDataSource extends FlightDataSource {
	public static final String NAME = "ML GPS";

	private Location loc = new Location("mlgps");
	/** Reused, so the altitude of a GGA sentence carries into the RMC that publishes. */
	private FlightData fd = new FlightData();

	public BaronFlightDataSource(BaseActivity baseActivity) {
		super(NAME, baseActivity);
		// the box's poller creates this source on its first fix
		isDeviceAvailable = true;
	}

	/** Parses the GGA and RMC sentences of one poll and publishes the result. */
	public void nmeaData(String[] sentences) {
		boolean rmc = false;
		for (String s : sentences) {
			String[] f = s.split(",");
			try {
				// An empty latitude means no fix, so the sentence is skipped. f.length > 9
				// guarantees the altitude field exists.
				if (f[0].endsWith("GGA") && f.length > 9 && f[2].length() > 0) {
					// ddmm.mmmm and dddmm.mmmm
					double lat = Double.parseDouble(f[2].substring(0, 2)) + Double.parseDouble(f[2].substring(2)) / 60;
					// Degrees and decimal minutes: "4807.038" gives 48 + 7.038/60 = 48.1173, and
					// "01131.000" gives 11 + 31/60 = 11.5167.
					double lon = Double.parseDouble(f[4].substring(0, 3)) + Double.parseDouble(f[4].substring(3)) / 60;
					loc.setLatitude(f[3].equals("S") ? -lat : lat);
					loc.setLongitude(f[5].equals("W") ? -lon : lon);
					loc.setAltitude(Double.parseDouble(f[9]));
					fd.ALT = loc.getAltitude();
				} else if (f[0].endsWith("RMC") && f.length > 8 && f[7].length() > 0) {
					float speed = Float.parseFloat(f[7]);
					float course = Float.parseFloat(f[8]);
					loc.setBearing(course);
					// Knots to m/s, at 1.9438444 knots per m/s: 120 kt becomes 61.7 m/s.
					loc.setSpeed(speed / 1.9438444f);
					fd.GS = (double) (speed / 1.9438444f);
					fd.setDblFieldViaFilter(FlightData.Fields.COURSE, course);
					rmc = true;
				}
			} catch (Exception e) {
				// A malformed sentence is skipped; the rest of the poll is still parsed.
				e.printStackTrace();
			}
		}
		// The altitude may come from a GGA of an earlier poll. LOC gets a copy, so the next poll's
		// updates to loc don't change this published sample.
		if (rmc && fd.ALT != null) {
			fd.LOC = new Location(loc);
			calcMagCrs(fd);
			calcVSI(fd);
			calcROT(fd);
			flightDataChanged(fd);
		}
	}
}
