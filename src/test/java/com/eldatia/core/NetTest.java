/*
 * Exercises the app's network paths under Robolectric: each test writes the files it needs into
 * DATA with supply, then drives a freshly built WebEldaTiaActivity and checks what the login,
 * version check, AuthFetcher, FileCache and crash reporter do. start keeps a fixed order: the
 * version file is written, earlier weather sources and the shared file cache are dropped, the
 * activity is built, and only then is the connectivity broadcast sent and awaited. This way the
 * network state and the start's cache load are settled before any test body runs. await runs the
 * main looper while polling, which is how results posted from other threads reach the test. The
 * login cookie lives in statics and preferences, so stop clears it together with the
 * notifications.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.eldatia.core.users.WebLogin;
import com.eldatia.core.weather.Weather;
import com.eldatia.web.WebEldaTiaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

/** Data server, login and network jobs of the app, against the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
	/**
	 * Folder whose files the tests' data server returns; supply writes into it, and the crash test
	 * reads the reports that land under its backtrace folder.
	 */
	static final File DATA = new File("target/standin-data");
	WebEldaTiaActivity app;
	SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		// Written before the activity is built so the start-up version check has a file to read;
		// newerVersionOnTheServerIsOffered raises it by one to get the update offer.
		supply("eldatia.ver", "2832".getBytes());
		// a new process: no weather sources nor file cache of earlier starts
		WeatherJobsTest.endEarlierWeather();
		// Static and kept across tests, so it is nulled to make the new activity create its own,
		// as at a fresh start.
		BaseActivity.fileCache = null;
		app = Robolectric.buildActivity(WebEldaTiaActivity.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The system tells of the network; NetworkState then probes the data server.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// internet() turns true only after the probe of the server, which runs off the main
		// thread, so await keeps idling the looper until then.
		await(() -> NetworkState.internet());
		// the start's load of cached weather, which suspends fetching while it runs
		await(WeatherJobsTest::cacheLoaded);
		// Runs whatever the cache load posted back to the main thread before a test begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stop() {
		BaseActivity.killAllNotifications(app);
		WebLogin.clearCookie(prefs);
	}

	@Test
	public void refusedLoginAsksForLoginAndRetries() throws Exception {
		// A cookie the server refuses: once the start-up checks go on after answerPermissions, the
		// login fails, the cookie is dropped from memory and preferences, and the login
		// notification is posted.
		AuthFetcher.setCookie(prefs, "login=old");
		answerPermissions();
		Notification n = await(() -> notification(BaseActivity.NID_C_LOGIN));
		assertEquals("Login required for data access", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Unknown account or no active subscription", n.extras.getString(Notification.EXTRA_TEXT));
		assertFalse(app.userLoggedIn);
		assertFalse(AuthFetcher.hasCookie());
		assertNull(prefs.getString(AuthFetcher.PREF_COOKIE, null));
		// Unanswered, the notification times out after 60 s and logs in again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("Notification auto login, authenticating user ...", ShadowToast.getTextOfLatestToast());
		// The repeated login is refused the same way, so the login notification comes back.
		await(() -> notification(BaseActivity.NID_C_LOGIN));
	}

	@Test
	public void newerVersionOnTheServerIsOffered() throws Exception {
		// One higher than the version written in start, so the check run after the permission
		// answer offers an update dialog.
		supply("eldatia.ver", "2833".getBytes());
		answerPermissions();
		AlertDialog dialog = await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return (d != null && "New Version Available".equals(shadowOf(d).getTitle().toString())) ? d : null;
		});
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened;
		while (!Intent.ACTION_VIEW.equals((opened = shadowOf(app).getNextStartedActivity()).getAction()));
		assertEquals(app.newVersionUrl, opened.getDataString());
	}

	@Test
	public void dataNeedsTheLoginCookie() throws Exception {
		// The server's cookies file accepts login=t1; the feed is stored gzipped, so the fetch
		// path has to unpack it.
		supply("cookies", "login=t1\n".getBytes());
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("KSFO 121756Z 28012KT".getBytes());
		}
		File feed = supply("ss/nettest.txt.gz", gz.toByteArray());
		// A fixed modification time, which must come back unchanged through
		// FileCache.getLastModified below.
		feed.setLastModified(1700000000000L);
		String url = BaseActivity.getEldaTiaFullUrl("/ss/nettest.txt.gz");
		// No cookie and a refused cookie both make httpInputStream throw an IOException whose
		// cause is LoginError.
		for (String cookie : new String[] {null, "login=bad"}) {
			AuthFetcher.setCookie(prefs, cookie);
			try {
				new AuthFetcher(app, url, false).httpInputStream();
				fail("data given for cookie " + cookie);
			} catch (IOException e) {
				assertTrue(e.getCause() instanceof AuthFetcher.LoginError);
			}
		}

		int[] told = {0};
		// setCookie tells each registered watcher once per call, so one call between add and
		// remove gives a count of exactly one.
		AuthFetcher.OnCookieChanged watcher = () -> told[0]++;
		AuthFetcher.addCookieWatcher(watcher);
		AuthFetcher.setCookie(prefs, "login=t1");
		AuthFetcher.removeCookieWatcher(watcher);
		assertEquals(1, told[0]);
		Locale locale = Locale.getDefault();
		// The fetch and its modification time are checked under a non-English default locale; the
		// previous default is restored in finally so later tests keep theirs.
		Locale.setDefault(Locale.GERMANY);
		try {
			FileCache.CacheFileStream in = BaseActivity.fileCache.getCacheBackedHttpUrlStream(url, true, app, true);
			// raw is true for a stream just fetched from the server and false for one read back
			// from the cache file.
			assertTrue(in.raw);
			assertEquals("KSFO 121756Z 28012KT", BaseActivity.fileCache.loadStringFromStream(in));
			assertEquals(1700000000000L, BaseActivity.fileCache.getLastModified(url));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void staleCacheServesWhenServerUnreachable() throws Exception {
		// Port 1 leaves the server unreachable, so the only way to get text is the cached copy.
		String url = "https://data.eldatia.example:1/eldatia.ver";
		FileCache cache = BaseActivity.fileCache;
		cache.cacheText(url, "2831");
		// Back-dated one hour so the entry is not fresh and the cache tries the network first.
		new File(cache.cacheFileName(url)).setLastModified(System.currentTimeMillis() - FileCache.HOUR);
		FileCache.CacheFileStream in = cache.getCacheBackedHttpUrlStream(url);
		assertNotNull(in);
		assertFalse(in.raw);
		assertEquals("2831", cache.loadStringFromStream(in));
	}

	@Test
	public void metarsAreFreshForFiveMinutes() throws Exception {
		// the app's own weather updates, woken by the cookie, would fetch the METARs beside this test
		WeatherJobsTest.endEarlierWeather();
		supply("cookies", "login=t1\n".getBytes());
		AuthFetcher.setCookie(prefs, "login=t1");
		String url = Weather.getUrlMetars();
		FileCache cache = BaseActivity.fileCache;
		// Ages on either side of the five-minute limit: at 4 minutes the cached copy is served
		// (raw false), at 6 a fetch runs (raw true).
		for (int age : new int[] {4, 6}) {
			cache.cacheText(url, "0\n");
			// The cache judges age by its file's modification time, so back-dating the file ages
			// the entry.
			new File(cache.cacheFileName(url)).setLastModified(System.currentTimeMillis() - age * FileCache.MINUTE);
			assertEquals("fetched at " + age + " min", age > 5, cache.getCacheBackedHttpUrlStream(url, true, app, true).raw);
		}
	}

	@Test
	public void crashIsReportedThenHandedOn() throws Exception {
		// Emptied first so that exactly one report is there after the crash below.
		File reports = new File(DATA, "backtrace");
		for (File f : reports.exists() ? reports.listFiles() : new File[0])
			f.delete();
		Throwable[] handed = {null};
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before register so ExceptionHandler finds it as the current handler and hands
		// the crash on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
		try {
			ExceptionHandler.register(app, "https://" + BaseActivity.getServerPrimary(app) + "/backtrace.php");
			RuntimeException crash = new RuntimeException("net test crash");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handed[0]);
			// The report is already on disk when uncaughtException returns, so no wait is needed
			// before counting files.
			assertEquals(1, reports.listFiles().length);
			assertTrue(new String(Files.readAllBytes(reports.listFiles()[0].toPath())).contains("RuntimeException: net test crash"));
		} finally {
			// The default handler is process wide, so the runner's own is put back.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** The start-up checks wait for the permission answer; the user gives it. */
	void answerPermissions() {
		// Empty name and result arrays are enough to let the waiting start-up checks go on.
		app.onRequestPermissionsResult(1000, new String[0], new int[0]);
	}

	/**
	 * Writes content to name under DATA, creating parent folders, and returns the file so callers
	 * can set its modification time.
	 */
	static File supply(String name, byte[] content) throws IOException {
		File f = new File(DATA, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	Notification notification(int nid) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(nid);
	}

	/** Runs the main looper until what gives a value (or true), for 10 s at most. */
	static <T> T await(Callable<T> what) throws Exception {
		// 200 rounds with a 50 ms sleep give the 10 s limit; the looper is idled each round so
		// posted work runs before what is polled.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = what.call();
			// Null and Boolean.FALSE both mean not yet, so one helper waits on conditions and on
			// lookups alike.
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
