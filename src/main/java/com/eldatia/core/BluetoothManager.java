package com.eldatia.core;

import com.eldatia.core.flightdata.BluetoothGPSDataSource;

/**
 * Bluetooth device selection for the GPS source: asks for a device and hands it to the source.
 */
public class BluetoothManager {
	public static void setGPS(BluetoothGPSDataSource gps) {
		// SKEL
	}

	/** Lets the user pick a paired device, then calls setDevice on the GPS source. */
	public static void run(BaseActivity activity, Class<?> caller) {
		// SKEL
	}

	public static boolean bluetoothEnabled() {
		// SKEL
		return false;
	}
}
