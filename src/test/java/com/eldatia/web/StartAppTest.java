/*
 * Starts the activity named by the manifest's launch intent, with every requested permission
 * granted and the data server set to localhost, and then steps through its start-up by hand: it
 * idles the main looper, answers the permission request once the start-up thread waits, and clicks
 * through each new alert dialog. Afterwards it checks that the image viewer is visible, saves a
 * screenshot, prints the views, dialogs, notifications and toasts, and expects notifications about
 * the missing airports database and the refused login.
 */
package com.eldatia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The start: the launcher of the manifest, as a user starts it, through its whole start-up with
 * the stand-ins running and the settings pointing at them. It answers what the system and a new
 * user answer (the permission request; each blocking dialog with its last button), saves the main
 * screen to target/start-screen.png and prints what is on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartAppTest {
	@Test
	public void startsToItsMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// The permissions are granted up front so that permission checks pass; the runtime request
		// is still answered in the loop below.
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// the data server stand-in answers every name in target/hosts
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dataserver", "localhost").commit();

		Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent, so the test follows whatever activity the
		// manifest names as its launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// This snapshot lets thread() tell the start-up thread of this activity apart from one
		// that an earlier test's activity left running.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		Activity activity = controller.get();
		Thread startup = thread("Startup flow", before);
		Set<Dialog> answered = new HashSet<>();
		boolean permissionsAnswered = false;
		// The deadline is 120 seconds, in nanoseconds.
		long end = System.nanoTime() + 120_000_000_000L;
		while (startup.isAlive() && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			// The request is answered only while the start-up thread is WAITING, that is, blocked
			// on the answer, and only once; a new int array is all zeros, and 0 is
			// PackageManager.PERMISSION_GRANTED.
			if (!permissionsAnswered && request != null && startup.getState() == Thread.State.WAITING) {
				int[] granted = new int[request.requestedPermissions.length];
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
				permissionsAnswered = true;
			}
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Google's dialog (no Play services here) does not hold up the start; it stays
				if (d instanceof AlertDialog && d.isShowing() && answered.add(d) && !text(d.getWindow().getDecorView()).contains("Google Play")) {
					Button b = ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE);
					// When the negative button is missing or hidden, the positive button is
					// pressed instead.
					if (b == null || b.getVisibility() != View.VISIBLE)
						b = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
					System.out.println("Start-up dialog: " + text(d.getWindow().getDecorView()) + " -> " + b.getText());
					b.performClick();
				}
			}
			Thread.sleep(20);
		}
		// Two more seconds let the main thread finish the work posted as the start-up thread
		// ended.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertFalse("the start-up checks ended", startup.isAlive());

		View screen = activity.getWindow().getDecorView();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageviewer).getVisibility());
		// The bitmap takes the decor view's size; native graphics mode makes draw produce real
		// pixels.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen (" + screen.getWidth() + "x" + screen.getHeight() + ", target/start-screen.png):");
		print(screen, "  ");
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				System.out.println("Dialog on screen: " + text(d.getWindow().getDecorView()));
		Set<String> titles = new HashSet<>();
		// Every notification is expected to have a title, since a missing one would make toString
		// throw.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
			titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// a new user has no airports database, and the sign-in refuses every login
		assertTrue(titles.contains("Missing or expired airports database"));
		assertTrue(titles.contains("Login required for data access"));
		// the app closes, and with it its login retries
		controller.pause().stop().destroy();
		System.out.println(ShadowToast.shownToastCount() + " toasts, the last: " + ShadowToast.getTextOfLatestToast());
	}

	// The thread of that name that this start made (other tests' activities may have one)
	private static Thread thread(String name, Set<Thread> before) {
		// Returns the first thread with the name that did not exist in before; if there is none,
		// the test fails with an AssertionError.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name) && !before.contains(t))
				return t;
		throw new AssertionError("no thread " + name);
	}

	// The visible views, with their ids and texts
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only ids above 0xFFFFFF are resource ids with entry names; generated ids and NO_ID are
		// printed without one.
		String id = (v.getId() > 0xFFFFFF) ? "#" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = (v instanceof TextView) ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	private static String text(View v) {
		// A dialog without a decor view contributes an empty string.
		if (v == null)
			return "";
		// Buttons are TextViews too, so their labels appear in the text, and each piece is
		// followed by a space.
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(text(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
