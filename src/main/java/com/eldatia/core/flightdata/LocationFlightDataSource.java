/*
 * Wraps the Android location service's GPS updates. The constructor tries to subscribe, and the
 * manager's watchdog retries through listen. Each fix fills one reused FlightData, computes the
 * rates, marks the source available, and publishes it.
 */
package com.eldatia.core.flightdata;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.eldatia.core.BaseActivity;

/**
 * The device's own GPS, through Android's location service.
 */
public class LocationFlightDataSource extends FlightDataSource implements LocationListener {
	public static final String NAME = "Device GPS";

	private final FlightData fd = new FlightData();
	/**
	 * Limits the early choose below to one per instance.
	 */
	private boolean asked = false;
	private boolean listening = false;

	public LocationFlightDataSource(BaseActivity baseActivity) {
		super(NAME, baseActivity);
		listen();
	}

	/** Asks for updates; without the location permission yet, the next call tries again. */
	void listen() {
		if (listening) return;
		try {
			LocationManager lm = (LocationManager) baseActivity.getSystemService(Context.LOCATION_SERVICE);
			// Asks for updates at least 1000 ms apart, with no minimum distance, delivered on the
			// main looper.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
			listening = true;
		} catch (Exception e) {
			// no permission (yet) or no GPS: the watchdog calls again
		}
	}

	/**
	 * The manager calls this before a new device source replaces this one.
	 */
	void stop() {
		((LocationManager) baseActivity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		fd.LOC = location;
		// A missing altitude or speed becomes null, so calcVSI skips and VSI keeps its earlier
		// value.
		fd.ALT = location.hasAltitude() ? location.getAltitude() : null;
		fd.GS = location.hasSpeed() ? (double) location.getSpeed() : null;
		// Without a bearing, the filtered course from earlier fixes stays.
		if (location.hasBearing()) fd.setDblFieldViaFilter(FlightData.Fields.COURSE, location.getBearing());
		calcMagCrs(fd);
		calcVSI(fd);
		calcROT(fd);
		isDeviceAvailable = true;
		// The first fix triggers a choice at once rather than up to a second later, so this very
		// sample can be forwarded if the source is chosen.
		if (!FlightDataManager.isActive(this) && !asked) {
			asked = true;
			FlightDataManager.choose();
		}
		flightDataChanged(fd);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
