/*
 * Provides the shared base for the app's activities. onCreate measures the screen, selects the
 * data server, starts and binds the navigation service and creates notification channels; onResume
 * and onPause pair the network receiver; onDestroy releases the wake lock, databases, service,
 * notifications and posted callbacks. A static notification table, indexed by the NID constants,
 * holds each slot's text, visibility, pending state, timers and parent link. Show and kill calls
 * post their work to a per-Context handler on the main looper, so background threads can report
 * through them. Static state shared by every instance covers the server list, unit factors, screen
 * metrics and themed contexts, while helpers handle airport lookup, threads, files, URLs,
 * keyboard, fragments and toasts.
 */
package com.eldatia.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.AHRS;
import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;
import com.eldatia.core.users.WebLogin;
import com.eldatia.core.users.WebOrderingActivity;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Tafs;
import com.eldatia.core.weather.Weather;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseActivity extends FragmentActivity {
	/**
	 * Tag passed to handleOutOfSpace when copyFile runs out of storage.
	 */
	private static String logTag = "BaseActivity";
	// EldaTia data servers and manager
	private static String [] dataServers;
	/**
	 * The server list is loaded lazily from the dataserver_vals array resource by initServerUrls,
	 * with index 0 the primary and 1 the alternate. currentServer starts as the primary and
	 * changes only when setDataServer accepts a server; being static, it is shared by every
	 * activity and URL builder.
	 */
	private static String currentServer;
	private static final int SERVER_PRIMARY = 0, SERVER_ALTERNATE = 1;
	/**
	 * Names each pool thread with its id cut to the low 16 bits as four hex digits, so id 0x1234F
	 * shows as 234F; ExecutorRunnable renames the thread again for each task it runs.
	 */
	private static ThreadFactory threadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName(String.format("EldaTia %04X", t.getId() & 0xFFFF));
			t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	};
	/**
	 * Shared pool of five threads behind backgroundTaskShort; a task that blocks holds one of the
	 * five, and further tasks wait until a thread frees up.
	 */
	private static ScheduledExecutorService threadExecutor = Executors.newScheduledThreadPool(5, threadFactory);
	/**
	 * Names used as intent extras and values by callers; the airport base is the page prefix that
	 * getAirportsDataFromAirNav appends an ident to.
	 */
	static public final String
		ELDATIA_AIRNAV_BASE = "http://www.airnav.com/airport/",
		ELDATIA_VALUE_IDENT = "com.eldatia.value.ident",
		ELDATIA_VALUE_TAB = "com.eldatia.value.tab",
		ELDATIA_VALUE_PLATE = "com.eldatia.value.plate",
		ELDATIA_VALUE_DIRECTTO = "com.eldatia.value.directto",
		ELDATIA_VALUE_CHECK_CHARTS = "com.eldatia.value.checkChartsRevisions",
		ELDATIA_VALUE_STORAGE_CHANGE_REQUESTED = "com.eldatia.value.storageChangeRequested",
		ELDATIA_VALUE_STORAGE_CHANGED = "com.eldatia.value.storageChanged";
	// PRIVATE INTENTS
	private static final String
		ELDATIA_VALUE = "com.eldatia.value";
	// NOTIFICATION CHANNEL IDS
	public static final String
		// NOTE: have a unique ID for each different type of notification that may have a different importance level
		CID_ERROR = "EldaTia.Error",
		CID_CAUTION = "EldaTia.Caution",
		CID_INFO = "EldaTia.Info",
		CID_DEV = "EldaTia.Development";
	// APPLICATION NOTIFICATION IDS
	public static final int
		// NOTE: keep all notification IDs in this order and redefine NID_LAST to be the last active ID
		NID_C_LOGIN							= 0,
		NID_A_APP_RUNNING					= 1,
		NID_E_METAR							= 2,
		NID_E_PIREP							= 3,
		NID_E_WIND							= 4,
		NID_E_AIRMET						= 5,
		NID_E_TFR_GENERIC					= 6,
		NID_E_TFR_PARSING					= 7,
		NID_E_WEATHER_MAP					= 8,
		NID_E_LIGHTNING						= 9,
		NID_E_NEXRAD						= 10,
		NID_E_FUEL							= 11,
		NID_E_AUTHENTICATION				= 12,
		NID_C_GPS_SIGNAL					= 13,
		NID_C_BAD_CHARTS					= 14,
		NID_C_BAD_AIRPORTS					= 15,
		NID_C_FLTPLN_CHARTS					= 16,
		NID_E_ERROR_DIALOG					= 17,
		NID_E_OUT_OF_SPACE					= 18,
		NID_I_ADSB_RECORDING				= 19,
		NID_I_ADSB_PLAYBACK					= 20,
		NID_LAST							= 20;
	/**
	 * Parent value for a slot with no parent; isParentVisible stops walking up the chain at this
	 * value.
	 */
	private static final int NID_NO_PARENT = -1;
	/**
	 * Value of flightPlanInsertIndex while no insertion point is waiting; startActivity restores
	 * it after every launch.
	 */
	public static final int FP_INVALID_INDEX = -1;

	/**
	 * Per-channel settings. Name, description and importance feed the NotificationChannel that
	 * onCreate creates on API 26 and later, while icons, color and priority go to each builder in
	 * showNotificationCore. largeBitmap starts null and, after the first display on the channel,
	 * holds the decoded large icon for every later one.
	 */
	private static class NotificationChannelParams {
		String id, name, description;
		int iconSmall, iconLarge, color, priority, importance;
		Bitmap largeBitmap;
		public NotificationChannelParams(String id, String name, String description, int iconSmall, int iconLarge, int color, int priority, int importance) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.iconSmall = iconSmall;
			this.iconLarge = iconLarge;
			this.color = color;
			this.priority = priority;
			this.importance = importance;
		}
	}
	/**
	 * Channel table keyed by channel id; each NotificationDetail.channelID must be one of these
	 * keys for showNotificationCore to build its notification.
	 */
	private static HashMap<String,NotificationChannelParams> notificationChannels = new HashMap<String,NotificationChannelParams>();
	static {
		// Four channels, from error to development, each pairing a pre-API-26 builder priority
		// with the matching channel importance: high, default, low and low.
		notificationChannels.put(CID_ERROR, new NotificationChannelParams(CID_ERROR, "EldaTia Error", "EldaTia Error Messages", R.drawable.notification_caution, R.drawable.eldatia,
			0xFFED1D24, NotificationCompat.PRIORITY_HIGH, NotificationManager.IMPORTANCE_HIGH));
		notificationChannels.put(CID_CAUTION, new NotificationChannelParams(CID_CAUTION, "EldaTia Warning", "EldaTia Warning Messages", R.drawable.notification_caution, R.drawable.eldatia,
			0xFFFFA500, NotificationCompat.PRIORITY_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT));
		notificationChannels.put(CID_INFO, new NotificationChannelParams(CID_INFO, "EldaTia Information", "EldaTia Information Messages", R.drawable.notification_caution, R.drawable.eldatia,
			0xFFB3B8BB, NotificationCompat.PRIORITY_LOW, NotificationManager.IMPORTANCE_LOW));
		notificationChannels.put(CID_DEV, new NotificationChannelParams(CID_DEV, "EldaTia Development", "EldaTia Development Messages", R.drawable.notification_caution, R.drawable.eldatia,
			0xFF00AEEF, NotificationCompat.PRIORITY_LOW, NotificationManager.IMPORTANCE_LOW));
	}
	/**
	 * Callback run with the kill call's context when a slot with a kill timeout expires;
	 * killNotificationCore catches and drops anything it throws.
	 */
	public static abstract class AutoKillAction {
		public abstract void run(Context context);
	}
	/**
	 * Mutable state of one notification slot. title, summary and details carry the text for the
	 * next display and are cleared once it is posted. visible and pending track whether it is
	 * shown or queued. rundelayed and killdelayed are the last runnables posted for it, kept so
	 * they can be removed. killtimeout is in seconds, and zero or less means no automatic kill.
	 */
	private static class NotificationDetail {
		String channelID = null, title = null, deftitle = null, summary = null, details = null, action = "";
		int parentID = NID_NO_PARENT;
		boolean ongoing = false, autocancel = false, updateprev = true, visible = false, pending = false;
		int killtimeout = -1;
		Runnable rundelayed = null, killdelayed = null;
		AutoKillAction killaction = null;
		PendingIntent intent = null;
		ErrorDialog dialog = null;
		/**
		 * action becomes the suffix of the notification intent's action, so null is stored as
		 * empty rather than turning into the text null.
		 */
		NotificationDetail(String channelID, String deftitle, String action, int parentID, boolean ongoing, boolean autocancel, boolean updateprev,
			int killtimeout, AutoKillAction killaction) {
			this.channelID = channelID;
			this.deftitle = deftitle;
			this.action = (action == null) ? "" : action;
			this.parentID = parentID;
			this.ongoing = ongoing;
			this.autocancel = autocancel;
			this.updateprev = updateprev;
			this.killtimeout = killtimeout;
			this.killaction = killaction;
		}
	};
	/**
	 * Slot table indexed directly by the NID constants, so entry order must match their values and
	 * its length is NID_LAST plus one. The arguments are, in order: channel, default title,
	 * action, parent, ongoing, autocancel, updateprev, kill timeout in seconds and kill action.
	 * The missing-charts slot names NID_C_FLTPLN_CHARTS as its parent, so it stays hidden while
	 * that slot is visible and is killed along with it.
	 */
	private static NotificationDetail[] Notifications = new NotificationDetail[] {
		new NotificationDetail(CID_CAUTION, "Login required for data access", "authenticate", NID_NO_PARENT, true, false, false, 60, new AutoKillAction() {
			// Runs when the login slot's 60 second timeout fires with runaction true: a login
			// prompt still shown becomes a forced login, which logs out and toasts before starting
			// WebLogin. A context that is not a BaseActivity does nothing.
			@Override
			public void run(Context context) {
				if(context != null && context instanceof BaseActivity) {
					BaseActivity activity = (BaseActivity) context;
					activity.logIn("Notification auto login", true);
				}
			}
		}),
		new NotificationDetail(CID_INFO, "Application running", "errordialog", NID_NO_PARENT, true, false, true, -1, null),
		new NotificationDetail(CID_ERROR, "Cannot update METARs", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR, "Cannot update PIREPs", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR, "Cannot update winds", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR, "Cannot update AIR/SIGMETs", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR, "Cannot update TFRs", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR, "An error occurred parsing TFR data", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR, "Cannot update weather map", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR, "Cannot update lightning data", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR, "Cannot update NEXRAD", "errordialog", NID_NO_PARENT, false, true, false, -1, null),
		new NotificationDetail(CID_ERROR, "Cannot update fuel data", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR, "Authentication Error", "errordialog", NID_NO_PARENT, false, true, false, -1, null),
		new NotificationDetail(CID_CAUTION, "No GPS signal or signal suspect", "gpssignal", NID_NO_PARENT, true, false, false, -1, null),
		new NotificationDetail(CID_CAUTION, "Missing or expired charts", "update.charts", NID_C_FLTPLN_CHARTS, true, false, false, -1, null),
		new NotificationDetail(CID_CAUTION, "Missing or expired airports database", "update.airports", NID_NO_PARENT, true, false, false, -1, null),
		new NotificationDetail(CID_CAUTION, "Missing charts for planned flight", "update.charts.flightplan", NID_NO_PARENT, true, false, false, -1, null),
		new NotificationDetail(CID_ERROR, "Error Dialog", "errordialog", NID_NO_PARENT, false, true, true, 300, null),
		new NotificationDetail(CID_ERROR, "Out Of Space", "errordialog", NID_NO_PARENT, true, true, false, -1, null),
		new NotificationDetail(CID_DEV, "Stop ADS-B log recording", "gdl90.stoprecording", NID_NO_PARENT, true, false, true, -1, null),
		new NotificationDetail(CID_DEV, "Stop ADS-B log playback", "gdl90.stopplayback", NID_NO_PARENT, true, false, true, -1, null)
	};
	/**
	 * Handlers are keyed by Context and hold strong references. The map is emptied in onDestroy.
	 * It is synchronized, as background threads post, toast and notify through it (java.util.Map:
	 * the package has its own Map class).
	 */
	private static java.util.Map<Context,Handler> handlers = Collections.synchronizedMap(new HashMap<Context,Handler>());
	/**
	 * Last activity to reach onResume. handleOutOfSpace reports through it because its static
	 * callers carry no context; while it is null, that notification is skipped.
	 */
	private static Context notificationContext = null;
	/**
	 * Result intent filled by setFlightPlan and addToHistory; only addToHistory passes it to
	 * setResult.
	 */
	private Intent result = new Intent();
	// GLOBAL-SCOPE VARIABLES
	public Database db = new Database(this);
	public PathManager paths = null;
	public boolean prereleaseAccess = false;
	public BaseFetcher.HttpStreamInfo prereleaseInfo = null;
	public boolean logPurchase = false;
	public boolean alternateBulkMetarsTest = false;
	public SubscriptionInfo subscription = new SubscriptionInfo();
	public String defaultOrderUrl, newVersionUrl, newBetaUrl;
	public Class<?> orderingActivity;
	public String uuid = "";
	public boolean userLoggedIn = false;
	public boolean wallpaper = false;
	public boolean loginAllowed = false;
	public boolean weatherDecodingTests = false;
	protected Menu optionsMenu;
	/**
	 * Drives the zulu clock view that onCreateOptionsMenu adds to the menu, where it is created
	 * disabled.
	 */
	private Timer zuluTimer = null;
	private BroadcastReceiver netReceiver = new NetworkState();
	private IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	/**
	 * Flight plan position that the next search or action-1 launch should insert at; startActivity
	 * attaches it as plan_insert_index and then resets it, so each value applies to one launch
	 * only.
	 */
	int flightPlanInsertIndex = FP_INVALID_INDEX;
	public static String httpUserAgent;
	/** STATIC HELPERS **/
	public static boolean nightMode = false, nightAuto = false;
	/**
	 * Themed wrappers around the first activity that runs initDefaultThemedContexts;
	 * getThemedContext returns them when it is called with a null context.
	 */
	private static Context contextNight = null, contextDay = null;
	private static final int styleNight = R.style.EldaTia_Night, styleDay = R.style.EldaTia_Day;
	public static FileCache fileCache = null;
	public static boolean purchaseOffered = false;
	private static boolean appIsPlay = false;
	public static String FILE_PROVIDER_AUTHORITY = "com.eldatia.web.files";
	private static boolean statuteMiles;
	private static String speedUnits;
	private static String distanceUnits;
	private static double unitFactorFromM;
	private static double unitFactorFromNM;
	/**
	 * Airport summary common to all sources: alt is in feet, and priority ranks the airport.
	 * Database and web-page sources fill priority with runway length; the weather-service source
	 * fills it with a station-type score.
	 */
	public class AirportBasics {
		public String icao, location, facility;
		public double lat = 0.0, lon = 0.0;
		public int priority = 0;
		public double alt = 0.0;
	}
	/**
	 * Display density set in onCreate and used by S to turn dp into pixels; the screen fields are
	 * static, so the most recently created activity sets them for all.
	 */
	public static double sscale = 1.0;
	public static int screenRotation = 0, screenWidth = 0, screenHeight = 0;
	/**
	 * Screen size in dp, computed from pixels and physical dpi; the is*Screen checks compare these
	 * against fixed thresholds.
	 */
	private static float screenHeightDP = 0, screenWidthDP = 0;

	public final static String BLANK_DATE = "0000-00-00";

	// Opens the runway finder for the tagged runway, choosing the direction needing the smaller turn
	public final View.OnClickListener runwayFinder = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ImageViewer.Runway runway = (ImageViewer.Runway) view.getTag(R.id.TAG_RUNWAY);
			ImageViewer.Runway dir1 = (ImageViewer.Runway) view.getTag(R.id.TAG_RUNWAY_DIR1);
			ImageViewer.Runway dir2 = (ImageViewer.Runway) view.getTag(R.id.TAG_RUNWAY_DIR2);
			if(runway != null) {
				Location location = getGPSLocation();
				// Picks the runway end that needs the smaller turn by comparing each end's
				// magnetic bearing from the GPS position with that end's heading. For example, if
				// dir1 needs a 170 degree turn and dir2 a 10 degree one, dir2 is chosen. Without a
				// fix, or without both ends, the tagged runway is used as is.
				if(location != null && dir1 != null && dir2 != null) {
					GeoPoint here = new GeoPoint(location);
					int turn1 = Math.abs(FlightPlan.turnDegree(here.bearingToMag(new GeoPoint(dir1.lat, dir1.lon)), dir1.mag));
					int turn2 = Math.abs(FlightPlan.turnDegree(here.bearingToMag(new GeoPoint(dir2.lat, dir2.lon)), dir2.mag));
					runway = (turn2 < turn1) ? dir2 : dir1;
				}
				showRunwayFinder(runway.ident);
				highlightRunway(runway);
			}
			// A dialog stored in the tag is dismissed whether or not a runway was tagged.
			Dialog dialog = (Dialog) view.getTag(R.id.TAG_DIALOG);
			if(dialog != null)
				dialog.dismiss();
		}
	};
	/**
	 * Highlights the tagged runway without opening the finder, then dismisses the tagged dialog if
	 * there is one.
	 */
	public final View.OnClickListener runwayHighlighter = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ImageViewer.Runway runway = (ImageViewer.Runway) view.getTag(R.id.TAG_RUNWAY);
			if(runway != null)
				highlightRunway(runway);
			Dialog dialog = (Dialog) view.getTag(R.id.TAG_DIALOG);
			if(dialog != null)
				dialog.dismiss();
		}
	};
	
	/**
	INITIALIZATION ROUTINES
	**/
	public static <T extends Thread> T backgroundTaskLong(T t) {
		// Starts the thread at its own priority and returns it, so the caller can keep it to join
		// or interrupt.
		t.start();
		return t;
	}
	public static <T extends Thread> T backgroundTaskImmediate(T t) {
		return backgroundTaskImmediate(t, Thread.NORM_PRIORITY);
	}
	/**
	 * The priority is set before start, so it applies from the thread's first instruction.
	 */
	public static <T extends Thread> T backgroundTaskImmediate(T t, int priority) {
		t.setPriority(priority);
		t.start();
		return t;
	}
	/**
	 * Wraps a pool task so the pool thread is renamed for each run, letting logs and stack dumps
	 * show which task holds it; the name stays until the thread's next task.
	 */
	private static class ExecutorRunnable implements Runnable {
		String name;
		Runnable innerRunnable;
		public ExecutorRunnable(Runnable r, String s) {
			name = s;
			innerRunnable = r;
		}
		public void run() {
			Thread.currentThread().setName("E: " + name);
			innerRunnable.run();
		}
	}
	/**
	 * Runs the thread's run method on the shared pool instead of starting the thread; the Thread
	 * object serves only as a Runnable plus a name.
	 */
	public static ScheduledFuture<?> backgroundTaskShort(Thread t) {
		return backgroundTaskShort(t, 0);
	}
	public static ScheduledFuture<?> backgroundTaskShort(Thread t, long delay) {
		return backgroundTaskShort(t, t.getName(), delay);
	}
	public static ScheduledFuture<?> backgroundTaskShort(Runnable r, String name) {
		return backgroundTaskShort(r, name, 0);
	}
	/**
	 * delay is in milliseconds; the returned future can cancel a task that has not started yet.
	 */
	public static ScheduledFuture<?> backgroundTaskShort(Runnable r, String name, long delay) {
		return threadExecutor.schedule(new ExecutorRunnable(r, name), delay, TimeUnit.MILLISECONDS);
	}
	public static String getDistanceUnits() {
		return getDistanceUnits(false);
	}
	/**
	 * Needs setStatuteMiles to have run, which recheckPrefs does on each onResume; before that,
	 * distanceUnits holds null.
	 */
	public static String getDistanceUnits(boolean upper) {
		return (upper) ? distanceUnits.toUpperCase() : distanceUnits;
	}
	public static String getSpeedUnits() {
		return getSpeedUnits(false);
	}
	public static String getSpeedUnits(boolean upper) {
		return (upper) ? speedUnits.toUpperCase() : speedUnits;
	}
	public String getRadialString(GeoPoint reference, GeoPoint target) {
		return getRadialString(reference, target, 0);
	}
	public String getRadialString(GeoPoint reference, GeoPoint target, double gs) {
		// Distance rounded to tenths of the current unit.
		float dist = Math.round(reference.distanceToMiles(target)*10)/10f;
		// ete is in seconds: 3600 times distance over ground speed, with gs in the same unit per
		// hour. A gs of zero or less gives -1 and no time text.
		int brg = reference.bearingToMag(target), ete = (gs > 0) ? (int) Math.round(3600 * dist / gs) : -1;
		// Printed as minutes and seconds, so 360 seconds becomes " 6:00".
		String etes = (ete >= 0) ? String.format(" %2d:%02d", ete/60, ete % 60) : "";
		// Below 10 units one decimal is kept, otherwise the whole number: 12.0 nm at bearing 45
		// and 120 kt gives "12nm 045° 6:00", while 4.25 nm prints as 4.3nm.
		return (dist < 10) ? String.format("%.1f%s %03d°%s", dist, getDistanceUnits(), brg, etes) :
			String.format("%d%s %03d°%s", Math.round(dist), getDistanceUnits(), brg, etes);
	}
	/**
	 * Each size test needs both the longer and the shorter side to reach its dp thresholds,
	 * whatever the orientation. A 411 by 731 dp phone passes small and normal but fails large,
	 * which needs 480 dp on the short side.
	 */
	public static boolean isSmallScreen() {
		return Math.max(screenWidthDP, screenHeightDP) >= 426 && Math.min(screenWidthDP, screenHeightDP) >= 320;
	}
	public static boolean isNormalScreen() {
		return Math.max(screenWidthDP, screenHeightDP) >= 470 && Math.min(screenWidthDP, screenHeightDP) >= 320;
	}
	public static boolean isLargeScreen() {
		return Math.max(screenWidthDP, screenHeightDP) >= 640 && Math.min(screenWidthDP, screenHeightDP) >= 480;
	}
	public static boolean isXLargeScreen() {
		return Math.max(screenWidthDP, screenHeightDP) >= 960 && Math.min(screenWidthDP, screenHeightDP) >= 720;
	}
	/**
	 * Scales dp to pixels with round's half-up rule: at density 2.625, S(10) is 26.25 and becomes
	 * 26.
	 */
	public static int S(int size) {
		return round(sscale * size);
	}
	/**
	 * Reloads the unit preference, so a change made in settings applies when an activity resumes;
	 * the settings are returned for callers to read further values.
	 */
	protected SharedPreferences recheckPrefs(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if(settings != null) {
			setStatuteMiles(settings.getBoolean("statuteMiles", false));
		}
		return settings;
	}
	/**
	 * True only on the thread whose looper is the main looper; a thread with no looper gets false.
	 */
	public static boolean isUIThread() {
		return Looper.getMainLooper().equals(Looper.myLooper());
	}
	public static LayoutInflater getThemedLayoutInflater(Context c) {
		return (LayoutInflater.from(getThemedContext(c)));
	}
	public static LayoutInflater getThemedLayoutInflater(Context c, Boolean night) {
		return (LayoutInflater.from(getThemedContext(c, night)));
	}
	public static Context getThemedContext(Context c) {
		return (getThemedContext(c, null));
	}
	public static Context getThemedContext(Context c, Boolean night) {
		// A null night follows the global nightMode; otherwise it forces night or day.
		boolean isNight = (night == null && nightMode) || (night != null && night);
		// With a context, each call makes a fresh wrapper. Without one, the cached default
		// wrappers are returned, or null if initDefaultThemedContexts has not run yet.
		if(c != null)
			return (new ContextThemeWrapper(c, (isNight) ? styleNight : styleDay));
		else return((isNight) ? ((contextNight != null) ? contextNight : c) :
			((contextDay != null) ? contextDay : c));
	}
	/**
	 * Builds both cached wrappers once from this activity; onResume calls it again, but it does
	 * nothing once both exist.
	 */
	private void initDefaultThemedContexts() {
		if(contextNight == null || contextDay == null) {
			contextNight = new ContextThemeWrapper(this, styleNight);
			contextDay = new ContextThemeWrapper(this, styleDay);
		}
	}
	public View inflateThemedView(int resource) {
		return inflateThemedView(resource, null, null);
	}
	public View inflateThemedView(int resource, ViewGroup root) {
		return inflateThemedView(resource, root, null);
	}
	public View inflateThemedView(int resource, Boolean night) {
		return inflateThemedView(resource, null, night);
	}
	public View inflateThemedView(int resource, ViewGroup root, Boolean night) {
		View rootview = getThemedLayoutInflater(this, night).inflate(resource, root, false);
		// The view is inflated detached, with root only supplying layout parameters. A fixed
		// opaque background color is applied when global night mode is off and night is not forced
		// true; otherwise the theme background stays.
		if(!nightMode && !(night != null && night)) rootview.setBackgroundColor(0xfff7f7f7);
		return rootview;
	}
	// base activity methods
	@Override
	public void onStart() {
		super.onStart();
		// The window background is set to black on every start.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}
	@Override
	protected void onStop() {
		// Exceptions from the framework's onStop are printed instead of propagated.
		try {
			super.onStop();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public GoogleApiAvailability googleApi = null;
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 11000;
	/**
	 * googleApi must be set first; onCreate does this before its own call. Returns true only on
	 * success. With displayError, a resolvable error shows the library's dialog under
	 * REQUEST_GOOGLE_PLAY_SERVICES, whose result onActivityResult rechecks.
	 */
	public boolean checkGooglePlayServices(boolean displayError) {
		int availability = googleApi.isGooglePlayServicesAvailable(this);
		if(availability != ConnectionResult.SUCCESS) {
			if(displayError) {
				// report the error when the user can't resolve it through the play services dialog
				if(!googleApi.isUserResolvableError(availability) ||
					!googleApi.showErrorDialogFragment(this, availability, REQUEST_GOOGLE_PLAY_SERVICES)) {
						String msg = "Google Play Services are not available: " + googleApi.getErrorString(availability);
						Log.w("EldaTia", msg);
						toast(msg);
				}
			}
		}
		return (availability == ConnectionResult.SUCCESS);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Access to web view's user agent specification requires one instance
		httpUserAgent = (new WebView(this)).getSettings().getUserAgentString();
		paths = new PathManager(this, true);
		super.onCreate(savedInstanceState);
		googleApi = GoogleApiAvailability.getInstance();
		checkGooglePlayServices(true);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		Display defaultDisplay = wm.getDefaultDisplay();
		defaultDisplay.getMetrics(dm);
		// Metrics go to static fields shared by every activity and by S, so each onCreate
		// overwrites them with the current display.
		sscale = dm.density;
		screenRotation = defaultDisplay.getRotation();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// dp from physical dpi: 1080 pixels across at 420 xdpi gives about 411 dp.
		screenWidthDP = dm.widthPixels * 160 / dm.xdpi;
		screenHeightDP = dm.heightPixels * 160 / dm.ydpi;
		initDefaultThemedContexts();
		// Use shared flight data manager for this activity's default values
		FlightDataManager.setActivity(this);
		
		Configuration config = getResources().getConfiguration();
		// When the configuration has no locale, the default locale is filled in and pushed to the
		// resources.
		if(config.locale == null) {
			config.locale = Locale.getDefault();
			getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		setupScreenOrientation();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Select the data server stored in the preferences
		setDataServer(this, settings, false);
		String info = getAdditionalInfo();
		// Crash reports carry the device and server summary plus the stored login email, or
		// "unknown" when none is saved. They are sent to the primary server's backtrace script
		// even when the alternate is selected.
		ExceptionHandler.setUsername(settings.getString("authcookie_email", "unknown"));
		ExceptionHandler.setAdditionalInfo("\n\n" + info);
		ExceptionHandler.register(this, "https://" + getServerPrimary(this) + "/backtrace.php");
		// The connection callbacks are empty; the binding keeps the service alive, and nothing is
		// read from the binder here.
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {}
			@Override
			public void onServiceDisconnected(ComponentName className) {}
		};
		serviceIntent = new Intent(this, NavigationService.class);
		// Starting and binding run off the UI thread and any failure is ignored, so the activity
		// starts even without the service; onDestroy unbinds and stops it.
		backgroundTaskImmediate(new Thread("EldaTia Service Launch") {
			public void run() {
				try {
					startService(serviceIntent);
					bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
				} catch(Exception ignored) {}
			}
		});
		// Channels exist only from API 26; older versions rely on the priority each builder sets.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			for(String cid : notificationChannels.keySet()) {
				NotificationChannelParams params = notificationChannels.get(cid);
				NotificationChannel notificationChannel = new NotificationChannel(cid, params.name, params.importance);
				notificationChannel.setDescription(params.description);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
		customizeSystemBar(this);
		// Check for buildType based on manifest metas
		try {
			// The app_is_play manifest flag marks the store build and switches the static file
			// provider authority used by contactSupport. Missing metadata is caught and leaves the
			// defaults.
			appIsPlay = (getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getBoolean("app_is_play", false));
			if(appIsPlay) FILE_PROVIDER_AUTHORITY = "com.eldatia.play.files";
		} catch(Exception e) {
			e.printStackTrace();
		}
		GenericParser.initializeMaps(this);
	}
	/**
	 * Static so any activity can apply the same colored status and navigation bars; the
	 * bar-background flag must be set for the bar colors to take effect.
	 */
	public static void customizeSystemBar(Activity act) {
		Window window = act.getWindow();
		int statusBarColor = act.getResources().getColor(R.color.colorPrimaryDark);
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(statusBarColor);
		window.setNavigationBarColor(statusBarColor);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// release the screen wake lock
		si.onDestroy();
		// make sure we close any open databases
		db.closeDatabases();
		// stop the navigation service
		try {
			unbindService(serviceConn);
			stopService(serviceIntent);
		} catch (Exception ignored) {}
		// remove any notifications still shown
		killAllNotifications(this);
		// remove any pending callbacks
		removeAllCallbacks();
		// remove cached handlers last: a removal reaches only what the same handler posted
		handlers.clear();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// release the screen wake lock; the handler stays, so onDestroy can remove its posts
		si.onDestroy();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// would throw.
		unregisterReceiver(netReceiver);
	}
	private Intent serviceIntent = null;
	private ServiceConnection serviceConn = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the play services request is handled here: if services are still unavailable after
		// the user's attempt, the activity finishes. All other requests go to
		// onActivityResultRouter.
		if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
			if (!checkGooglePlayServices(false))
				finish();
		} else onActivityResultRouter.handleResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		recheckPrefs(this);
		registerReceiver(netReceiver, netFilter);
		initDefaultThemedContexts();
		FlightDataManager.setActivity(this);
		// Static error reporting follows the most recently resumed activity.
		notificationContext = this;
	}
	public ActivityResultRouter onActivityResultRouter = new ActivityResultRouter();
	public void logIn(final String msg) { logIn(msg, false); }
	public void logIn(final String msg, boolean forced) {
		// forced clears the stored cookie and the logged-in flag first, so WebLogin authenticates
		// from scratch; msg also becomes the login thread's name.
		if(forced) {
			logOut();
			toast(msg + ", authenticating user ...");
		}
		backgroundTaskImmediate(new Thread(new WebLogin(this), msg));
	}
	/**
	 * Clears only the local cookie and flag; no request is sent.
	 */
	public void logOut() {
		WebLogin.clearCookie(PreferenceManager.getDefaultSharedPreferences(this));
		userLoggedIn = false;
	}
	/**
	 * Subscription fields as received. An expiry that fails to parse leaves expires null, which
	 * isExpired reports as expired and isValidInfo as invalid.
	 */
	public static class SubscriptionInfo {
		private static final String UNKNOWN = "unknown";
		private String type, platform, url;
		private boolean geo = false, server;
		/**
		 * Expiry has day precision: a parsed date is midnight of that day in the device time zone,
		 * so isExpired turns true from the start of the expiry day.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		private Date expires;
		public SubscriptionInfo() {}
		public SubscriptionInfo(String _type, String _exp, String _platform, boolean _geo, String _url, boolean _server) {
			this.type = _type;
			this.platform = _platform;
			this.geo = _geo;
			this.url = _url;
			this.server = _server;
			try {
				expires = sdf.parse(_exp);
			} catch(Exception ignored) {}
		}
		public String getExpireString() {
			return (expires != null) ? sdf.format(expires) : null;
		}
		public String getSafeExpireString() {
			return (expires != null) ? sdf.format(expires) : UNKNOWN;
		}
		public boolean isExpired() {
			return (expires == null || expires.before(new Date()));
		}
		public String getSafeType() {
			return getSafeString(type);
		}
		public String getSafePlatform() {
			return getSafeString(platform);
		}
		private String getSafeString(String str) {
			return (str != null) ? str : UNKNOWN;
		}
		public Date getExpireDate() {
			return expires;
		}
		public String getPlatform() {
			return platform;
		}
		public String getType() {
			return type;
		}
		public String getUrl() {
			return url;
		}
		public boolean isGeo() {
			return geo;
		}
		/**
		 * geo and server are not needed for the info to count as valid.
		 */
		public boolean isValidInfo() {
			return (type != null && expires != null && platform != null && url != null);
		}
	}
	/** 
	 * Reset the subscription information and re-verify it; subclasses provide the implementation.
	 */
	public void resetSubscription() {}

	/**
	SCREEN SETUP ROUTINES
	**/
	
	/**
	 * Holds the wake lock used to keep the screen on.
	 */
	public static class ScreenInfo {
		/**
		 * Null whenever no lock is held; setupScreenOrientation replaces it, and onPause and
		 * onDestroy release it.
		 */
		private PowerManager.WakeLock wakeLock = null;
		public void onDestroy() {
			// This will cause the dimming to come back
			if(wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
	/**
	 * One holder per activity, so each activity releases only its own wake lock.
	 */
	private ScreenInfo si = new ScreenInfo();
	public void setupScreenOrientation() {
		setupScreenOrientation(this, si, -1, false);
	}
	public void setupScreenOrientation(boolean brightOverride) {
		setupScreenOrientation(this, si, -1, brightOverride);
	}
	public void setupScreenOrientation(int screenOverride) {
		setupScreenOrientation(this, si, screenOverride, false);
	}
	public static void setupScreenOrientation(Activity activity, ScreenInfo si) {
		setupScreenOrientation(activity, si, -1, false);
	}
	/**
	 * A screenOverride of zero or more replaces the orientation preference, and -1 reads it.
	 * brightOverride forces at least a dim wake lock even when the preference lets the screen
	 * sleep.
	 */
	public static void setupScreenOrientation(Activity activity, ScreenInfo si, int screenOverride, boolean brightOverride) {
		// Setup screen lock status
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// keepscreen defaults to 1, a dim-capable lock. An unparseable value becomes 0, which
		// releases the lock unless brightOverride is set. A value of 2 takes precedence over
		// brightOverride.
		String keepscr = settings.getString("keepscreen", "1");
		int keepscrnum = 0;
		try {
			keepscrnum = Integer.parseInt(keepscr);
		} catch(Exception ignored) {}
		// Each branch releases the old lock before acquiring a new one, so repeated calls never
		// stack locks; ON_AFTER_RELEASE keeps the screen on a little longer once released.
		if(keepscrnum == 2) {
			// Keep screen on
			if(si.wakeLock != null)
				si.wakeLock.release();
			si.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "EldaTia - Bright Screen");
			si.wakeLock.acquire();
		} else if(keepscrnum == 1 || brightOverride) {
			// Keep screen on, allowing it to dim
			if(si.wakeLock != null)
				si.wakeLock.release();
			si.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "EldaTia - Dim Screen");
			si.wakeLock.acquire();
		} else {
			// Allow screen do what it wants (turn off normally)
			if(si.wakeLock != null) {
				si.wakeLock.release();
				si.wakeLock = null;
			}
		}
		int orient = screenOverride;
		if(orient < 0) { // Default
			String orient_str = settings.getString("orientation", "0");
			try {
				orient = Integer.parseInt(orient_str);
			} catch(Exception ignored) {
				orient = 0;
			}
		}
		// Orientation codes: 2 is landscape, 1 is portrait, and anything else follows the user's
		// system setting.
		if(orient == 2) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if(orient == 1) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else{	
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER); // Follow user preference
		}
	}

	/**
	
	UNIVERSAL WEATHER PARSING FUNCTIONS
	**/
	
	public static String getLongIcao(String icao) {
		// A four-character input is returned unchanged; otherwise getAlternateIcao's form is
		// returned, which is null for inputs it cannot map. So "sfo" becomes "KSFO" and a
		// five-character ident becomes null.
		if(icao==null || icao.length()!=4) icao = getAlternateIcao(icao);
		return icao;
	}
	public static String getShortIcao(String icao) {
		if(icao==null || icao.length()!=3) icao = getAlternateIcao(icao);
		return icao;
	}
	/**
	 * Only K-prefixed idents map, after trimming and upper-casing: four characters starting with K
	 * drop it, and three characters gain it. "KSFO" gives "SFO", while "EGLL" and "AB" give null.
	 */
	public static String getAlternateIcao(String icao) {
		String alticao = null;
		if(icao!=null) {
			icao = icao.trim().toUpperCase();
			if(icao.length()==4 && icao.charAt(0)=='K') {
				alticao = icao.substring(1);
			} else if(icao.length()==3) {
				alticao = "K"+icao;
			}
		}
		return alticao;
	}
	public AirportBasics getAirportBasics(String icao) {
		AirportBasics basics = null;
		if(icao!=null) {
			HashSet<String> icaos = new HashSet<String>();
			icao = icao.trim().toUpperCase();
			icaos.add(icao);
			// The alternate ident is added only when the local database is usable, so the remote
			// sources get just the normalized ident. The exact ident wins over the alternate when
			// both are found.
			String altIcao = (isDatabaseUsable()) ? getAlternateIcao(icao) : null;
			if(altIcao!=null) icaos.add(altIcao);
			// allowRemote true lets a single-airport lookup fall back to the network when there is
			// no database.
			HashMap<String,AirportBasics> allBasics = getAirportBasics(icaos, true);
			basics = allBasics.get(icao);
			if(basics==null && altIcao!=null) {
				basics = allBasics.get(altIcao);
			}
		}
		return basics;
	}
	public HashMap<String,AirportBasics> getAirportBasics(Set<String> icaos) {
		return getAirportBasics(icaos, false);
	}
	/**
	 * Fills a map keyed by ident. Without a usable database, the remote sources are used only when
	 * allowRemote is set; otherwise, and for an empty set, the map stays empty.
	 */
	private HashMap<String,AirportBasics> getAirportBasics(Set<String> icaos, boolean allowRemote) {
		int nicaos = icaos.size();
		HashMap<String,AirportBasics> allBasics = new HashMap<String,AirportBasics>();
		if(nicaos > 0 && (allowRemote || isDatabaseUsable()) ) {
			// The remote sources fetch one page per ident, each through the file cache.
			if(!isDatabaseUsable()) {
				if(Weather.isBcawsAvailable()) {
					getAirportsDataFromBcaws(icaos, allBasics);
				} else {
					getAirportsDataFromAirNav(icaos, allBasics);
				}
			} else if(nicaos <= 4000) {
				// Up to 4000 idents go into one IN list with single quotes doubled, so a quote
				// cannot end the literal; the capacity estimate allows six characters per ident
				// plus room for the rest.
				StringBuilder cond = new StringBuilder(nicaos*6 + 100);
				for(String icao : icaos) {
					cond.append((cond.length() == 0) ? "(icao in (" : ",");
					cond.append("'");
					cond.append(icao.replace("'", "''"));
					cond.append("'");
				}
				cond.append("))");
				cond.append(" AND ");
				// Idents containing a dash are excluded in both query forms.
				String notdashair = "(ident NOT LIKE '%-%')";
				cond.append(notdashair);
				getAirportsDataFromDB(icaos, allBasics, cond.toString(), null);
			} else {
				String notdashair = "(ident NOT LIKE '%-%')";
				// Above 4000 idents, the whole table is read in pages of 4000 rows ordered by
				// icao, with the set filtering rows in Java. The loop stops at the first page with
				// no rows; a 9500-row table takes four queries, the last one empty.
				for(int start = 0; getAirportsDataFromDB(icaos, allBasics, notdashair, start + ",4000"); start += 4000);
			}
		}
		return allBasics;
	}
	/**
	 * Returns false if any ident failed, yet still fills the map with every ident that succeeded.
	 */
	private boolean getAirportsDataFromBcaws(Set<String> icaos, HashMap<String,AirportBasics> allBasics) {
		boolean allExist = true;
		for(String icao : icaos) {
			boolean valid = false;
			// Station data is cached for 43200000 ms, which is 12 hours, so repeat lookups inside
			// that window reuse the cached CSV.
			FileCache.CacheFileStream cfs = fileCache.getCacheBackedHttpUrlStream(Weather.getUrlGovWxBase() + "dataSource=stations&requestType=retrieve&format=csv&stationString=" + icao, 43200000);
			if(valid = cfs != null) {
				// Synchronizing on the cache file makes concurrent lookups of the same station
				// read it one at a time.
				synchronized(cfs.file) { 
					try {
						String data = fileCache.loadStringFromStream(cfs);
						cfs.close();
						AirportBasics basics = new AirportBasics();
						basics.icao = icao;
						// Matches the first data line after a line break: two skipped fields, then
						// latitude, longitude and elevation, then name, two location fields and
						// the station-type field.
						Pattern regex = Pattern.compile("(?:\\n|\\r)[^,]*,[^,]*,(-?\\d+.\\d+),(-?\\d+.\\d+),(-?\\d+.\\d+),([^,]*),([^,]*),([^,]*),([^,]*)(?:\\n|\\r)*");
						Matcher matcher = regex.matcher(data);
						if(valid &= matcher.find()) {
							basics.lat = Double.parseDouble(matcher.group(1));
							basics.lon = Double.parseDouble(matcher.group(2));
							// Elevation arrives in meters and is converted at 3.280839895 feet per
							// meter, so 100 m becomes about 328 ft.
							basics.alt = Double.parseDouble(matcher.group(3)) * 3.280839895; // Convert to FT
							basics.facility = Util.capitalizeWords(matcher.group(4).trim());
							basics.location = matcher.group(5).trim().toUpperCase() + ", " + matcher.group(6).trim().toUpperCase();
							// Check the certified weather stations to identify the importance of the station
							String [] stypes = {"METAR", "TAF", "NEXRAD", "WFO_office", "SYNOPS"};
							// Priority starts at 4000 and gains 1000 for each station type found
							// in the last field. A station listing METAR and TAF scores 6000, and
							// one listing all five scores 9000; contains also matches substrings.
							basics.priority = 4000;
							for(String stype : stypes)
								basics.priority += (matcher.group(7).contains(stype)) ? 1000 : 0;
							allBasics.put(icao, basics);
						}
					} catch (Exception e) {
						e.printStackTrace();
						valid = false;
					}
				}
			}
			if(!allExist || !valid) allExist = false;
		}
		return allExist;
	}
	/**
	 * Same contract as the weather-service lookup, but it parses the airport's web page, also
	 * cached for 12 hours.
	 */
	private boolean getAirportsDataFromAirNav(Set<String> icaos, HashMap<String,AirportBasics> allBasics) {
		boolean allExist = true;
		for(String icao : icaos) {
			boolean valid = false;
			// Use file cache to avoid network traffic generally
			FileCache.CacheFileStream cfs = fileCache.getCacheBackedHttpUrlStream(BaseActivity.ELDATIA_AIRNAV_BASE + icao, 43200000);
			if(valid = cfs != null) {
				synchronized(cfs.file) {
					try {
						String data = fileCache.loadStringFromStream(cfs);
						cfs.close();
						AirportBasics basics = new AirportBasics();
						basics.icao = icao;
						// Fields are matched in turn, and the first failed match stops parsing the
						// page: coordinates, then elevation in feet, then facility and location
						// from the block after the bolded ident.
						Pattern regex = Pattern.compile("Lat/Long.+<BR> *(-?[0-9]+\\.[0-9]+) */ *(-?[0-9]+\\.[0-9]+)<BR>[^\\n\\r]*(\\n|\\r)");
						Matcher matcher = regex.matcher(data);
						if(valid &= matcher.find()) {
							basics.lat = Double.parseDouble(matcher.group(1));
							basics.lon = Double.parseDouble(matcher.group(2));
							regex = Pattern.compile("Elevation.+<TD valign=top> *([0-9]+(\\.[0-9]+)?) *ft[^\\n\\r]*(\\n|\\r)");
							matcher = regex.matcher(data);
							if(valid &= matcher.find()) {
								basics.alt = Double.parseDouble(matcher.group(1));
								regex = Pattern.compile("<b>" + icao + "</b>[^\\n\\r]+(?:\\n|\\r)+[^\\n\\r]+<b>(.+)</b><br>(.+)</font>[^\\n\\r]*(\\n|\\r)");
								matcher = regex.matcher(data);
								if(valid &= matcher.find()) {
									basics.facility = matcher.group(1);
									basics.location = matcher.group(2);
									// Priority becomes the longest length across all Dimensions
									// rows; a page with no positive length is not stored.
									regex = Pattern.compile("Dimensions.+<TD colspan=3 valign=top> *([0-9]+)[^\\n\\r]*(\\n|\\r)");
									matcher = regex.matcher(data);
									while(matcher.find()) {
										int rlen = Integer.parseInt(matcher.group(1));
										if(rlen > basics.priority) basics.priority = rlen;
									}
									if(valid &= regex != null && basics.priority > 0)
										allBasics.put(icao, basics);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						valid = false;
					}
				}
			}
			if(!allExist || !valid) allExist = false;
		}
		return allExist;
	}
	/**
	 * Returns true when the query returned at least one row, which also drives the paging loop;
	 * any exception, including a missing database, yields false.
	 */
	private boolean getAirportsDataFromDB(Set<String> icaos, HashMap<String,AirportBasics> allBasics,
		String restriction, String limit) {
		boolean valid = false;
		Cursor cur = null;
		try {
			cur = db.query("airports", new String[] { "icao","lat","lon","runwaylen","alt","city","state","name" },
				restriction, null, null, null, "icao", limit);
			if(cur.moveToFirst()) {
				do {
					String icao = cur.getString(cur.getColumnIndex("icao"));
					// Rows for idents outside the set are skipped, and since rows come ordered by
					// icao, only the first row for each ident is kept.
					if(icaos.contains(icao) && !allBasics.containsKey(icao)) {
						AirportBasics basics = new AirportBasics();
						basics.icao = icao;
						basics.lat = cur.getDouble(cur.getColumnIndex("lat"));
						basics.lon = cur.getDouble(cur.getColumnIndex("lon"));
						// Priority takes the runway length column, as the web-page source uses
						// runway length.
						basics.priority = cur.getInt(cur.getColumnIndex("runwaylen"));
						basics.alt = cur.getDouble(cur.getColumnIndex("alt"));
						basics.facility = Util.capitalizeWords(cur.getString(cur.getColumnIndex("name")));
						basics.location = DetailFragment.parseCityState(cur.getString(cur.getColumnIndex("city")),
							cur.getString(cur.getColumnIndex("state")).toUpperCase());
						allBasics.put(icao, basics);
					}
				} while(cur.moveToNext());
				valid = true;
			}
		} catch (Exception ignored) {
		} finally {
			Database.safeCloseCursor(cur);
		}
		return valid;
	}
	
	/**
	METAR/TAF SETUP ROUTINES
	**/
	
	public void toggleWeatherDecodingTests() {
		weatherDecodingTests = !weatherDecodingTests;
		toast("Weather decoding tests and reporting is now " + ((weatherDecodingTests) ? "enabled." : "disabled."));
	}
	/**
	 * Shows or hides a TAF block. A visopt other than VISIBLE hides the root and is passed on to
	 * the divider and airport selector. A missing TAF, or one with empty formatted text, shows
	 * emsg but marks the divider and selector GONE.
	 */
	public View showTaf(View taf_area, Tafs.Taf taf, String emsg, View bottomdiv,
		View selectairporttext, int visopt, int pad, float padf, Integer fontColor, Integer newhighlightColor, Integer maxWidthPxs) {
		LinearLayout root = (LinearLayout) taf_area.findViewById(R.id.taf_root);
		root.setVisibility(visopt);
		if(visopt == View.VISIBLE) { 
			try {
				TextView raw_taf = (TextView) taf_area.findViewById(R.id.taf_raw);
				setAltAppearance(raw_taf, visopt, padf, fontColor);
				raw_taf.setPadding(pad, pad, pad, pad);
				if(maxWidthPxs != null)
					raw_taf.setMaxWidth(maxWidthPxs);
				if(taf != null && !taf.rawFormatted.equals("")) {
					raw_taf.setText(taf.rawFormatted);
				} else {
					raw_taf.setText(emsg);
					visopt = View.GONE;
				}
			} catch (Exception ignored) {
				// Any failure while filling the view hides the whole block and everything tied to
				// it.
				root.setVisibility(View.GONE);
				visopt = View.GONE;
			}
		}
		if (bottomdiv != null)
			bottomdiv.setVisibility(visopt);
		setupWeatherSelectAirport(selectairporttext,
			(taf != null) ? taf.airport : null, visopt);
		return root;
	}
	/**
	 * Same flow as showTaf, adding pressure and density altitude rows and a highlight for new
	 * reports.
	 */
	public View showMetar(View metar_area, Metars.Metar metar, String emsg, View bottomdiv,
		View selectairporttext, int visopt, int pad, float padf, Integer fontColor, Integer newhighlightColor, Integer maxWidthPxs) {
		LinearLayout root = (LinearLayout) metar_area.findViewById(R.id.metar_root);
		root.setVisibility(visopt);
		if(visopt == View.VISIBLE) {
			try {
				TextView raw_metar = (TextView) metar_area.findViewById(R.id.metar_raw);
				setAltAppearance(raw_metar, visopt, padf, fontColor);
				raw_metar.setPadding(pad, pad, pad, pad);
				if(maxWidthPxs != null)
					raw_metar.setMaxWidth(maxWidthPxs);
				LinearLayout calt = (LinearLayout) metar_area.findViewById(R.id.calculated_alt);
				// highlight stays 0, a transparent background, unless the METAR is new and a
				// highlight color was passed.
				int highlight = 0;
				calt.setPadding(pad, 0, pad, pad);
				if(metar != null && !metar.raw.equals("")) {
					raw_metar.setText(metar.raw);
					calt.setVisibility(visopt);
					setAltAppearance((TextView)metar_area.findViewById(R.id.pressure_alt_label), visopt, padf, fontColor);
					TextView pressure_alt = (TextView) metar_area.findViewById(R.id.pressure_alt);
					setAltText(pressure_alt, metar.getPressureAlt());
					setAltAppearance(pressure_alt, visopt, padf, fontColor);
					setAltAppearance((TextView)metar_area.findViewById(R.id.density_alt_label), visopt, padf, fontColor);
					TextView density_alt = (TextView) metar_area.findViewById(R.id.density_alt);
					setAltText(density_alt, metar.getDensityAlt());
					setAltAppearance(density_alt, visopt, padf, fontColor);
					// highlight new METARs
					if(metar.isNew() && newhighlightColor != null)
						highlight = newhighlightColor;
				} else {
					raw_metar.setText(emsg);
					calt.setVisibility(View.GONE);
					visopt = View.GONE;
				}
				// The background is set on every visible call, which also clears the highlight
				// left by an earlier new METAR.
				root.setBackgroundColor(highlight);
				// the highlighted METAR is no longer new once shown
				if(highlight != 0)
					metar.setOld(this, root);
			} catch (Exception ignored) {
				root.setVisibility(View.GONE);
				visopt = View.GONE;
			}
		}
		if (bottomdiv != null)
			bottomdiv.setVisibility(visopt);
		setupWeatherSelectAirport(selectairporttext,
			(metar != null) ? metar.airport : null, visopt);
		return root;
	}
	/**
	 * A null altitude shows "--- ft"; a value such as 5280.6 shows "5281 ft".
	 */
	private void setAltText(TextView alttext, Double mslft) {
		if(mslft!=null) alttext.setText(String.format("%d ft", Math.round(mslft)));
		else alttext.setText("--- ft");
	}
	/**
	 * Sets the text size in sp and the visibility; a null color keeps the theme's color.
	 */
	private void setAltAppearance(TextView textview, int visibility, float sp, Integer foreground) {
		textview.setTextSize(sp);
		textview.setVisibility(visibility);
		if(foreground != null)
			textview.setTextColor(foreground);
	}
	/**
	 * Hooks for subclasses; the base versions do nothing.
	 */
	protected void setupWeatherSelectAirport(View textexport, String icao, int visibility) {}
	public void updateNewWeatherHighlights() {}
	
	/**
	MISC ROUTINES
	**/
	
	public void setSelectableBackground(View view) {
		// The selectable ripple background is skipped when wallpaper is set, leaving the view's
		// current background.
		if(view != null && !BaseActivity.this.wallpaper) {
			TypedValue out = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.selectableItemBackground, out, true);
			view.setBackgroundResource(out.resourceId);
		}
	}
	/**
	 * With children true, every descendant is made transparent too, depth first.
	 */
	public void setTransparentBackground(View view, boolean children) {
		if(view != null) {
			view.setBackgroundColor(Color.TRANSPARENT);
			if(children && (view instanceof ViewGroup)) {
				ViewGroup group = (ViewGroup) view;
				for(int c = 0; c < group.getChildCount(); c++)
					setTransparentBackground(group.getChildAt(c), children);
			}
		}
	}
	public void setViewVisibility(View view, int visibility, boolean children) {
		if(view != null) {
			view.setVisibility(visibility);
			if(children && (view instanceof ViewGroup)) {
				ViewGroup group = (ViewGroup) view;
				for(int c = 0; c < group.getChildCount(); c++)
					setViewVisibility(group.getChildAt(c), visibility, children);
			}
		}
	}
	public void done(String msg) {
		toast(msg);
		done(3000);
	}
	public void done(String msg, long delay) {
		toast(msg);
		done(delay);
	}
	/**
	 * Finishes after delay ms through this activity's handler; if the activity is destroyed first,
	 * removeAllCallbacks in onDestroy drops the pending finish.
	 */
	public void done(long delay) {
		postDelayed(new Runnable() { public void run() { done(); } }, delay);
	}
	/**
	 * The app-running notification is hidden before finishing; that kill is posted, so it runs
	 * after this call returns.
	 */
	public void done() {
		try {
			hideAppRunningNotification(this);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// Utility functions are defined here
	public void setFlightPlan(String flightplan) {
		// Stored in the result intent, which addToHistory hands to setResult.
		result.putExtra("flightplan", flightplan);
	}
	@SuppressWarnings("unchecked")
	public void addToHistory(Plate plate) {
		// Appends to the plates list already in the result, creating the list on first use, and
		// marks the result OK on each call.
		ArrayList<Plate> plates = result.getParcelableArrayListExtra("plates");
		if(plates==null) plates = new ArrayList<Plate>();
		plates.add(plate);
		result.putExtra("plates",plates);
		setResult(RESULT_OK, result);
	}
	/*
	 * Util functions which provide access to the database
	 */
	public String getDBUrl() { return getDBUrl(prereleaseAccess); }
	/**
	 * Database download URL under the geo or standard path depending on the subscription, using
	 * the test file for prerelease; getEldaTiaFullUrl adds the auth-cookie prefix.
	 */
	public String getDBUrl(boolean using_prerelease) {
		return getEldaTiaFullUrl((subscription.isGeo() ? "/ssgeo/" : "/ss/") +
			(using_prerelease ? "test-airports.db.gz" : "airports.db.gz"));
	}
	/**
	 * True when the local database is current but a newer prerelease is available: valid without
	 * the prerelease check and invalid with it.
	 */
	public boolean isDatabaseEarly() { return isDatabaseValid(false) && !isDatabaseValid(true); }
	public boolean isDatabaseValid() { return isDatabaseValid(true); }
	public boolean isDatabaseValid(boolean checkprerelease) {
		// The prerelease check applies only with prereleaseAccess, and with no prerelease info the
		// database still counts as valid. The 60000 ms margin lets the prerelease timestamp be up
		// to one minute newer than the local file before it counts as newer.
		boolean useprerelease = checkprerelease && prereleaseAccess, valid = (db != null && !db.expired());
		// a prerelease newer than the local database makes it invalid
		if(valid && useprerelease)
			valid &= (prereleaseInfo == null || (prereleaseInfo.timeStamp <= paths.dbloc.lastModified()+60000));
		return valid;
	}
	/**
	 * Usable only means a main database is open, even if it has expired; validity is checked
	 * separately.
	 */
	public boolean isDatabaseUsable() {
		return (db != null && db.getMainDatabase() != null);
	}
	/**
	 * Coalesces bursts: each call cancels the pending update and schedules it 200 ms later, so ten
	 * calls within 200 ms cause one update.
	 */
	public void postNewWeatherHighlights() {
		removeCallbacks(newWeatherHighlightsUpdater);
		postDelayed(newWeatherHighlightsUpdater, 200); 
	}
	/**
	 * A single instance, so removeCallbacks in postNewWeatherHighlights can find the pending post.
	 */
	private Runnable newWeatherHighlightsUpdater = new Runnable() {
		public void run() {
			updateNewWeatherHighlights();
		};
	};
	/**
	 * An out-of-range id is caught and gives null.
	 */
	public static ErrorDialog getNotificationDialog(int nid) {
		try {
			return Notifications[nid].dialog;
		} catch(Exception ignored) {}
		return null;
	}
	public static void clearNotificationDialog(int nid) {
		try {
			Notifications[nid].dialog = null;
		} catch(Exception ignored) {}
	}
	/**
	NOTIFICATION ROUTINES
	**/
	public static void clearNotificationVisibility(int nid) {
		try {
			// For autocancel slots visible becomes false, as tapping removed the notification;
			// other slots are still treated as shown.
			Notifications[nid].visible = !Notifications[nid].autocancel;
		} catch(Exception ignored) {}
	}
	
	/**
	 * The summary is the cause's message, while the details are the stack of the exception itself.
	 */
	public static void showNotification(Context context, int nid, Exception e, long delay) {
		// Login errors are reported through the login notification
        if (e != null && e.getCause() instanceof AuthFetcher.LoginError)
            nid = NID_C_LOGIN;
		// canUpdate guards every text change, so a slot that may not update keeps the text of the
		// notification already shown or queued.
		if(canUpdate(nid)) {
			Notifications[nid].summary = getExceptionMessage(e);
			Notifications[nid].details = getCallStack(e);
			showNotification(context, nid, delay);
		}
	}
	public static void showNotification(Context context, int nid, String title, String msg, String details, long delay) {
		if(canUpdate(nid)) {
			Notifications[nid].title = title;
			Notifications[nid].summary = msg;
			Notifications[nid].details = details;
			showNotification(context, nid, delay);
		}
	}
	public static void showNotification(Context context, int nid, String msg, String details, long delay) {
		if(canUpdate(nid)) {
			Notifications[nid].summary = msg;
			Notifications[nid].details = details;
			showNotification(context, nid, delay);
		}
	}
	public static void showNotification(Context context, int nid, String msg, long delay) {
		showNotification(context, nid, msg, null, delay);
	}
	public static void showNotification(Context context, int nid, long delay) {
		// Queues a display after delay ms. pending marks the queued display and a kill clears it,
		// so a queued runnable that runs after a kill does nothing.
		if(context == null || !canUpdate(nid)) return;
		Notifications[nid].pending = true;
		// The runnable posted before is removed, and a new one keeps this call's context, so a
		// recreated activity shows it.
		Handler handler = getHandler(context);
		if(handler != null)
			handler.removeCallbacks(Notifications[nid].rundelayed);
		// The runnable reads the slot when it runs, so text set by later calls during the delay is
		// what appears.
		Notifications[nid].rundelayed = new Runnable() { public void run() {
			if(Notifications[nid].pending) {
				Notifications[nid].pending = false;
				showNotificationCore(context, nid);
			}
		} };
		// Without a handler the slot stays pending and nothing is posted.
		if(handler != null)
			handler.postDelayed(Notifications[nid].rundelayed, delay);
	}
	public static void showNotification(Context context, int nid, Exception e) {
        // Login errors are reported through the login notification
        if (e != null && e.getCause() instanceof AuthFetcher.LoginError)
            nid = NID_C_LOGIN;
		if(canUpdate(nid)) {
			Notifications[nid].summary = getExceptionMessage(e);
			Notifications[nid].details = getCallStack(e);
			showNotification(context, nid);
		}
	}
	/**
	 * The dialog stays on the slot, available through getNotificationDialog, until a kill
	 * dismisses it.
	 */
	public static void showNotification(Context context, int nid, String title, String msg, String details, ErrorDialog dialog) {
		if(canUpdate(nid)) {
			Notifications[nid].title = title;
			Notifications[nid].summary = msg;
			Notifications[nid].details = details;
			Notifications[nid].dialog = dialog;
			showNotification(context, nid);
		}
	}
	public static void showNotification(Context context, int nid, String msg, String details) {
		if(canUpdate(nid)) {
			Notifications[nid].summary = msg;
			Notifications[nid].details = details;
			showNotification(context, nid);
		}
	}
	public static void showNotification(Context context, int nid, String msg) {
		showNotification(context, nid, msg, null);
	}
	private static boolean isParentVisible(int nid) {
		int pid = Notifications[nid].parentID; 
		// Walks up the parent chain: a slot is suppressed while any ancestor is visible, as
		// missing charts is while the flight-plan charts slot shows.
		return (pid != NID_NO_PARENT && (Notifications[pid].visible || isParentVisible(pid)));
	}
	private static boolean canUpdate(int nid) {
		// Slots with updateprev always accept new text; the others accept it only when neither
		// shown nor queued. The NEXRAD error, for example, keeps its first message until it is
		// killed or cleared.
		return Notifications[nid].updateprev || (!Notifications[nid].pending && !Notifications[nid].visible);
	}
	public static void showNotification(final Context context, final int nid) {
		// Posting to the context's handler means a call from a background thread builds the
		// notification on the main looper.
		Handler handler = getHandler(context);
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNotificationCore(context, nid);
				}
			});
		}
	}
	private static void showNotificationCore(final Context context, final int nid) {
		// The guards are checked again when the post runs, since the slot or its parent may have
		// changed while it was queued.
		if(context==null || isParentVisible(nid) || !canUpdate(nid)) return;
		// This clears the previous instance and its queued timers before rebuilding. runaction is
		// false, so a refresh never fires the kill action. The dialog is the new content: it stays.
		ErrorDialog dialog = Notifications[nid].dialog;
		killNotificationCore(context, nid, false);
		Notifications[nid].dialog = dialog;
		// Serialized with killNotificationCore, which locks the same array.
		synchronized(Notifications) {
			NotificationChannelParams channel = notificationChannels.get(Notifications[nid].channelID);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.id)
				.setSmallIcon(channel.iconSmall)
				.setColor(channel.color)
				.setPriority(channel.priority);
			try {
				// The large icon is decoded once per channel and reused; if decoding fails, the
				// notification goes without one.
				if(channel.largeBitmap == null)
					channel.largeBitmap = Util.decodeBitmapResource(context.getResources(), channel.iconLarge);
				builder.setLargeIcon(channel.largeBitmap);
			} catch(Exception ignored) {}
			String title = (Notifications[nid].title != null) ? Notifications[nid].title : Notifications[nid].deftitle;
			// With a summary, the title heads the notification and the summary is its text;
			// without one, the app name heads it and the title becomes the text.
			if(Notifications[nid].summary != null) {
				builder.setContentTitle(title);
				builder.setContentText(Notifications[nid].summary);
			} else {
				builder.setContentTitle("EldaTia");
				builder.setContentText(title);
			}
			PendingIntent pi = null;
			try {
				Intent nintent = new Intent(context, context.getClass());
				// A tap reopens this context's activity class with the action "notification." plus
				// the slot action, such as "notification.errordialog", and the text as extras.
				nintent.setAction("notification." + Notifications[nid].action);
				nintent.putExtra("notificationID", nid);
				nintent.putExtra("notificationTitle", title);
				nintent.putExtra("notificationSummary", Notifications[nid].summary);
				nintent.putExtra("notificationDetails", Notifications[nid].details);
				// The slot id is the request code, so each slot has its own pending intent, and
				// FLAG_CANCEL_CURRENT puts fresh extras in it on each display.
				int requestIntentCallID = nid;
				// SINGLE_TOP with CLEAR_TOP brings an existing instance forward instead of
				// stacking a new one; every slot but app-running also adds NO_HISTORY.
				nintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| ((nid == NID_A_APP_RUNNING) ? 0 : Intent.FLAG_ACTIVITY_NO_HISTORY));
				// FLAG_IMMUTABLE exists only from API 23, so older versions get the flag set
				// without it.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					pi = PendingIntent.getActivity(context, requestIntentCallID, nintent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				else pi = PendingIntent.getActivity(context, requestIntentCallID, nintent, PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(pi);
				builder.setUsesChronometer(true);
				builder.setAutoCancel(Notifications[nid].autocancel);
				builder.setOngoing(Notifications[nid].ongoing);
				builder.setTicker(title);
				// The slot id is also the notification id, so a repost replaces the previous
				// notification and cancel(nid) removes it.
				NotificationManagerCompat.from(context).notify(nid, builder.build());
			} catch(Exception e) {
				e.printStackTrace();
			}
			// visible is set even if posting failed, and the text fields are cleared so the next
			// display without new text falls back to the default title.
			Notifications[nid].visible = true;
			Notifications[nid].title = null;
			Notifications[nid].summary = null;
			Notifications[nid].details = null;
			Notifications[nid].intent = pi;
			// killtimeout is in seconds: the login slot's 60 becomes a 60000 ms delay, and the
			// error-dialog slot's 300 a 300000 ms one.
			if(Notifications[nid].killtimeout > 0) {
				// Built with this display's context: the kill action runs on the activity now shown
				Notifications[nid].killdelayed = new Runnable() { public void run() {
					killNotification(context, nid, true);
				} };
				Handler handler = getHandler(context);
				if(handler != null)
					handler.postDelayed(Notifications[nid].killdelayed, Notifications[nid].killtimeout * 1000);
			}
		}
	}
	/**
	 * Posts the kill to the context's handler; with runaction false the notification is removed
	 * without running its kill action.
	 */
	public static void killNotification(final Context context, final int nid) { killNotification(context, nid, false); }
	public static void killNotification(final Context context, final int nid, final boolean runaction) {
		Handler handler = getHandler(context);
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					killNotificationCore(context, nid, runaction);
				}
			});
		}
	}
	private static void killNotificationCore(final Context context, final int nid, final boolean runaction) {
		if(context==null) return;
		synchronized(Notifications) {
			// The slot is left alone only when a kill action was requested, the slot has one, and
			// it is neither shown nor queued; so an expired timeout does not start a login for a
			// prompt that is already gone.
			if(Notifications[nid].visible || Notifications[nid].pending
				|| !runaction || Notifications[nid].killaction == null) {
				Handler handler = getHandler(context);
				if(handler != null) {
					handler.removeCallbacks(Notifications[nid].rundelayed);
					handler.removeCallbacks(Notifications[nid].killdelayed);
				}
				try {
					NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nmgr.cancel(nid);
				} catch(Exception ignored) {}
				// With both flags cleared, a queued delayed display does nothing, and canUpdate
				// accepts new text again.
				Notifications[nid].visible = false;
				Notifications[nid].pending = false;
				if(Notifications[nid].dialog != null) {
					Notifications[nid].dialog.dismiss();
					Notifications[nid].dialog = null;
				}
				// The kill action runs after the slot is cleared, so the login it starts can show
				// the slot again.
				if(runaction && Notifications[nid].killaction != null) {
					try {
						Notifications[nid].killaction.run(context);
					} catch(Exception ignored) {}
				}
				Notifications[nid].intent = null;
			}
		}
		// Children are killed with the same runaction whether or not this slot was cleared, and
		// each child kill recurses into its own children.
		killNotificationChildren(context, nid, runaction);
	}
	/**
	 * Scans the whole table for slots naming nid as parent, skipping nid itself.
	 */
	private static void killNotificationChildren(final Context context, final int nid, final boolean runaction) {
		for(int cnid = 0; cnid < Notifications.length; cnid++)
			if(cnid != nid && Notifications[cnid].parentID == nid)
				killNotificationCore(context, cnid, runaction);
	}
	/**
	 * Runs the core kill for every slot directly, without posting and without kill actions.
	 */
	public static void killAllNotifications(final Context context) {
		for(int nid = 0; nid < Notifications.length; nid++)
			killNotificationCore(context, nid, false);
	}
	/**
	 * Use internal notifier to display application running notification
	 */
	public static void showAppRunningNotification(Context context) {
		boolean notify = true;
		// The app-running notice is shown only when no ongoing slot is visible, and it appears
		// 2000 ms later.
		for(NotificationDetail nd : Notifications)
			notify = notify && (!nd.ongoing || !nd.visible);
		if(notify)
			showNotification(context, NID_A_APP_RUNNING, 2000);
	}
	/**
	 * Use internal notifier to hide application running notification
	 */
	public static void hideAppRunningNotification(Context context) {
		killNotification(context, NID_A_APP_RUNNING);
	}
	public void contactSupport(String subject, String text, boolean attachLog) { contactSupport(subject, text, null, attachLog); }
	public void contactSupport(String subject, String text, File attachFile, boolean attachLog) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@aviation-app.example" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Non-empty text gets a blank line before the parts added below; null text becomes
			// empty.
			if(text != null) text += ((text.length() != 0) ? "\n\n" : "");
			else text = "";
			if(attachFile != null) {
				try {
					emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, attachFile));
					// The attachment is shared through the file provider authority chosen in
					// onCreate with a read grant; if sharing fails, the error text goes into the
					// body instead.
					emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch(Exception e) {
					text += String.format("Failed to load %s: %s\n\n", attachFile.getPath(), e);
				}
			}
			// The device and version summary is appended when attachLog is set.
			if(attachLog) text += getAdditionalInfo();
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(emailIntent);
		} catch(ActivityNotFoundException anfe) {
			toast("Could not find an email application");
		} catch(Exception e) {
			toast("Unable to send the message");
		}
	}
	public void updateStoreInfo() { // Update web addresses on server change
		newVersionUrl = "https://aviation-app.example/download-page/";
		newBetaUrl = "https://aviation-app.example/download-beta/";
		// The order page is built on the primary server without the auth-cookie prefix, whichever
		// server is current.
		defaultOrderUrl = getEldaTiaFullUrl(getServerPrimary(this), "/services/index-stripe.cgi", false);
		orderingActivity = WebOrderingActivity.class;
	}
	/**
	 * Each getter loads the server list on first use, so they work before onCreate has selected a
	 * server.
	 */
	public static String getServerPrimary(Context c) { initServerUrls(c); return dataServers[SERVER_PRIMARY]; }
	public static String getServerAlternate(Context c) { initServerUrls(c); return dataServers[SERVER_ALTERNATE]; }
	public static String getServerCurrent(Context c) { initServerUrls(c); return currentServer; }
	/**
	 * Compared without case, so a server stored in different case still counts as the alternate.
	 */
	public static boolean isServerAlternate(Context c) { initServerUrls(c); return currentServer.equalsIgnoreCase(dataServers[SERVER_ALTERNATE]); }
	private static void initServerUrls(Context c) {
		// The list is read once per process, and currentServer starts at the primary.
		if(dataServers == null) currentServer = (dataServers = c.getResources().getStringArray(R.array.dataserver_vals))[SERVER_PRIMARY];
	}
	/**
	 * Applies the stored dataserver preference without verification or progress toasts; doSub
	 * decides whether the subscription is reset afterwards.
	 */
	public void setDataServer(Context c, SharedPreferences settings, boolean doSub) {
		setDataServer(c, settings, settings.getString("dataserver", null), false, doSub);
	}
	/**
	 * Applies a server typed by the user: it is verified over the network and reported with a
	 * toast, and the subscription is reset once the server is accepted.
	 */
	public void setDataServer(String userInput) {
		setDataServer(this, null, userInput, true, true);
	}
	private void setDataServer(final Context c, final SharedPreferences settings, String userInput, final boolean reportProgress, final boolean doSub) {
		final SharedPreferences preferences = (settings != null) ? settings : PreferenceManager.getDefaultSharedPreferences(c);
		final SharedPreferences.Editor editor = preferences.edit();
		String userurl = (userInput != null) ? userInput.trim() : "";
		boolean isEmpty = userurl.isEmpty();
		if(isEmpty) {
			// Empty input means the default: the legacy altserver flag picks the alternate or the
			// primary, and is then removed, so later empty inputs pick the primary.
			boolean altserver = preferences.getBoolean("altserver", false);
			userurl = (altserver) ? getServerAlternate(c) : getServerPrimary(c);
			preferences.edit().remove("altserver").commit(); // not needed anymore
		}
		// Input naming the current server only refreshes the store addresses; empty input always
		// goes on to reapply the default server.
		if(!(isEmpty || !userurl.equalsIgnoreCase(getServerCurrent(c)))) {
			updateStoreInfo(); // just update web address info
			return;
		}
		final String finalServer = userurl;
		/*
		 * A server entered by the user is only accepted when its version file can be downloaded,
		 * a server from the preferences is accepted as is.
		 */
		backgroundTaskImmediate(new Thread("Verify Data Server Thread") { public void run() {
			// Calls driven by preferences skip the check and are accepted at once; user input is
			// accepted only when the server's version file downloads, which needs internet access.
			boolean valid = !reportProgress;
			if(!valid && NetworkState.internet()) {
				Fetcher f = new Fetcher(getEldaTiaFullUrl(finalServer, "/eldatia.ver", false), false);
				try {
					String serverVersion = f.httpDownloadToString();
					valid = serverVersion != null;
				} catch(Exception ignored) {}
			}
			// Accepting stores the server in the dataserver preference and makes it current for
			// every URL built afterwards.
			if(valid) {
				currentServer = finalServer;
				editor.putString("dataserver", currentServer);
				editor.commit();
				updateStoreInfo();
				if (reportProgress)
					toast("New data server: " + finalServer);
				if (doSub)
					resetSubscription();
			} else {
				toast("Invalid data server: " + finalServer);
			}
		} });
	}
	/**
	 * Strips everything up to and including the host matched by the pattern, leaving the path;
	 * null stays null.
	 */
	public static String getEldaTiaPartialUrl(String url) {
		return (url != null) ? url.replaceFirst("^.*app-company\\.example", "") : url;
	}
	public static String getEldaTiaFullUrl(String path) {
		return getEldaTiaFullUrl(currentServer, path, true);
	}
	public static String getEldaTiaFullUrl(String path, boolean useAuthCookie) {
		return getEldaTiaFullUrl(currentServer, path, useAuthCookie);
	}
	public static String getEldaTiaFullUrl(String server, String path, boolean useAuthCookie) {
		if(path != null) {
			String to_add = path.trim();
			// Normalizes the path: it is trimmed, a lone slash becomes empty, and a missing
			// leading slash is added. With host h, "ss/a.db" and the auth cookie, the result is
			// the https scheme, h, then /authcookie/ss/a.db. A null path returns null.
			to_add = to_add.equals("/") ? "" : to_add;
			if(!to_add.isEmpty() && !to_add.startsWith("/"))
				to_add = "/" + to_add;
			path = "https://" + server + (useAuthCookie ? "/authcookie" : "") + to_add;
		}
		return path;
	}
	/**
	 * Reads the preference and writes the same value back on the pool, so a default in use is
	 * stored for later reads.
	 */
	public boolean getBooleanAndPersist(final SharedPreferences settings, final String key, final boolean defaultValue) {
		final boolean ret = settings.getBoolean(key, defaultValue);
		// Persist the value in the background
		backgroundTaskShort(new Thread("Save Boolean Preference") { public void run() {
			settings.edit().putBoolean(key, ret).commit();
		} });
		return ret;
	}
	
	public String getAppVersion() {
		StartupChecks.VersionCheck.initVersionInfo(this);
		// Version text prefixed "Play" or "Web" by the manifest flag read in onCreate.
		return (isAppGoogle() ? "Play " : "Web ") + StartupChecks.VersionCheck.VERSION_NAME +
			" (" + StartupChecks.VersionCheck.VERSION_CODE + ")";
	}
	/**
	 * Plain-text device, server and version summary used in crash reports and support email.
	 */
	public String getAdditionalInfo() {
		String info = "[Additional Info]\n";
		info += "Kernel = " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" + "\n";
		info += "Android = " + Build.VERSION.RELEASE + "\n";
		info += "API = " + Build.VERSION.SDK_INT + "\n";
		info += "Model = " + Build.MODEL + " (" + Build.PRODUCT + ")" + "\n";
		info += "Brand = " + Build.BRAND + "\n";
		info += "Server = " + BaseActivity.getServerCurrent(this) + "\n";
		info += "EldaTia = " + getAppVersion() + "\n";
		info += "\n";
		return info;
	}
	public static String getExceptionMessage(Exception e) {
		// Uses the direct cause's message when there is a cause, otherwise the exception's own; a
		// null exception gives null.
		Throwable cause = (e != null && e.getCause() != null) ? e.getCause() : e;
		return (cause != null) ? cause.getMessage() : null;
	}
	public static String getMethodName(int level) {
		// Level 0 reads frame 3 of the current thread's trace; an index past the end throws.
		return Thread.currentThread().getStackTrace()[level+3].getMethodName();
	}
	public static String getCallStack() { return getCallStack(null); }
	public static String getCallStack(Exception e) {
		StringBuilder buf = new StringBuilder();
		// With null, the current thread's own stack is used, including this method's frame; each
		// frame goes on its own line, indented four spaces.
		for(StackTraceElement elem : (e == null) ? Thread.currentThread().getStackTrace() : e.getStackTrace()) {
			buf.append("    ");
			buf.append(elem.toString());
			buf.append("\n");
		}
		return buf.toString();
	}
	/**
	 * Level 2 from getCaller passes over this wrapper and returns its caller.
	 */
	public static String getCaller_2() { return getCaller(2); }
	public static String getCaller(int level) {
		StackTraceElement [] stack = Thread.currentThread().getStackTrace();
		int frame;
		// The search stops at the first frame containing "getCaller". Level 1 is then whoever
		// called getCaller; frames past the end yield "EldaTia".
		for(frame = 0; frame < stack.length && !stack[frame].toString().contains("getCaller"); frame++);
		// handleOutOfSpace(tag) passes level 2: one frame up is handleOutOfSpace itself, and two
		// up is the method that ran out of space.
		return (frame < stack.length - level) ? stack[frame+level].toString() : "EldaTia";
	}
	
	/**
	HANDLER RELATED FUNCTIONS
	**/
	protected void setHandler(Handler handler) {
		setHandler(this, handler);
	}
	/**
	 * Installs a handler for a context; later posts, toasts and notifications for that context go
	 * through it.
	 */
	protected static void setHandler(Context context, Handler handler) {
		if(context != null)
			handlers.put(context, handler);
	}
	public Handler getHandler() {
		return getHandler(this);
	}
	public static Handler getHandler(Context context) {
		// On first use, creates and caches a handler on the context's main looper; a null context
		// gives null and creates nothing.
		Handler handler = handlers.get(context);
		if(context != null && handler == null) {
			try {
				handler = new Handler(context.getMainLooper());
			}catch (Exception ignored) { return handler; }
			try {
				handlers.put(context, handler);
			} catch (Exception ignored) {}
		}
		return handler;
	}
	/**
	 * Returns false when no handler can be had.
	 */
	public boolean post(Runnable r) {
		Handler handler = getHandler();
		return (handler != null) ? handler.post(r) : false;
	}
	public boolean postDelayed(Runnable r, long delay) {
		Handler handler = getHandler();
		return (handler != null) ? handler.postDelayed(r, delay) : false;
	}
	public boolean postAtTime(Runnable r, long time) {
		Handler handler = getHandler();
		return (handler != null) ? handler.postAtTime(r, time) : false;
	}
	public void removeCallbacks(Runnable r) {
		Handler handler = getHandler();
		if(handler != null)
			handler.removeCallbacks(r);
	}
	/**
	 * Removes everything posted through this activity's handler, including delayed finishes,
	 * toasts and notification timers queued on it.
	 */
	public void removeAllCallbacks() {
		Handler handler = getHandler();
		if(handler != null)
			handler.removeCallbacksAndMessages(null);
	}
	/*
	 * Use this function to provide a toast that can be deferred with a delay
	 */
	public void toast(String msg) { toast(msg, 0); }
	public void toast(final String msg, long delay) {
		toast(this, msg, delay);
	}
	public static void toast(final Context context, final String msg) {
		toast(context, msg, 0);
	}
	public static void toast(final Context context, final String msg, long delay) {
		Handler handler = getHandler(context);
		// The weak reference keeps a pending toast from holding the activity. At run time the
		// toast shows only on an activity that is neither finishing nor destroyed; a context that
		// is not an activity shows nothing.
		final WeakReference<Context> ref = new WeakReference<Context>(context);
		// Null or empty messages are dropped before anything is posted.
		if(handler != null && msg != null && !msg.isEmpty()) { handler.postDelayed(new Runnable() { 
			public void run() { try {
				Context context = ref.get();
				if(context != null && context instanceof Activity) {
					Activity activity = (Activity) context;
					if(!activity.isDestroyed() && !activity.isFinishing())
						Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				// Toast displayed while processing is finishing.
				Log.w("ToastError", msg);
				e.printStackTrace();
			}
		} }, delay); }
	}
	public static void focusAndShowKeyboard(TextView mEditText) {
		focusAndShowKeyboard(null, mEditText);
	}
	public static void focusAndShowKeyboard(Context context, final TextView et) {
		if(et != null) {
			// Focus and the keyboard request are posted to the view, so they run on the UI thread
			// after current work; a null context falls back to the view's own.
			final Context ctx = (context == null) ? et.getContext() : context;
			et.post(new Runnable() {
				@Override
				public void run() {
					try {
						et.requestFocus();
						InputMethodManager imm = ((InputMethodManager) ctx.getSystemService(
							Context.INPUT_METHOD_SERVICE));
						imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
					} catch(Exception ignored) {}
				}
			});
		}
	}
	// Brings up the keyboard by simulating a touch on the text view
	public static void focusAndShowKeyboard2(final TextView tv) {
		if(tv != null) {
			tv.postDelayed(new Runnable() {
				public void run() {
					// A synthetic down then up at the view's top-left corner, 100 ms later, makes
					// the view react as to a tap; focus is requested right away, before the events
					// arrive.
					MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
					tv.dispatchTouchEvent(event);
					event.recycle();
					event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
					tv.dispatchTouchEvent(event);
					event.recycle();
				}
			}, 100);
			tv.requestFocus();
		}
	}
	public void hideSoftKeyboard() {
		// With no focused view the lookup throws, and the exception is swallowed, leaving the
		// keyboard as it is.
		try {
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).
				hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		} catch(Exception ignored) {}
	}
	
	public SearchView getSearchView() {
		SearchView searchView = new SearchView(this);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
		try {
			searchView.setSearchableInfo(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The platform's search button is looked up by resource name so the app's icon can replace
		// it.
		int searchIconID = getResources().getIdentifier("android:id/search_button", null, null);
		ImageView searchIcon = (ImageView) searchView.findViewById(searchIconID);
		searchIcon.setImageResource(R.drawable.ic_menu_search);
		return searchView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		// Zulu clock shown in the action bar
		TextView zulu = new TextView(this);
		zulu.setTextColor(Color.WHITE);
		zulu.setPadding(0, S(1), S(10), 0);
		zulu.setTextSize(18);
		// The clock is a plain TextView driven by the Timer, set as the action view of a disabled
		// item in group 11 with id 23; showHideMenuTime toggles that group.
		zuluTimer = new Timer(this, zulu, "zulu");
		zuluTimer.setDisplayMode(3);
		zuluTimer.setEnabled(false);
		MenuItem item = menu.add(11, 23, 0, "Zulu Time");
		item.setActionView(zulu);
		setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setEnabled(false);
		return true;
	}
	// Hides the time group when items 13 and 14 are both visible on a narrow screen
	public void showHideMenuTime() {
		postDelayed(new Runnable() { public void run() {
			if(optionsMenu != null) {
				int width = getWindow().getDecorView().getWidth();
				MenuItem item13 = optionsMenu.findItem(13);
				MenuItem item14 = optionsMenu.findItem(14);
				// After 200 ms, the time group hides only when items 13 and 14 are both visible
				// and the window is no wider than S(400) pixels, which is 800 px at density 2.
				optionsMenu.setGroupVisible(11, !item13.isVisible() || !item14.isVisible() || width > S(400));
			}
		} }, 200);
	}
	public void setShowAsAction(MenuItem item, int action) {
		item.setShowAsAction(action);
	}
	@Override
	public void startActivity(Intent intent) {
		String action = intent.getAction();
		// Search launches and action "1" receive the pending insertion index; the index is reset
		// after every launch, matching or not, and a failed launch becomes a toast.
		if(flightPlanInsertIndex != FP_INVALID_INDEX && action != null
			&& (action.equals(Intent.ACTION_SEARCH) || action.equals(Integer.toString(1))))
			intent.putExtra("plan_insert_index", flightPlanInsertIndex);
		flightPlanInsertIndex = FP_INVALID_INDEX;
		try {
			super.startActivity(intent);
		} catch(Exception e) {
			toast(e.getMessage());
		}
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A failed launch is toasted instead of thrown.
		try {
			super.startActivityForResult(intent, requestCode);
		} catch(Exception e) {
			toast(e.getMessage());
		}
	}

	/**
	FILE ROUTINES
	**/

	public static boolean verifyDirExists(String path) {
		return verifyDirExists(new File(path));
	}
	/**
	 * True if the path exists or could be created with its parents; null gives false.
	 */
	public static boolean verifyDirExists(File dir) {
		return dir != null && (dir.exists() || dir.mkdirs());
	}
	public static boolean verifyFileExists(String path) {
		return verifyFileExists(new File(path));
	}
	/**
	 * Creates an empty file when it is missing; any failure gives false.
	 */
	public static boolean verifyFileExists(File file) {
		boolean exists = false;
		if(file != null) {
			try {
				exists = file.exists() || file.createNewFile();
			} catch(Exception ignored) {}
		}
		return exists;
	}
	// Lists the files of a directory with the given extension, oldest first
	public static File[] getFiles(File dir, final String extension) {
		// Returns null when the directory cannot be created; a null extension accepts every entry,
		// subdirectories included.
		if(!verifyDirExists(dir)) return null;
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File parent, String name) {
				return (extension != null) ? name.endsWith(extension) : true;
			}
		});
		if(files != null) {
			// Each timestamp is read once into a pair before sorting, so the order stays
			// consistent even if a file changes during the sort.
			class Pair implements Comparable<Pair> {
				public File f;
				public long t;
				public Pair(File file) {
					f = file;
					t = file.lastModified();
				}
				@Override
				public int compareTo(Pair other) {
					// The sign of the difference orders the files oldest first; Arrays.sort is
					// stable, so equal times keep their listing order.
					return Long.signum(t - other.t);
				}
			}
			Pair[] pairs = new Pair[files.length];
			for(int f = 0; f < files.length; f++)
				pairs[f] = new Pair(files[f]);
			Arrays.sort(pairs);
			for(int f = 0; f < files.length; f++)
				files[f] = pairs[f].f;
		}
		return files;
	}
	public static int deleteFiles(File dir, String extension) {
		return trimFilesByCount(dir, extension, 0);
	}
	// Deletes the oldest files, keeping the given number of newest ones
	public static int trimFilesByCount(File dir, String extension, int keep) {
		File[] files = getFiles(dir, extension);
		int deleted = 0;
		if(files != null) {
			// Files come oldest first, so the loop deletes the first length minus keep. With 7
			// files and keep 5 the two oldest go, and a keep at or above the count deletes none;
			// every attempt is counted, whatever delete returns.
			for(int f = 0; f < files.length - keep; f++) {
				files[f].delete();
				deleted++;
			}
		}
		return deleted;
	}
	public static int trimFilesByAge(File dir, String extension, long maxAge) {
		return trimFilesByAge(dir, extension, null, maxAge);
	}
	// Deletes files older than their age limit, using per path limits where given
	public static int trimFilesByAge(File dir, String extension, HashMap<String,Long> maxAges, long maxAge) {
		File[] files = getFiles(dir, extension);
		int deleted = 0;
		if(files != null) {
			long now = System.currentTimeMillis();
			for(int f = 0; f < files.length; f++) {
				// A path listed in maxAges uses its own limit in ms; every other file uses maxAge.
				long age = (maxAges != null && maxAges.containsKey(files[f].getPath())) ? maxAges.get(files[f].getPath()) : maxAge;
				// With a maxAge of 86400000 ms, a file last modified 25 hours ago is deleted and
				// one from 23 hours ago is kept.
				if(files[f].lastModified() + age < now) {
					files[f].delete();
					deleted++;
				}
			}
		}
		return deleted;
	}
	/**
	 * Moves files by renaming them into target under the same names. Returns the number of renames
	 * tried, or 0 when target cannot be created or there are no files.
	 */
	public static int moveFiles(File dir, String extension, File target) {
		int moved = 0;
		if(verifyDirExists(target)) {
			File[] files = getFiles(dir, extension);
			if(files != null) {
				for(; moved < files.length; moved++)
					files[moved].renameTo(new File(target, files[moved].getName()));
			}
		}
		return moved;
	}
	public static boolean copyFile(File src, File dst) {
		boolean copied = false;
		FileInputStream in = null;
		try {
			in = new FileInputStream(src);
			if(streamToFile(in, dst)) {
				// The copy keeps the source's modification time, so age-based trimming treats it
				// like the source.
				dst.setLastModified(src.lastModified());
				copied = true;
			}
		} catch(Exception e) {
			// Running out of storage raises the out-of-space notification, other errors are
			// printed, and both cases return false.
			if(EldaTiaActivity.isOutOfSpace(e))
				handleOutOfSpace(logTag);
			else e.printStackTrace();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		return copied;
	}
	public static boolean streamToFile(InputStream in, File file) throws Exception {
		boolean written = false;
		// Returns false without writing when the stream or file is null, otherwise true once the
		// whole stream is written. A write error deletes the partial file and rethrows. The input
		// stream stays open for the caller to close.
		if(in != null && file != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				byte[] buffer = new byte[65536];
				int read;
				while((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
				out.flush();
			} catch(Exception e) {
				// remove the partially written file
				if(file.exists()) file.delete();
				throw e;
			} finally {
				if(out != null) out.close();
			}
			written = true;
		}
		return written;
	}
	public static String getFormattedSize(File file) {
		long length = file.length();
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		long scale = 1;
		int unit = 0;
		// Stops at the largest unit the length reaches: 1536 bytes end at KB with scale 1024 and
		// print "1.5KB", while 500 bytes print "500B" with no decimals.
		while(unit < 5) {
			long next = 1024 * scale;
			if(length < next) break;
			unit++;
			scale = next;
		}
		return ((unit == 0) ? String.valueOf(length) : String.format("%.1f", (double) length / scale)) + units[unit];
	}
	public static void handleOutOfMemory(String tag) {
		Log.e("OutOfMemoryError", tag);
	}
	public static void handleOutOfSpace(String tag) {
		handleOutOfSpace(tag, getCaller(2), null);
	}
	public static void handleOutOfSpace(String tag, String caller, Exception e) {
		// The notification goes to the last resumed activity; the log line names the caller and
		// gives the exception message, or a default text.
		showNotification(notificationContext, NID_E_OUT_OF_SPACE,
			"There isn't enough storage left for EldaTia to work properly. Please free some space and restart the app.");
		Log.w(tag, caller + ": " + ((e != null) ? e.getMessage() : "not enough space left for EldaTia to work properly"));
	}
	
	/**
	FRAGMENT RELATED FUNCTIONS
	**/
	
	enum ScreenState { SINGLE, MAP, SPLIT, RIGHT, UNKNOWN };
	/**
	 * Called after every fragment change, for subclasses to rearrange their panes.
	 */
	protected void adjustFragmentUI() {}
	protected boolean openFragment(BaseFragment fragment) {
		if(fragment == null) return false;
		// A fragment whose signature matches the current one, compared without case, commits
		// nothing but still adjusts the UI.
		if(currentFragment == null || !currentFragment.getSignature().equalsIgnoreCase(fragment.getSignature())) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			// The signature names the back stack entry.
			t.addToBackStack(fragment.getSignature());
			t.replace(getFragmentViewID(), fragment);
			// Allowing state loss lets a fragment open after onSaveInstanceState without throwing.
			t.commitAllowingStateLoss();
			// currentFragment is set at commit time, before the transaction has run.
			currentFragment = fragment;
		}
		adjustFragmentUI();
		return true;
	}
	protected boolean replaceTopFragment(BaseFragment fragment) {
		// Pops the top entry first; if nothing was popped, currentFragment is cleared so
		// openFragment cannot skip the new fragment as a duplicate.
		if(fragment != null)
			if(!removeFragments(false, false))
				currentFragment = null;
		return openFragment(fragment);
	}
	private boolean removeFragments(boolean all, boolean ui) {
		FragmentManager manager = getSupportFragmentManager();
		boolean status = false;
		try {
			// With all, entries are popped until none remain; otherwise one is popped. Returns the
			// pop result, or for all, whether the stack ended empty.
			do {
				status = manager.popBackStackImmediate();
			} while(all && status);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// currentFragment is reread from the container even after an error, so it matches what
			// is shown.
			currentFragment = (BaseFragment) manager.findFragmentById(getFragmentViewID());
			if(ui) adjustFragmentUI();
		}
		return (all) ? manager.getBackStackEntryCount() == 0 : status;
	}
	protected boolean removeTopFragment() {
		return removeFragments(false, true);
	}
	protected boolean removeAllFragments() {
		return removeFragments(true, true);
	}
	/**
	 * Container view id that every fragment transaction replaces into.
	 */
	protected abstract int getFragmentViewID();
	/**
	 * Last fragment opened or found in the container; openFragment compares new fragments against
	 * it.
	 */
	protected BaseFragment currentFragment = null;

	protected void showPlate(Plate plate) {
		openFragment(PlateFragment.newInstance(plate));
	}
	protected void showAirportDetail(String icao, boolean usePlanView) {
		showAirportDetail(icao, usePlanView, 0);
	}
	protected void showAirportDetail(String icao, boolean usePlanView, int tabIndex) {
		openFragment(MergedDetailFragment.newInstance(icao, usePlanView, tabIndex));
	}
	protected void showWeather(String icao) {
		showWeather(icao, false);
	}
	protected void showWeather(String icao, boolean usePlanView) {
		// Same detail fragment as showAirportDetail, opened at tab index 2.
		openFragment(MergedDetailFragment.newInstance(icao, usePlanView, 2));
	}
	protected void showRunwayFinder(String icao) {
		openFragment(FinderFragment.newInstance(icao));
	}
	protected void showWeightAndBalance() {
		openFragment(WeightAndBalanceFragment.newInstance());
	}
	protected void showScratchPad() {
		openFragment(ScratchPadFragment.newInstance());
	}
	protected void showRunwayScout() {
		showRunwayScout(false, null);
	}
	protected void showRunwayScout(boolean useLocation, FlightDataSource.FlightData currentTrip) {
		openFragment(RunwayScoutFragment.newInstance(useLocation, currentTrip));
	}
	protected void showQuickWeather() {
		openFragment(QuickWeatherFragment.newInstance());
	}
	
	/**
	UNIVERSAL USER INTERFACE ROUTINES
	**/
	
	public static float S(float size) { return (float) (size * sscale); }
	/**
	 * Adds one half and truncates: 2.5 gives 3 and 2.4 gives 2. For negatives, truncation goes
	 * toward zero, so -2.7 gives -2.
	 */
	public static int round(double value) { return (int) ((value * 10.0 + 5.0) / 10.0); }
	public static void setStatuteMiles(boolean toStatute) {
		statuteMiles = toStatute;
		speedUnits = (statuteMiles ) ? "mph" : "kt";
		distanceUnits = (statuteMiles) ? "sm" : "nm";
		// One meter is 0.00062137119 statute miles or 0.000539956803 nautical miles, and one
		// nautical mile is 1.150779448 statute miles; so 1852 m reads as 1.0 nm or about 1.15 sm.
		unitFactorFromM = (statuteMiles) ? 0.00062137119 : 0.000539956803;
		unitFactorFromNM = (statuteMiles) ? 1.150779448 : 1.0;
	}
	public static boolean useStatuteMiles() { return statuteMiles; }
	public static double getMilesFromM(double value) { return unitFactorFromM * value; }
	public static double getUnitFactorFromM() { return unitFactorFromM; }
	public static double getMilesFromNM(double value) { return unitFactorFromNM * value; }
	public static double getUnitFactorFromNM() { return unitFactorFromNM; }
	
	/** Interop functions**/
	// any activity can return a gps information source and be called
	public Location getGPSLocation() { return null; }
	/**
	 * Reads the manifest flag loaded in onCreate; it is false until then.
	 */
	public boolean isAppGoogle() { return appIsPlay; }
	/**
	 * Default interop hooks return null or false, or do nothing, until a subclass provides a
	 * source.
	 */
	public Weather getWeatherSource() { return null; }
	public AHRS getAHRSSource() { return null; }
	public void reportTraffic(GDL90.OtherTrafficReport t) {}
	public void indicateGPSreceiving(DataStats stats) {}
	public void gpsSourcesChanged() {}
	public void indicateADSBreceiving(DataStats stats) {}
	public boolean indicatorADSBactive(boolean active) { return false; }
	public void indicateWXreceiving(boolean wxreceiving) {}
	public boolean isFullActivity() { return false; }
	public void highlightRunway(ImageViewer.Runway runway) {}
	protected void showImageViewer(boolean clone) {}
}
