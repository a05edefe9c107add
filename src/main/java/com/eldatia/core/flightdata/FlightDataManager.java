/*
 * A static registry of flight data sources, kept by name in insertion order, plus listener lists
 * per activity and one active source. start resets everything, registers the device and Bluetooth
 * GPS, and runs the watchdog every second on the main looper. Each watchdog run re-registers the
 * Avionica source when the network changes, retries the device listener, and calls choose. choose
 * picks the usable source with the lowest rank, tells listeners only when data appears or
 * disappears, and updates the no-signal notification. Samples reach listeners through dataChanged,
 * and only from the active source.
 */
package com.eldatia.core.flightdata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.NetworkState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers flight data sources and listeners, and chooses the active source.
 */
public class FlightDataManager {
	/** Sources in the order they are preferred when several give data ("ADS-B": a GDL90 receiver's own ship). */
	private static final String[] PREFERRED = {AvionicaFlightDataSource.NAME, BluetoothGPSDataSource.NAME,
		BaronFlightDataSource.NAME, "ADS-B", LocationFlightDataSource.NAME};
	/** A source whose last sample is older than this has stopped. */
	static final long STALE = 5000;

	/**
	 * Keyed by name, so registering a second source with the same name replaces the first.
	 */
	private static final LinkedHashMap<String, FlightDataSource> sources = new LinkedHashMap<>();
	private static final HashMap<BaseActivity, CopyOnWriteArrayList<FlightDataSource.FlightDataListener>> listeners = new HashMap<>();
	private static BaseActivity activity;
	/**
	 * Read without the lock in isActive, dataChanged and getFlightData; volatile makes a new
	 * choice visible to those readers.
	 */
	private static volatile FlightDataSource active;
	private static String userChoice;
	private static Handler handler;
	/**
	 * Reset by start, so the no-signal notice waits STALE after startup before showing.
	 */
	private static long lastFix;
	private static boolean warned;
	private static String ssid;
	private static LocationFlightDataSource device;
	/** The barometric altitude (m MSL) that stands for the sources' own, or null. */
	private static volatile Double baroAlt;

	/** Registers the device's own sources for activity and starts watching them, afresh each call. */
	public static void start(BaseActivity activity) {
		// Dropping the old loop before making a new handler prevents two watchdogs that each
		// repost every second.
		if (handler != null) handler.removeCallbacks(watchdog);
		handler = new Handler(Looper.getMainLooper());
		// Ends the old device source's updates before a new one replaces it.
		if (device != null) device.stop();
		synchronized (FlightDataManager.class) {
			sources.clear();
			active = null;
			userChoice = ssid = null;
			warned = false;
			lastFix = SystemClock.elapsedRealtime();
		}
		setActivity(activity);
		registerDataSource(device = new LocationFlightDataSource(activity));
		registerDataSource(new BluetoothGPSDataSource(activity));
		// The first run is immediate; each run then reposts itself after 1000 ms.
		watchdog.run();
	}

	private static final Runnable watchdog = new Runnable() {
		public void run() {
			// the logger is reached on the networks it names; a new network gets a new receiver
			if (!Objects.equals(ssid, NetworkState.getSSID())) {
				ssid = NetworkState.getSSID();
				unregisterDataSource(AvionicaFlightDataSource.NAME);
				// On a null SSID no Avionica source is registered.
				if (ssid != null) registerDataSource(new AvionicaFlightDataSource(activity));
			}
			// Retries each second until the location request succeeds.
			device.listen();
			choose();
			handler.postDelayed(this, 1000);
		}
	};

	public static synchronized void setActivity(BaseActivity activity) {
		FlightDataManager.activity = activity;
	}

	public static synchronized void registerDataSource(FlightDataSource source) {
		sources.put(source.name, source);
	}

	public static synchronized void unregisterDataSource(String name) {
		sources.remove(name);
	}

	/** True when source is the active source. */
	public static boolean isActive(FlightDataSource source) {
		return source != null && source == active;
	}

	/** The device delivers and its last sample, if any, is fresh. */
	private static boolean usable(FlightDataSource s) {
		// A source that has never sent a sample (lastTime 0) is usable once it is flagged
		// available. Otherwise its last sample must be under 5000 ms old: 4999 ms is usable, 5000
		// is not.
		return s.isDeviceAvailable && (s.lastTime == 0 || SystemClock.elapsedRealtime() - s.lastTime < STALE);
	}

	private static int rank(FlightDataSource s) {
		// The user's pick ranks -1, ahead of every listed name. Unknown names rank
		// PREFERRED.length, and ties keep the earlier-registered source because the comparison is
		// strict.
		if (s.name.equals(userChoice)) return -1;
		for (int i = 0; i < PREFERRED.length; i++)
			if (PREFERRED[i].equals(s.name)) return i;
		return PREFERRED.length;
	}

	/** Chooses the active source among the available ones: the user's pick, else the most preferred. */
	public static void choose() {
		FlightDataSource best = null, old;
		ArrayList<FlightDataSource.FlightDataListener> tell;
		synchronized (FlightDataManager.class) {
			for (FlightDataSource s : sources.values())
				if (usable(s) && (best == null || rank(s) < rank(best))) best = s;
			old = active;
			active = best;
			// The listeners are copied under the lock and called outside it.
			tell = new ArrayList<>(currentListeners());
		}
		// Listeners hear only about changes between no source and some source. A switch between
		// two sources sends nothing; the new source's samples simply start arriving.
		if (best != old && (best == null || old == null)) {
			for (FlightDataSource.FlightDataListener l : tell) {
				if (best == null) l.onFlightDataUnavailable();
				else l.onFlightDataAvailable();
			}
		}
		signal();
	}

	/** The "No GPS signal" notification while no source has given a fix for a while. */
	private static synchronized void signal() {
		if (activity == null || handler == null) return;
		// lost needs both no active source and STALE since the last accepted sample. warned makes
		// each show and kill happen once per change.
		boolean lost = active == null && SystemClock.elapsedRealtime() - lastFix >= STALE;
		if (lost && !warned) BaseActivity.showNotification(activity, BaseActivity.NID_C_GPS_SIGNAL, "No position from any GPS source");
		else if (!lost && warned) BaseActivity.killNotification(activity, BaseActivity.NID_C_GPS_SIGNAL);
		warned = lost;
	}

	private static CopyOnWriteArrayList<FlightDataSource.FlightDataListener> currentListeners() {
		CopyOnWriteArrayList<FlightDataSource.FlightDataListener> l = listeners.get(activity);
		// An activity with no listeners gets a fresh empty list, which is never stored.
		return l == null ? new CopyOnWriteArrayList<FlightDataSource.FlightDataListener>() : l;
	}

	/** A source's new sample: passed to the listeners of the current activity if it is the active one. */
	static void dataChanged(FlightDataSource source, FlightDataSource.FlightData fd) {
		// Samples from other sources are already recorded as lastData and lastTime, which keeps
		// them eligible, but they are not forwarded.
		if (source != active) return;
		synchronized (FlightDataManager.class) {
			lastFix = SystemClock.elapsedRealtime();
		}
		Double baro = baroAlt;
		if (baro != null && fd != null)
			fd.ALT = baro;
		for (FlightDataSource.FlightDataListener l : currentListeners()) l.onFlightDataChanged(fd);
	}

	/** While the barometric altitude is on: its latest value; null when it is off. */
	public static void setBaroAltitude(Double altitude) {
		baroAlt = altitude;
	}

	public static synchronized void registerDataListener(BaseActivity activity, FlightDataSource.FlightDataListener listener) {
		// One list per activity. addIfAbsent keeps a listener from being registered twice.
		if (!listeners.containsKey(activity)) listeners.put(activity, new CopyOnWriteArrayList<FlightDataSource.FlightDataListener>());
		listeners.get(activity).addIfAbsent(listener);
	}

	public static synchronized void unregisterDataListener(BaseActivity activity, FlightDataSource.FlightDataListener listener) {
		CopyOnWriteArrayList<FlightDataSource.FlightDataListener> l = listeners.get(activity);
		// The activity's entry is dropped once its list empties.
		if (l != null && l.remove(listener) && l.isEmpty()) listeners.remove(activity);
	}

	/** The active source's position, or null without a fix. */
	public static Location getLocation() {
		FlightDataSource.FlightData fd = getFlightData();
		return fd == null ? null : fd.LOC;
	}

	/** The active source's last sample, or null. */
	public static FlightDataSource.FlightData getFlightData() {
		FlightDataSource s = active;
		// Null when the active source was chosen before it sent any sample.
		return s == null ? null : s.lastData;
	}

	/** Lets the user pick the source among those that have given data; the pick stays preferred. */
	public static void showSourceChooser(final BaseActivity activity) {
		final ArrayList<String> names = new ArrayList<>();
		ArrayList<String> items = new ArrayList<>();
		synchronized (FlightDataManager.class) {
			for (FlightDataSource s : sources.values()) {
				// Only sources that have sent at least one sample are offered.
				if (s.lastTime == 0) continue;
				names.add(s.name);
				// names and items stay parallel, so the clicked index picks the name.
				items.add(s.name + (s == active ? " (in use)" : usable(s) ? "" : " (no signal)"));
			}
		}
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle("GPS source");
		if (names.isEmpty()) b.setMessage("No GPS source has given a position yet.");
		else b.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// choose applies the pick at once rather than at the next watchdog run. The pick
				// persists until start, but it leads only while that source is usable.
				userChoice = names.get(which);
				choose();
			}
		});
		b.setNegativeButton("Close", null).show();
	}
}
