package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The update.airports action: the airports database from the data server, and its notification. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseDownloadTest {
	AirportDataTest.Host app;
	boolean done;

	/** Supplies the stand-in's airports.sql with the given expiry and downloads it. */
	void download(String expires) throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/airports.sql")) {
			Files.write(new File(AirportDataTest.DATA, "airports.sql").toPath(),
				new String(in.readAllBytes(), "UTF-8").replace("2099-12-31", expires).getBytes("UTF-8"));
		}
		done = false;
		Database.downloadMainDatabase(app, () -> done = true);
		AirportDataTest.waitFor(() -> done);
	}

	boolean notified() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(BaseActivity.NID_C_BAD_AIRPORTS) != null;
	}

	@Test
	public void downloadDatabaseAndClearNotification() throws Exception {
		AirportDataTest.newProcess();
		app = Robolectric.buildActivity(AirportDataTest.Host.class).setup().get();
		assertTrue(app.paths.waitUntilPathsInitialized());
		assertFalse(app.isDatabaseValid());
		BaseActivity.showNotification(app, BaseActivity.NID_C_BAD_AIRPORTS);
		AirportDataTest.waitFor(this::notified);

		// Without the login the server refuses and nothing changes
		AirportDataTest.DATA.mkdirs();
		Files.write(new File(AirportDataTest.DATA, "cookies").toPath(), "login=test1".getBytes());
		download("2099-12-31");
		assertFalse(app.isDatabaseUsable());
		assertTrue(notified());
		AirportDataTest.waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(BaseActivity.NID_C_LOGIN) != null);

		// The test's own login, then the database arrives and the notification goes
		AuthFetcher.setCookie(PreferenceManager.getDefaultSharedPreferences(app), "login=test1");
		download("2099-12-31");
		assertTrue(app.isDatabaseValid());
		assertEquals("KSEA", app.getAirportBasics("KSEA").icao);
		assertFalse(notified());

		// An expired one raises it again
		download("2000-01-01");
		assertTrue(app.isDatabaseUsable());
		assertFalse(app.isDatabaseValid());
		AirportDataTest.waitFor(this::notified);
	}
}
