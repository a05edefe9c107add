package com.eldatia.core.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.eldatia.core.DataStats;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.GDL90;
import com.eldatia.core.GDL90Test;
import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDL90WeatherTest {
	/** The activity's hooks, as the receiver calls them. */
	public static class Probe extends EldaTiaActivity {
		final List<GDL90.OtherTrafficReport> traffic = new CopyOnWriteArrayList<>();
		volatile int stats;
		volatile Boolean active;

		@Override
		public void reportTraffic(GDL90.OtherTrafficReport t) { traffic.add(t); }
		@Override
		public void indicateADSBreceiving(DataStats s) { stats++; }
		@Override
		public boolean indicatorADSBactive(boolean a) { active = a; return false; }
	}

	/** What the chosen flight data source reports to the activity. */
	static class Fixes implements FlightDataSource.FlightDataListener {
		volatile FlightDataSource.FlightData last;
		volatile boolean unavailable;

		public void onFlightDataAvailable() { unavailable = false; }
		public void onFlightDataUnavailable() { unavailable = true; }
		public void onFlightDataChanged(FlightDataSource.FlightData fd) { last = fd; }
	}

	static final String OWNSHIP = "7e0a00a0000121c71ca911110649a906400040014e3132333435202000be3c7e";
	static final String UPLINK = "7e0700000000000000000020002700067400003455014a02d3141831cb1e35cda831e30c702d4831c133601855f0d30831cafc38801cf0c3175404680b4c5060c72c77cb06a0c72c78bf1cf2d20c78c31c0b5204364cd8130d4c34c000f7577e";

	Probe act;
	UDPGDL90Weather wx;

	@Before
	public void start() {
		act = Robolectric.buildActivity(Probe.class).setup().get();
		wx = new UDPGDL90Weather(act, null, act.db, "ADS-B");
		wx.activate();
	}

	@After
	public void stop() {
		wx.deactivate();
	}

	/** Has the receiver stand-in send each frame as one datagram to UDP 43211. */
	static void send(String... frames) throws IOException {
		File dir = new File("target/standin-data/adsb"), tmp = new File(dir, "send.tmp");
		dir.mkdirs();
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(tmp))) {
			for (String f : frames) {
				byte[] b = GDL90Test.bytes(f);
				o.writeInt(0);
				o.writeInt(b.length);
				o.write(b);
			}
		}
		assertTrue(tmp.renameTo(new File(dir, System.nanoTime() + ".adsb")));
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	Notification notification(int id) {
		return shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void trafficFromTheReceiver() throws Exception {
		send(GDL90Test.HEARTBEAT, GDL90Test.TRAFFIC);
		await(() -> act.traffic.size() == 1);
		assertEquals("N825V", act.traffic.get(0).callsign);
		assertEquals(44.90708, act.traffic.get(0).lat, 1e-4);
	}

	@Test
	public void ownPositionFromTheReceiver() throws Exception {
		Fixes fixes = new Fixes();
		FlightDataManager.registerDataListener(act, fixes);
		// ownship at 47.5, -122.25, 1500 ft, 100 kt, track 90; geometric altitude 630 ft (escaped 7E)
		send(GDL90Test.HEARTBEAT, "7e0b007d5e000aa26f7e", OWNSHIP);
		await(() -> fixes.last != null);
		assertEquals(47.5, fixes.last.LOC.getLatitude(), 1e-4);
		assertEquals(-122.25, fixes.last.LOC.getLongitude(), 1e-4);
		assertEquals(630 * 0.3048, fixes.last.ALT, 1e-6);
		assertEquals(100 / 1.9438444, fixes.last.GS, 1e-3);
		wx.deactivate();
		assertTrue(fixes.unavailable);
	}

	@Test
	public void adsbIndicator() throws Exception {
		send(GDL90Test.HEARTBEAT);
		await(() -> act.stats == 1 && Boolean.TRUE.equals(act.active));
		wx.deactivate();
		assertEquals(Boolean.FALSE, act.active);
	}

	@Test
	public void receivedWeather() throws Exception {
		send(UPLINK);
		await(() -> wx.tafs.get("KSEA") != null);
		assertTrue(wx.tafs.get("KSEA").raw.startsWith("TAF KSEA 121720Z"));
	}

	@Test
	public void recordAndPlayBack() throws Exception {
		wx.startRecording();
		send(GDL90Test.HEARTBEAT, GDL90Test.TRAFFIC);
		await(() -> act.traffic.size() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("notification.gdl90.stoprecording",
				shadowOf(notification(19).contentIntent).getSavedIntent().getAction());
		wx.stopRecording();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification(19));

		File[] rec = act.paths.adsbdir.listFiles();
		assertEquals(1, rec.length);
		act.traffic.clear();
		wx.startPlayback(rec[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("notification.gdl90.stopplayback",
				shadowOf(notification(20).contentIntent).getSavedIntent().getAction());
		await(() -> act.traffic.size() == 1);
		assertEquals("N825V", act.traffic.get(0).callsign);
		// the end of the recording ends the playback
		await(() -> notification(20) == null);
	}
}
