/*
 * Drives the flight data sources of WebEldaTiaActivity under Robolectric: the device GPS through
 * simulated locations, a paired Bluetooth GPS whose socket input is fed an NMEA file, a logger
 * reached over a named Wi-Fi, and the barometric altimeter. Every test starts a new activity,
 * grants the needed permissions and registers a listener that keeps the latest FlightData in last,
 * or null once data becomes unavailable. The tests then advance the main looper, either by idling
 * it or through await, so that timers and background threads can deliver, and then check last or
 * FlightDataManager.getLocation.
 */
package com.eldatia.core.flightdata;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.eldatia.core.AirportDataTest;
import com.eldatia.core.BaroAltimeter;
import com.eldatia.core.BaseActivity;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.NetworkState;
import com.eldatia.core.R;
import com.eldatia.core.WeatherJobsTest;
import com.eldatia.web.WebEldaTiaActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlightDataTest.PairedGps.class)
public class FlightDataTest {
	/** The paired Bluetooth GPS: Robolectric's socket shadow carries the NMEA the test feeds it. */
	@Implements(BluetoothDevice.class)
	public static class PairedGps extends ShadowBluetoothDevice {
		/**
		 * The insecure call is routed to the secure one, so the app gets the shadow's socket for
		 * the device, which the test can then feed.
		 */
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	/**
	 * Both files are deleted after each test, so one test's logger frames can't reach the next
	 * test.
	 */
	private static final File LOGGER = new File("target/standin-data/avionica.txt");
	private static final File STALL = new File("target/standin-data/avionica-stall.txt");
	private ActivityController<WebEldaTiaActivity> controller;
	private WebEldaTiaActivity activity;
	/**
	 * It is volatile because the listener may be called on a source's thread while the test thread
	 * polls it.
	 */
	private volatile FlightDataSource.FlightData last;
	private final FlightDataSource.FlightDataListener listener = new FlightDataSource.FlightDataListener() {
		public void onFlightDataAvailable() {}
		public void onFlightDataUnavailable() { last = null; }
		public void onFlightDataChanged(FlightDataSource.FlightData fd) { last = fd; }
	};

	@Before
	public void start() throws Exception {
		// a new process: no weather sources nor file cache of earlier starts
		WeatherJobsTest.endEarlierWeather();
		// The file cache is static, so without this reset it would outlive the activity of an
		// earlier test.
		BaseActivity.fileCache = null;
		controller = Robolectric.buildActivity(WebEldaTiaActivity.class).setup();
		activity = controller.get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.POST_NOTIFICATIONS);
		// the main screen has started the flight data; the device GPS listens once allowed
		FlightDataManager.registerDataListener(activity, listener);
		// One second of looper time lets the sources that have just started run the work they
		// posted first.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@After
	public void stop() {
		LOGGER.delete();
		STALL.delete();
		WeatherJobsTest.unsupply();
		controller.pause().stop().destroy();
	}

	/**
	 * Polls up to 250 times, 20 ms apart, which is about five seconds, and idles the main looper
	 * each time so that callbacks posted from background threads are delivered; it fails if the
	 * condition still doesn't hold.
	 */
	private void await(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 250 && !ok.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(ok.getAsBoolean());
	}

	private void deviceFix() {
		deviceFix(37.6, -122.4);
	}

	private void deviceFix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(150);
		l.setSpeed(40);
		l.setBearing(90);
		// The timestamp is now, so the fix counts as current and not as an old one.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(getMainLooper()).idle();
	}

	/** Bluetooth comes on, the user picks the paired GPS; its NMEA stream then flows through the socket. */
	private BluetoothSocket pairBluetoothGps() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice gps = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(gps).setName("GPS 10");
		// The bonded set must be in place before Bluetooth comes on, because the dialog shown
		// after that lists the bonded devices, and item 0 must be this GPS.
		shadowOf(adapter).setBondedDevices(Collections.singleton(gps));
		shadowOf(adapter).setEnabled(true);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("GPS 10", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The test expects this to be the socket the app opened, so the bytes written into its
		// feeder reach the app's reader.
		BluetoothSocket socket = gps.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		sendNmea(socket);
		return socket;
	}

	private void sendNmea(BluetoothSocket socket) throws Exception {
		// The path is relative to the working directory, the project root.
		shadowOf(socket).getInputStreamFeeder().write(Files.readAllBytes(Paths.get("src/test/resources/flightdata/gps.nmea")));
	}

	@Test
	public void deviceGps() {
		deviceFix();
		assertEquals(LocationManager.GPS_PROVIDER, FlightDataManager.getLocation().getProvider());
		assertEquals(37.6, last.LOC.getLatitude(), 1e-9);
		assertEquals(40, last.GS, 1e-6);
		assertEquals(150, last.ALT, 1e-6);
		assertEquals(90, last.CRS, 1e-6);
		// magnetic course: east variation near San Francisco
		assertEquals(77, last.magCRS, 2);
	}

	@Test
	public void bluetoothGps() throws Exception {
		BluetoothSocket socket = pairBluetoothGps();
		await(() -> last != null);
		assertEquals("btgps", last.LOC.getProvider());
		assertEquals(37.5, last.LOC.getLatitude(), 1e-9);
		assertEquals(-122.25, last.LOC.getLongitude(), 1e-9);
		assertEquals(305, last.ALT, 1e-9);
		// GS is in metres per second: 120 knots divided by 1.9438444 knots per m/s is about 61.73.
		assertEquals(120 / 1.9438444, last.GS, 1e-4);
		assertEquals(270, last.CRS, 1e-6);
		// the GPS closes the link: the source lets it go
		shadowOf(socket).getInputStreamFeeder().close();
		await(() -> !socket.isConnected());
	}

	@Test
	public void avionicaLogger() throws Exception {
		// The frames the logger source reads, one per line; they must yield the position, speed,
		// track and altitude checked below.
		Files.write(LOGGER.toPath(), "310 37.5 180\n311 -122.25 180\n312 120 4096\n313 -90 180\n204 1000 131072\n".getBytes());
		// the first frame comes in two pieces
		Files.write(STALL.toPath(), "3".getBytes());
		// the logger is reached on its own Wi-Fi only
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("hangarnet");
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// The broadcast makes NetworkState read the connection again, so the new SSID becomes
		// known and the logger source can start.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> "hangarnet".equals(NetworkState.getSSID()));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The altitude is awaited as well, since a position can arrive before the altitude frame.
		await(() -> last != null && last.ALT != null);
		assertEquals("avionica", last.LOC.getProvider());
		assertEquals(37.5, last.LOC.getLatitude(), 0.001);
		assertEquals(-122.25, last.LOC.getLongitude(), 0.001);
		assertEquals(120 / 1.9438444, last.GS, 0.01);
		assertEquals(270, last.CRS, 0.01);
		// 304.8 m is 1000 ft.
		assertEquals(304.8, last.ALT, 0.5);
	}

	@Test
	public void managerPrefersBluetoothAndFallsBackToDeviceGps() throws Exception {
		deviceFix();
		assertEquals(LocationManager.GPS_PROVIDER, last.LOC.getProvider());
		pairBluetoothGps();
		await(() -> "btgps".equals(last.LOC.getProvider()));
		// the Bluetooth GPS falls silent; the device GPS goes on once a second
		for (int s = 0; s < 7; s++) {
			deviceFix();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(LocationManager.GPS_PROVIDER, last.LOC.getProvider());
		assertEquals(LocationManager.GPS_PROVIDER, FlightDataManager.getLocation().getProvider());
	}

	@Test
	public void gpsSignalNotificationAndSourceChooser() throws Exception {
		BluetoothSocket socket = pairBluetoothGps();
		await(() -> last != null);
		deviceFix();
		// Three seconds with both sources fresh must show no warning.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(BaseActivity.NID_C_GPS_SIGNAL));
		// both fall silent
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		Notification n = shadowOf(nm).getNotification(BaseActivity.NID_C_GPS_SIGNAL);
		assertEquals("No GPS signal or signal suspect", n.extras.getString("android.title"));
		assertNull(FlightDataManager.getLocation());
		// its action: the sources that have given a position; the user picks the device's own
		controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {"Device GPS (no signal)", "BT-GPS (no signal)"}, chooser.getItems());
		chooser.clickOnItem(0);
		// both come back (the Bluetooth GPS's lines all read): the pick wins over the preferred one
		sendNmea(socket);
		// Waits until the app has read the whole NMEA stream, so the Bluetooth source is live
		// again before the device fix comes.
		await(() -> { try { return socket.getInputStream().available() == 0; } catch (IOException e) { return false; } });
		deviceFix();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(nm).getNotification(BaseActivity.NID_C_GPS_SIGNAL));
		assertEquals(LocationManager.GPS_PROVIDER, FlightDataManager.getLocation().getProvider());
	}

	@Test
	public void baroAltitude() throws Exception {
		// the METARs of the data server's feed, near Seattle
		AirportDataTest.buildDatabase(activity.paths.dbloc, "", "");
		// The airports database has to exist before the weather cache loads and before the feeds
		// are supplied and fetched on the connectivity broadcast.
		WeatherJobsTest.await(WeatherJobsTest::cacheLoaded);
		WeatherJobsTest.supplyFeeds(activity);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		WeatherJobsTest.await(() -> activity.getWeatherSource().getMetars(WeatherJobsTest.SEATTLE).size() == 2);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(sm).addSensor(baro);
		// the user turns on the barometric altitude
		prefs.edit().putBoolean("useBaro", true).commit();
		// Pause and resume make the activity read the useBaro setting again and start listening to
		// the pressure sensor.
		controller.pause().resume();
		// Worked figure: 29.92 × 33.86 = 1013.1 hPa, 954.6 / 1013.1 = 0.9423, raised to 1/5.255
		// gives 0.9887, and 44330 × (1 − 0.9887) is about 500 m.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(baro, new float[] {954.6f}).build());
		// standard setting 29.92: 954.6 hPa is about 500 m
		assertEquals(500, BaroAltimeter.getAltitude(), 5);
		// the aircraft nearest KBFI (A3002): its timer takes that setting
		deviceFix(47.52, -122.3);
		// The callback is private and static, so reflection runs its adjustment now instead of
		// waiting for its timer.
		Field adjust = BaroAltimeter.class.getDeclaredField("baroCallbackAdj");
		adjust.setAccessible(true);
		((BaroAltimeter.BaroCallbackAdj) adjust.get(null)).adjustBaroAlt();
		// 30.02 comes from the A3002 group of that station's METAR.
		assertEquals(30.02, BaroAltimeter.getAltimeter(), 1e-4);
		assertTrue(BaroAltimeter.getStationInfo().startsWith("KBFI "));
		// 44330 m * (1 - (954.6 / (30.02 * 33.86))^(1/5.255)) = 526.7 m, the aircraft's altitude from the next fix
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(baro, new float[] {954.6f}).build());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		deviceFix(47.52, -122.3);
		assertEquals(526.7, last.ALT, 0.5);
		// The image viewer shows feet: 526.7 m × 3.2808 is about 1728 ft.
		assertEquals(526.7 * 3.2808, ((ImageViewer) activity.findViewById(R.id.imageviewer)).getAltitude(), 2);
		prefs.edit().putBoolean("useBaro", false).commit();
		controller.pause().resume();
		assertFalse(BaroAltimeter.isEnabled());
		// The altimeter setting is static, so it is put back to standard to keep 30.02 from
		// leaking into later tests.
		BaroAltimeter.setAltimeter(29.92f);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		deviceFix(47.52, -122.3);
		// With the barometer off, the altitude is once more the GPS value 150.
		assertEquals(150, last.ALT, 1e-6);
	}
}
