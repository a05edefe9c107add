package com.eldatia.core.flightdata;

import android.location.Location;

import com.eldatia.core.BaseActivity;

/**
 * A source of flight data (GPS, avionics) that FlightDataManager can choose.
 */
public abstract class FlightDataSource {
	protected String name;
	protected BaseActivity baseActivity;
	/** True once the device has delivered data and can be chosen. */
	protected boolean isDeviceAvailable = false;

	/** One sample of flight data; null fields are unknown. Lengths in metres, speeds in m/s. */
	public static class FlightData {
		public enum Fields { COURSE }

		public Location LOC;
		public Double ALT, GS, magCRS;

		/** Sets a field through its smoothing filter. */
		public void setDblFieldViaFilter(Fields field, double value) {
			// SKEL
		}
	}

	/** Receives the data of the chosen source. */
	public interface FlightDataListener {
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
		// SKEL
	}

	/** Fills magCRS from the course and the magnetic variation. */
	protected void calcMagCrs(FlightData fd) {
		// SKEL
	}

	/** Fills the vertical speed from successive altitudes. */
	protected void calcVSI(FlightData fd) {
		// SKEL
	}

	/** Fills the rate of turn from successive courses. */
	protected void calcROT(FlightData fd) {
		// SKEL
	}
}
