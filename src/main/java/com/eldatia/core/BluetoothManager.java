/*
 * Keeps the GPS source in a static field. When run, it shows a dialog of paired Bluetooth devices
 * and passes the chosen one to that source's setDevice.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import com.eldatia.core.flightdata.BluetoothGPSDataSource;

import java.util.ArrayList;

/**
 * Bluetooth device selection for the GPS source: asks for a device and hands it to the source.
 */
public class BluetoothManager {
	private static BluetoothGPSDataSource gps;
	/**
	 * Holds the last dialog shown; while it is still showing, run does nothing, so only one
	 * chooser is open.
	 */
	private static AlertDialog chooser;

	public static void setGPS(BluetoothGPSDataSource gps) {
		BluetoothManager.gps = gps;
	}

	/** Lets the user pick a paired device, then calls setDevice on the GPS source. */
	public static void run(BaseActivity activity, Class<?> caller) {
		// without Bluetooth the source's recheck calls again once it is on
		if (gps == null || !bluetoothEnabled() || (chooser != null && chooser.isShowing())) return;
		final ArrayList<BluetoothDevice> devices = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		try {
			for (BluetoothDevice d : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
				devices.add(d);
				// devices and names grow together, so the dialog's item index picks the matching
				// device; a device without a name is listed by its address.
				names.add(d.getName() != null ? d.getName() : d.getAddress());
			}
		} catch (SecurityException e) {
			// Without permission to read the paired devices, no dialog is shown.
			return;
		}
		if (devices.isEmpty()) return;
		// The source is captured now, so a later setGPS does not change where this dialog's choice
		// goes.
		final BluetoothGPSDataSource source = gps;
		chooser = new AlertDialog.Builder(activity).setTitle("Bluetooth GPS")
			.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					source.setDevice(devices.get(which));
				}
			}).setNegativeButton("None", null).show();
	}

	public static boolean bluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
}
