/*
 * Reads NMEA sentences from a Bluetooth GPS over an RFCOMM serial link and turns them into flight
 * data. The constructor registers with BluetoothManager and starts recheck, which polls once a
 * second until Bluetooth is on. setDevice then takes the first device offered, and connect starts
 * a thread that executes run. run assembles lines: GGA sentences set position and altitude, and
 * RMC sentences add speed and course and then publish. The connecting and connected flags,
 * together with a one-second throttle, keep a second reader thread from starting while one is
 * connecting or connected.
 */
package com.eldatia.core.flightdata;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.Location;
import android.util.Log;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BluetoothManager;

import java.io.IOException;
import java.io.InputStream;

public class BluetoothGPSDataSource extends FlightDataSource implements Runnable {

	public static final String NAME = "BT-GPS";
	
	private boolean hasBeenEnabled = false;
	/**
	 * The standard Serial Port Profile UUID.
	 */
	private final static String UUID = "00001101-0000-1000-8000-00805F9B34FB";
	private BluetoothDevice gpsDevice = null;
	private long lastGPSConnect = 0;
	private boolean connecting = false;
	private boolean connected = false;
	private boolean debug = false;
	private BluetoothSocket bts = null;
	private boolean ended = false;
	private Location gpsloc;
	private boolean asked = false;
	
	public BluetoothGPSDataSource(BaseActivity baseActivity) {
		super(NAME, baseActivity);

		gpsloc = new Location("btgps");
		
		BluetoothManager.setGPS(this);
		BluetoothManager.run(baseActivity, getClass());
		recheck.run();
	}

	FlightData btgpsfd = new FlightData();
	
	private void process(byte [] buf, int len) {
		String line = new String(buf,0,len); 
		if (debug)
			Log.v("BluetoothGPS", "GPS Received = " + line);
		String [] fields = line.split(",");
		
		if (fields[0].equals("$GPGGA") && fields.length > 9 && fields[2].length() > 0) {
			try {
				// Latitude arrives as ddmm.mmmm; for example, "4807.038" gives 48 + 7.038/60 =
				// 48.1173. The longitude below uses three degree digits.
				Double lat = Double.parseDouble(fields[2].substring(0,2)) + (Double.parseDouble(fields[2].substring(2))/60);
				if (fields[3].equals("S"))
					lat = -lat;
				Double lon = Double.parseDouble(fields[4].substring(0,3)) + (Double.parseDouble(fields[4].substring(3))/60);
				if (fields[5].equals("W"))
					lon = -lon;
				// Every parse runs before any setter, so a malformed sentence leaves gpsloc
				// unchanged.
				Double alt = Double.parseDouble(fields[9]);
				gpsloc.setLatitude(lat);
				gpsloc.setLongitude(lon);
				gpsloc.setAltitude(alt);
				btgpsfd.ALT = alt;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} 
		} else if (fields[0].equals("$GPRMC") && fields.length > 8 && fields[7].length() > 0 && btgpsfd.ALT != null) {
			try {
				float speed = Float.parseFloat(fields[7]);
				float course = Float.parseFloat(fields[8]);
				gpsloc.setBearing(course);
				// Speed arrives in knots and is stored in metres per second.
				gpsloc.setSpeed(speed / 1.9438444f);
				btgpsfd.LOC = gpsloc;			
				btgpsfd.setDblFieldViaFilter(FlightData.Fields.COURSE, course);
				btgpsfd.GS = (double) (speed / 1.9438444f);
				calcMagCrs(btgpsfd);
				calcVSI(btgpsfd);
				calcROT(btgpsfd);				

				if (!FlightDataManager.isActive(this) && !this.asked) {
					this.asked = true;
					isDeviceAvailable = true;
					FlightDataManager.choose();
				}
				
				flightDataChanged(btgpsfd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void run() {
		
		InputStream is = null;
		if (debug)
			Log.v("BluetoothGPS", "Starting thread for BT-GPS!");
		
		// Try to open a connection
		try {
			try {
				bts = gpsDevice.createInsecureRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
			} catch (NoSuchMethodError e){
				// Fallback for platforms whose BluetoothDevice lacks the insecure socket method.
				bts = gpsDevice.createRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
			}
			bts.connect();
			is = bts.getInputStream();
			if (debug)
				Log.v("BluetoothGPS", "Connected to Bluetooth GPS!");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (bts != null)
					bts.close();
			} catch (Exception e1) { }
			bts = null;
		}
		
		if (bts != null && is != null) {
			int ch;
			// -1 means no CR has been seen yet, so the partial sentence before the first CR is
			// discarded.
			int lineLength = -1;
			byte buf[] = new byte[80];
			
			connected = true;
			connecting = false;
			
			while (!ended) {
				try {
					// Simple reads (no buffering needed here):
					ch = is.read();
					if (ch < 0)
						break; // the GPS closed the link
					if (ch == 13) {
						if (lineLength > -1) {
							process(buf, lineLength);
						}
						lineLength = 0;
					}
					
					// Control characters such as LF are dropped. Once 79 bytes are stored, the
					// last slot is overwritten, so process receives at most 79 bytes.
					if (lineLength > -1 && ch > 31) {
						buf[lineLength] = (byte) ch;
						
						if (lineLength < (buf.length-1))
							lineLength++;
					}
				} catch (Exception e) {
					break;
				}
			}	
			
			// try to close the port.
			try {
				is.close();
				bts.close();
			} catch (IOException ioe) {}
			bts = null;
			connected = false;
		}
		
		else if (bts != null){
			try {
				bts.close();
				bts = null;
			} catch (IOException ioe) {}
		}
		
		connecting = false;
		// Reached however the link ends; it marks the source unavailable and clears connecting so
		// that connect can start a new thread.
		isDeviceAvailable = false;
	}
		
	private void connect() {
		if (this.connecting || this.connected)
			return;
		
		// lastGPSConnect is updated before the device check, so even a call made with no device
		// starts the one-second wait.
		if (System.currentTimeMillis() - lastGPSConnect < 1000)
			return;
		lastGPSConnect = System.currentTimeMillis();
		connecting = true;

		if (gpsDevice == null) {
			connecting = false;
			return;
		}
		
		BaseActivity.backgroundTaskLong(new Thread(this, "Bluetooth Flight Data Source"));
	}
	
	
	private final Runnable recheck = new Runnable() {
		@Override
		public void run() {
			if (!BluetoothGPSDataSource.this.hasBeenEnabled) {
				if (BluetoothManager.bluetoothEnabled()) {
					BluetoothGPSDataSource.this.hasBeenEnabled = true;
					BluetoothManager.run(BluetoothGPSDataSource.this.baseActivity, this.getClass());
				} else {
					// Reposts itself each second until Bluetooth is on, then stops.
					BluetoothGPSDataSource.this.baseActivity.postDelayed(BluetoothGPSDataSource.this.recheck, 1000);
				}
			}
		}
	};

	public void setDevice(BluetoothDevice btDevice) {
		// Only the first device is kept; later calls are ignored while one is set.
		if (this.gpsDevice == null) {
			this.gpsDevice = btDevice;
			connect();
		}
	}
}
