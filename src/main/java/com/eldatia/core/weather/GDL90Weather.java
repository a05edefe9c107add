/*
 * Runs one Receiver thread that takes blocks from the subclass's getRawData, or from a recording
 * while a playback is open, optionally writes them to a new recording, and hands the decoded GDL90
 * messages to process. process updates the receiving indicator and statistics, sends the ownship
 * position to FlightDataManager through Ownship, passes traffic reports to the activity, and puts
 * uplinked METARs and TAFs into the weather caches. activate starts the thread; deactivate stops
 * it and closes the recording, the playback and the ownship source. The recording and playback
 * streams are changed only under the object's lock.
 */
package com.eldatia.core.weather;

import android.location.Location;
import android.util.Log;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.DataStats;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.ErrorDialog;
import com.eldatia.core.GDL90;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Weather (FIS-B) and traffic from a GDL90 (ADS-B) receiver, read by a background thread.
 * Recordings (paths.adsbdir/*.adsb) hold each received block as: int ms since the start, int
 * length, the bytes.
 */
public abstract class GDL90Weather extends Weather {
	/** The receiver's name, for messages. */
	protected String name;

	/**
	 * Null while stopped; activate starts a thread only when there is none.
	 */
	private Receiver receiver;
	private final GDL90 gdl90 = new GDL90();
	private final Ownship ownship;
	/**
	 * Mirrors the ADS-B indicator, so the indicator is switched only when the state changes.
	 */
	private boolean receiving = false;
	/**
	 * Geometric altitude from the last geo-altitude message, Integer.MIN_VALUE until one arrives.
	 */
	private int geoAltFt = Integer.MIN_VALUE;
	private DataOutputStream recording;
	private long recordingStart;
	/**
	 * Volatile because the Receiver reads it without the lock; while it is non-null, playback
	 * replaces the receiver's data.
	 */
	private volatile DataInputStream playback;
	/**
	 * -1 until the first block sets the pace.
	 */
	private long playbackStart;

	public GDL90Weather(EldaTiaActivity activity, Runnable refreshMap, Database db, String name) {
		super(activity, refreshMap, db);
		this.name = name;
		ownship = new Ownship(name, activity);
	}

	/** Starts the reader thread. */
	@Override
	public synchronized void activate() {
		if (receiver == null)
			receiver = BaseActivity.backgroundTaskLong(new Receiver());
		super.activate();
	}

	/** Stops the reader thread. */
	@Override
	public synchronized void deactivate() {
		super.deactivate();
		if (receiver != null) {
			// The thread sees stop after its current read or sleep and ends; a later activate
			// starts a fresh thread.
			receiver.stop = true;
			receiver = null;
		}
		stopRecording();
		stopPlayback();
		ownship.remove();
		if (receiving)
			baseActivity.indicatorADSBactive(receiving = false);
	}

	/** Reads the next block of data; length 0 when nothing arrived. */
	protected abstract void getRawData(RawGDL90Data raw);

	@Override
	public void setupMapLayer(EldaTiaActivity window, ImageViewer map) {
		// the uplinked reports go to the stores; there is no map layer of its own
		weatherLayer = null;
	}

	@Override
	protected void setUpdates() {
		super.setUpdates(false);
	}

	/** Records the received data to a new file in paths.adsbdir until stopRecording. */
	public synchronized void startRecording() {
		if (recording != null)
			return;
		// Named by the start time, so each call gets its own file.
		File file = new File(baseActivity.paths.adsbdir, new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".adsb");
		try {
			baseActivity.paths.adsbdir.mkdirs();
			recording = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			recordingStart = System.currentTimeMillis();
			BaseActivity.showNotification(baseActivity, BaseActivity.NID_I_ADSB_RECORDING, "Recording " + name + " to " + file.getName());
		} catch (IOException e) {
			getHandler().post(new ErrorDialog(baseActivity, "Error", "Cannot record " + name + " data", e));
		}
	}

	public synchronized void stopRecording() {
		if (recording == null)
			return;
		try {
			recording.close();
		} catch (IOException e) {
			Log.v("EldaTia" + name, "closing recording " + e);
		}
		recording = null;
		BaseActivity.killNotification(baseActivity, BaseActivity.NID_I_ADSB_RECORDING);
	}

	/** Plays a recording back in place of the received data, at its own pace, until its end. */
	public synchronized void startPlayback(File file) {
		// Closing any earlier playback first wakes its waiting block, so only the new stream is
		// read.
		stopPlayback();
		try {
			playback = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			playbackStart = -1;
			BaseActivity.showNotification(baseActivity, BaseActivity.NID_I_ADSB_PLAYBACK, "Playing back " + file.getName());
		} catch (IOException e) {
			getHandler().post(new ErrorDialog(baseActivity, "Error", "Cannot play back " + file.getName(), e));
		}
	}

	public synchronized void stopPlayback() {
		if (playback == null)
			return;
		try {
			playback.close();
		} catch (IOException e) {
			Log.v("EldaTia" + name, "closing playback " + e);
		}
		playback = null;
		// Wakes readPlayback from its wait so it sees that the stream has changed.
		notifyAll();
		BaseActivity.killNotification(baseActivity, BaseActivity.NID_I_ADSB_PLAYBACK);
	}

	/** The next block of the recording, when it is due; the end of the file stops the playback. */
	private void readPlayback(DataInputStream in, RawGDL90Data raw) {
		try {
			int t = in.readInt();
			// paced from the first block, whenever the reader gets to it
			if (playbackStart < 0)
				playbackStart = System.currentTimeMillis() - t;
			long due = playbackStart + t;
			raw.data = new byte[in.readInt()];
			in.readFully(raw.data);
			raw.length = raw.data.length;
			// stopPlayback cuts the wait short and the block is dropped
			synchronized (this) {
				// wait releases the lock, so stopping or starting a playback can run meanwhile and
				// end the wait early.
				for (long ms; playback == in && (ms = due - System.currentTimeMillis()) > 0; )
					wait(ms);
			}
			if (playback != in)
				raw.length = 0;
		} catch (IOException | InterruptedException e) {
			// The end of the file makes readInt throw EOFException, which ends the playback; the
			// receiver then goes back to getRawData.
			raw.length = 0;
			if (playback == in)
				stopPlayback();
		}
	}

	private synchronized void record(RawGDL90Data raw) {
		if (recording == null)
			return;
		try {
			// Time since startRecording, written as an int before the length and the bytes.
			recording.writeInt((int) (System.currentTimeMillis() - recordingStart));
			recording.writeInt(raw.length);
			recording.write(raw.data, 0, raw.length);
		} catch (IOException e) {
			getHandler().post(new ErrorDialog(baseActivity, "Error", "Cannot record " + name + " data", e));
			stopRecording();
		}
	}

	private class Receiver extends Thread {
		volatile boolean stop;

		Receiver() {
			super("GDL90 " + name);
		}

		public void run() {
			RawGDL90Data raw = new RawGDL90Data();
			while (!stop) {
				// Read once per block, so a playback started or stopped meanwhile does not mix
				// sources within one block.
				DataInputStream in = playback;
				if (in != null)
					readPlayback(in, raw);
				else
					getRawData(raw);
				// Length 0 from either source turns the indicator off until the next heartbeat.
				if (raw.length == 0) {
					if (receiving)
						baseActivity.indicatorADSBactive(receiving = false);
					// nothing arrived, or there is no socket: don't spin
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					continue;
				}
				// Recorded before decoding, so played-back data is recorded again while recording
				// is on.
				record(raw);
				for (byte[] m : gdl90.decode(raw.data, raw.length)) {
					try {
						process(m);
					} catch (RuntimeException e) {
						// a short or odd message must not end the reader
						Log.v("EldaTia" + name, "message " + m[0] + ": " + e);
					}
				}
			}
		}
	}

	private void process(byte[] m) {
		switch (m[0]) {
		case GDL90.HEARTBEAT:
			DataStats stats = new DataStats();
			stats.received = gdl90.received;
			stats.dropped = gdl90.dropped;
			// The counters are reset, so each heartbeat reports the messages received since the
			// previous one.
			gdl90.received = gdl90.dropped = 0;
			baseActivity.indicateADSBreceiving(stats);
			if (!receiving)
				baseActivity.indicatorADSBactive(receiving = true);
			break;
		case GDL90.OWNSHIP_GEO_ALT:
			// Two bytes in 5 ft steps with the high byte signed; for example, 0x01 0x00 gives 256
			// * 5 = 1280 ft.
			geoAltFt = ((m[1] << 8) | (m[2] & 0xff)) * 5;
			break;
		case GDL90.OWNSHIP:
			GDL90.OtherTrafficReport own = GDL90.parseReport(m);
			if (own != null)
				ownship.report(own);
			break;
		case GDL90.TRAFFIC:
			GDL90.OtherTrafficReport t = GDL90.parseReport(m);
			if (t != null)
				baseActivity.reportTraffic(t);
			break;
		case GDL90.UPLINK:
			for (String r : GDL90.uplinkText(m)) {
				if (r.startsWith("METAR ") || r.startsWith("SPECI "))
					cacheMetar(r);
				else if (r.startsWith("TAF"))
					cacheTaf(r.replace("TAF.AMD", "TAF AMD"));
			}
			break;
		}
	}

	/** The own position from the ownship reports, offered to FlightDataManager under the receiver's name. */
	private class Ownship extends FlightDataSource {
		private FlightData fd = new FlightData();

		Ownship(String name, BaseActivity activity) {
			super(name, activity);
		}

		void report(GDL90.OtherTrafficReport r) {
			Location loc = new Location("gdl90");
			loc.setLatitude(r.lat);
			loc.setLongitude(r.lon);
			loc.setBearing(r.track);
			// The geometric altitude wins over the report's altitude; feet become metres and knots
			// become m/s for Location and FlightData.
			int altFt = geoAltFt != Integer.MIN_VALUE ? geoAltFt : r.alt;
			if (altFt != Integer.MIN_VALUE) {
				loc.setAltitude(altFt * 0.3048);
				fd.ALT = altFt * 0.3048;
			}
			if (r.speed != Integer.MIN_VALUE) {
				loc.setSpeed(r.speed / 1.9438444f);
				fd.GS = (double) (r.speed / 1.9438444f);
			}
			fd.LOC = loc;
			fd.setDblFieldViaFilter(FlightData.Fields.COURSE, r.track);
			calcMagCrs(fd);
			calcVSI(fd);
			calcROT(fd);
			// The first report registers this source and lets FlightDataManager choose again;
			// remove undoes both.
			if (!isDeviceAvailable) {
				isDeviceAvailable = true;
				FlightDataManager.registerDataSource(this);
				FlightDataManager.choose();
			}
			flightDataChanged(fd);
		}

		void remove() {
			if (isDeviceAvailable) {
				isDeviceAvailable = false;
				FlightDataManager.unregisterDataSource(name);
				FlightDataManager.choose();
			}
		}
	}
}
