/*
 * The base for flight data sources. It holds the name, the availability flag, the last sample and
 * its time that the manager reads, and the previous altitude and course used for rates. Subclasses
 * fill a FlightData, call calcMagCrs, calcVSI and calcROT, then flightDataChanged, which records
 * the sample and passes it to the manager.
 */
package com.eldatia.core.flightdata;

import android.location.Location;
import android.os.SystemClock;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.GeoPoint;

/**
 * A source of flight data (GPS, avionics) that FlightDataManager can choose.
 */
public abstract class FlightDataSource {
	protected String name;
	protected BaseActivity baseActivity;
	/** True once the device has delivered data and can be chosen. */
	protected boolean isDeviceAvailable = false;

	// the last sample and when it came (SystemClock.elapsedRealtime), for the manager's choice
	volatile FlightData lastData;
	volatile long lastTime = 0;
	// previous altitude and course, for the rates
	private Double prevAlt, prevCrs;
	private long prevAltTime, prevCrsTime;

	/** One sample of flight data; null fields are unknown. Lengths in metres, speeds in m/s. */
	public static class FlightData {
		/**
		 * Only COURSE exists. The filter moves CRS halfway toward each new value the shorter way:
		 * from CRS 350, a new 010 gives (10-350+540)%360-180 = 20, half of which is 10, so CRS
		 * becomes 000.
		 */
		public enum Fields { COURSE }

		public Location LOC;
		/** ALT: MSL; CRS: true course (filtered); magCRS: magnetic course; VSI: m/s; ROT: degrees/s. */
		public Double ALT, GS, CRS, magCRS, VSI, ROT;

		/** Sets a field through its smoothing filter. */
		public void setDblFieldViaFilter(Fields field, double value) {
			// courses are smoothed over the shorter way round, so 350 and 010 average to 000
			if (CRS == null) CRS = GeoPoint.normalizeDirectionDouble(value);
			else CRS = GeoPoint.normalizeDirectionDouble(CRS + ((value - CRS + 540) % 360 - 180) / 2);
		}
	}

	/** Receives the data of the chosen source. */
	public interface FlightDataListener {
		/**
		 * Available and Unavailable come from the manager's choose; Changed comes once per sample
		 * of the active source.
		 */
		void onFlightDataAvailable();
		void onFlightDataUnavailable();
		void onFlightDataChanged(FlightData flightData);
	}

	public FlightDataSource(String name, BaseActivity baseActivity) {
		this.name = name;
		this.baseActivity = baseActivity;
	}

	/** Publishes new data to the listeners when this source is the active one. */
	protected void flightDataChanged(FlightData fd) {
		// Recorded before the manager's active check, so a source that isn't active still stays
		// fresh for the choice.
		lastData = fd;
		lastTime = SystemClock.elapsedRealtime();
		FlightDataManager.dataChanged(this, fd);
	}

	/** Fills magCRS from the course and the magnetic variation. */
	protected void calcMagCrs(FlightData fd) {
		// Needs both course and position; otherwise magCRS keeps whatever a reused FlightData held
		// before.
		if (fd.CRS != null && fd.LOC != null)
			fd.magCRS = GeoPoint.normalizeDirectionDouble(fd.CRS - new GeoPoint(fd.LOC).getDeclination());
	}

	/** Fills the vertical speed from successive altitudes. */
	protected void calcVSI(FlightData fd) {
		long now = SystemClock.elapsedRealtime();
		if (fd.ALT == null) return;
		// Vertical speed per second: a 30 m climb over 2000 ms gives 15 m/s. The first call only
		// stores, and now > prevAltTime avoids dividing by zero. A null altitude leaves the stored
		// values alone, so the next rate spans the gap.
		if (prevAlt != null && now > prevAltTime)
			fd.VSI = (fd.ALT - prevAlt) * 1000 / (now - prevAltTime);
		prevAlt = fd.ALT;
		prevAltTime = now;
	}

	/** Fills the rate of turn from successive courses. */
	protected void calcROT(FlightData fd) {
		long now = SystemClock.elapsedRealtime();
		if (fd.CRS == null) return;
		// The same shorter-way difference on the filtered course: from 350 to 010 over 1000 ms
		// gives +20 degrees/s.
		if (prevCrs != null && now > prevCrsTime)
			fd.ROT = ((fd.CRS - prevCrs + 540) % 360 - 180) * 1000 / (now - prevCrsTime);
		prevCrs = fd.CRS;
		prevCrsTime = now;
	}
}
