/*
 * Supplies GDL90Weather with raw data received as UDP datagrams. activate opens the socket with a
 * receive timeout before starting the base class, and deactivate stops the base class before
 * closing the socket. getRawData blocks for at most the timeout and reports zero length on a
 * timeout or an error.
 */
package com.eldatia.core.weather;

import android.util.Log;

import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.ErrorDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UDPGDL90Weather extends GDL90Weather {
	private int                 port = 43211;
	private DatagramSocket      udpSocket;
	private int                 timeout = 5 * 1000;
	
	public UDPGDL90Weather(EldaTiaActivity activity, Runnable refreshMap, Database db, String name) {
		super(activity, refreshMap, db, name);
	}

	public UDPGDL90Weather(EldaTiaActivity activity, Runnable refreshMap, Database db, String name, int port, int timeout) {
		super(activity, refreshMap, db, name);
		this.port = port;
		this.timeout = timeout;
	}

	@Override
	public synchronized void activate() {
		if (port > 0 && timeout > 0) {
			try {
				udpSocket = new DatagramSocket(port);
				udpSocket.setSoTimeout(timeout);
			} catch (SocketException se) {
				getHandler().post(new ErrorDialog(baseActivity, "Error", "Cannot create UDP socket for " + name + " packets", se));
				// Returning here skips super.activate, so the base class never starts without a
				// socket.
				return;
			}
		}
		
		super.activate();
	}
	
	@Override
	public synchronized void deactivate() {
		super.deactivate();
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
	}
	
	@Override
	protected void getRawData(RawGDL90Data raw) {
		// A new buffer per call means data handed out earlier is never overwritten; 65536 bytes
		// covers any UDP payload.
		byte[]			    frame = new byte[65536];
		DatagramPacket      pkt = new DatagramPacket(frame, frame.length);
		
		try {
			udpSocket.receive(pkt);
			
			// getData returns the whole buffer, so only the first raw.length bytes are valid.
			raw.data = pkt.getData();
			raw.length = pkt.getLength();
		} catch (Exception e) {					
			raw.length = 0;
			raw.data = null;
			
			// Timeouts are normal when no traffic arrives, so only other errors are logged.
			if (!(e instanceof SocketTimeoutException))
				Log.v("EldaTia" + name, "socket error " + e);
		}
	}
}
