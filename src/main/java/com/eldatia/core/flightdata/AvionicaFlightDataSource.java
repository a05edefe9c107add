/*
 * Reads ARINC 429 words from a data server over TCP and turns selected labels into position,
 * ground speed, course and altitude. The constructor starts one Receiver thread per logger port,
 * and only on the two named Wi-Fi networks. Each Receiver reads 5-byte frames, reorders them into
 * a word for ARINC429.Decode, and updates its own FlightData and Location. Updates are published
 * only once a longitude has set the position. The first publish while this source is not active
 * asks FlightDataManager to choose a source, once per receiver.
 */
package com.eldatia.core.flightdata;

import android.location.Location;
import android.util.Log;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.NetworkState;

import java.io.InputStream;
import java.net.Socket;

public class AvionicaFlightDataSource extends FlightDataSource {

	public static final String NAME = "Avionica";
	
	private int startPort = 2100;
	private int numLoggers = 1;
	
	private String dataServer = "dataserver.example"; 
	
	private class Receiver implements Runnable {
		private String server;
		private int port;
		private int id;
		private boolean asked = false;
		private FlightData fd = new FlightData();
		private Location loc = new Location("avionica");
		
		public Receiver(String server, int port, int id) {
			this.server = server;
			this.port = port;
			this.id = id;
		}

		public void run() {
			Socket client = null;
			
			byte [] buf = new byte[5];
			byte [] word = new byte[5];
			InputStream is = null;
			
			try {
				client = new Socket(this.server, this.port);
				is = client.getInputStream();
				
				int len;
				int got = 0;
				
				ARINC429.Decoded res = new ARINC429.Decoded();
				
				// A frame that a read hands over in pieces is gathered before it is decoded; -1 at
				// end of stream ends this receiver.
				while ((len = is.read(buf, got, 5 - got)) > 0) {
					if ((got += len) < 5)
						continue;
					got = 0;
					// A frame with a bad start byte is only logged, then decoded like any other.
					if ((buf[0] & 0x95) != 0x95) {
						Log.e("Avionica", "Channel " + this.id + " didn't start with 0x95 but " + (buf[0] &0xff) + ": " + 
								String.format("%02x %02x %02x %02x %02x", buf[0], buf[1], buf[2], buf[3], buf[4]));
					}
										
					// Drops byte 0 and reverses bytes 1 to 4, so buf[1] becomes the label byte.
					// word is rebuilt every frame, so Decode's in-place inversion never touches
					// buf or carries over between frames.
					word[3] = buf[1];
					word[2] = buf[2];
					word[1] = buf[3];
					word[0] = buf[4];
					
					ARINC429.Decode(res, word, 0, true);

					Log.v("Avionica","Channel " + this.id + " label " + String.format("%03o", res.label) + " bcd = " + res.bcd + "/" + res.bcdFull + 
							", bcn = " + res.bcn + "/" + res.bcnFull + ", " +
							ARINC429.flag2str(res.bcdFlag) + "/" + ARINC429.flag2str(res.bcnFlag) +
							String.format("[ %02x %02x %02x %02x %02x ]", buf[0], buf[1], buf[2], buf[3], buf[4]));
							
					// BNR words scaled to their ARINC 429 ranges: position and track 180 degrees,
					// ground speed 4096 kt, baro corrected altitude 131072 ft
					double v = res.bcn / 262144.0;
					switch (res.label) {
					case 0310: loc.setLatitude(v * 180); break;
					// loc is one object reused for every word, so the position already handed to
					// fd changes with each later latitude or longitude.
					case 0311: loc.setLongitude(v * 180); fd.LOC = loc; break;
					// Converts knots to metres per second, as 1 m/s is 1.9438444 kt; the altitude
					// case below converts feet to metres.
					case 0312: fd.GS = v * 4096 / 1.9438444; break;
					case 0313: fd.setDblFieldViaFilter(FlightData.Fields.COURSE, v * 180); calcMagCrs(fd); calcROT(fd); break;
					case 0204: fd.ALT = v * 131072 * 0.3048; calcVSI(fd); break;
					}
					if (fd.LOC == null) continue;
					
					if (!FlightDataManager.isActive(AvionicaFlightDataSource.this) && !this.asked) {
						this.asked = true;
						isDeviceAvailable = true;
						FlightDataManager.choose();
					}
					
					flightDataChanged(fd);
				}
				
				Log.e("Avionica", "bad read " + len);
				is.close();
				client.close();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (client != null)
						client.close();
				} catch (Exception e1) { }
			}
		}
	}
	
	
	public AvionicaFlightDataSource(BaseActivity baseActivity) {
		super(NAME, baseActivity);
		String ssid = NetworkState.getSSID() == null ? "" : NetworkState.getSSID().toLowerCase();
		// Off those two networks, the constructor returns without starting any receiver.
		if (!NetworkState.active() || !(ssid.equals("hangarnet") || ssid.equals("satlink")))
			return;
		
		for (int logger = 0; logger < numLoggers; logger++) {
			BaseActivity.backgroundTaskLong(new Thread(new Receiver(dataServer, startPort + logger, logger), "Avionica Flight Data Source"));
		}
	}
}
