/*
 * Runs the map screen and wires its parts together. onCreate builds the map view, the flight plan
 * and its timer, the map fragment, the tabs and the weather source, then starts flight data and
 * the startup checks. The weather source is rebuilt when the weathersource preference changes, and
 * it is activated in onResume and saved and deactivated in onPause. handleIntent routes
 * notification and search intents, onOptionsItemSelected routes the menu, and the REQUEST_PREFS
 * handler takes the preferences result. The indicator overrides pass status from the data sources
 * to the action bar, the message box and the map.
 */
package com.eldatia.core;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;
import com.eldatia.core.weather.BaronWeather;
import com.eldatia.core.weather.GDL90Weather;
import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.UDPGDL90Weather;
import com.eldatia.core.weather.Weather;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

/**
 * The main activity: the map with its charts, flight plan, weather and flight data sources.
 */
public class EldaTiaActivity extends BaseActivity {
	/** Grey out flight plan legs that keep the previous bearing. */
	public static boolean muteredundant = false;
	/** Show the search and rescue pattern entry in the flight plan menu. */
	public static boolean showsar = false;

	/**
	 * Set in onCreate; the charts check and the chart notification actions reach the chart work
	 * through it.
	 */
	public MapFragment mapFragment;
	/**
	 * Loaded in onCreate and saved in onPause.
	 */
	public FlightTimer flightTimer;
	public Track track = new Track();
	/** The progress dialog of the chart download. */
	public SimpleProgressDialog updateDialog;
	/** The permission request of the startup checks; the permission result must notify it. */
	public StartupChecks.PermissionsCheck permissionsCheck = new StartupChecks.PermissionsCheck(this);

	/** Request code of the preferences screen (the startup checks open it with 0 too). */
	private static final int REQUEST_PREFS = 0;
	/**
	 * Ids of the items added in onCreateOptionsMenu; any id not handled here goes to
	 * super.onOptionsItemSelected.
	 */
	private static final int MENU_SEARCH = 13, MENU_PLAN = 14, MENU_PLAN_SAVE = 31,
		MENU_PLAN_LOAD = 32, MENU_PLAN_DELETE = 33, MENU_PLAN_REVERSE = 34, MENU_PLAN_ZOOM = 35,
		MENU_PLAN_WEATHER = 36, MENU_DETAIL = 40, MENU_WEATHER = 41, MENU_FINDER = 42, MENU_PLATES = 43,
		MENU_QUICKWEATHER = 44, MENU_WB = 45, MENU_SCRATCHPAD = 46, MENU_SCOUT = 47, MENU_TIMER = 48,
		MENU_SETTINGS = 49, MENU_SUPPORT = 50, MENU_ADSB_RECORD = 51, MENU_ADSB_PLAY = 52, MENU_FOLLOW = 53;

	/**
	 * The map view; the plan, the timer, the baro callback and the indicators all act on the map
	 * through it.
	 */
	private ImageViewer iv;
	public FlightPlan flightPlan;
	/**
	 * The active source, replaced by setupWeather; getWeatherSource hands out this same object.
	 */
	private Weather weather;
	/**
	 * The preference value that chose the source; onResume compares it to decide whether the
	 * source must be rebuilt.
	 */
	private String weatherSourceName;
	/**
	 * Written and read only by indicatorADSBactive, which returns the previous value.
	 */
	private boolean adsbActive = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the plan is redrawn on every change
	 * while the activity exists.
	 */
	private FlightDataSource.FlightDataListener flightDataListener = new FlightDataSource.FlightDataListener() {
		@Override
		public void onFlightDataAvailable() {}
		@Override
		public void onFlightDataUnavailable() {}
		// the plan sequences its legs and fills its status line as the aircraft moves
		@Override
		public void onFlightDataChanged(FlightDataSource.FlightData flightData) {
			flightPlan.asyncDrawPlan(true);
		}
	};

	/** The barometric altitude, while the setting is on, is the aircraft's altitude. */
	private final BaroAltimeter.BaroCallbackAlt baroAltitude = new BaroAltimeter.BaroCallbackAlt() {
		@Override
		public void updateBaroAlt(float currAltitude) {
			// Widened to double for the flight data manager; onResume passes null there when the
			// setting is off.
			FlightDataManager.setBaroAltitude((double) currAltitude);
		}
	};

	/** The altimeter setting of the nearest station whose METAR has one. */
	private final BaroAltimeter.BaroCallbackAdj baroAdjust = new BaroAltimeter.BaroCallbackAdj() {
		@Override
		public void adjustBaroAlt() {
			// Distance is measured from the aircraft marker; with no marker or no weather source
			// nothing changes.
			GeoPoint here = iv.getMarkerCurrent();
			Metars.Metar nearest = null;
			// Starting at Float.MAX_VALUE lets the first station that has an altimeter always win.
			float nearestM = Float.MAX_VALUE;
			if (here == null || weather == null)
				return;
			// The boundary spans the whole globe, so every METAR the source holds is scanned to
			// find the closest one.
			for (Metars.Metar m : weather.getMetars(new Boundary(90, -90, 180, -180))) {
				float d = here.distanceToM(new GeoPoint(m.lat, m.lon));
				// A station whose altimeter is NaN has none and is skipped even when it is closer.
				if (!Double.isNaN(m.getMetarParser().altimeter) && d < nearestM) {
					nearest = m;
					nearestM = d;
				}
			}
			// When no station has an altimeter nothing is set, and the previous setting stays.
			if (nearest == null)
				return;
			// The METAR time in milliseconds is read into a UTC calendar, so the station info
			// carries UTC fields.
			Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			time.setTimeInMillis(nearest.getMetarParser().time);
			BaroAltimeter.setAltimeter((float) nearest.getMetarParser().altimeter);
			BaroAltimeter.setStationInfo(nearest.airport, time);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// the units, which the flight plan panel shows at once
		SharedPreferences prefs = recheckPrefs(this);
		// The map view is wired first because the plan, the timer and the message box all take it.
		iv = (ImageViewer) findViewById(R.id.imageviewer);
		iv.app = this;
		iv.ctx = this;
		iv.msgBox = new MessageBox(findViewById(R.id.messagebox), iv, this);

		// the plan needs the map before its panel
		flightPlan = new FlightPlan();
		flightPlan.setImageViewer(iv);
		flightPlan.setLayout(this, this, (LinearLayout) findViewById(R.id.flightplan_container));
		flightPlan.setStatusWidgets(findViewById(R.id.statusline));
		flightPlan.initFlightPlanView();
		// The saved plan text; on a first start the empty default gives an empty plan.
		flightPlan.setPlan(prefs.getString("fltplan", ""));
		// The timer takes the plan and the map, and reads the plan's time mode as it stands after
		// setPlan.
		flightTimer = new FlightTimer(this, (TextView) findViewById(R.id.flighttimer), "flight", flightPlan, iv);
		flightTimer.load();
		flightTimer.setDisplayMode(flightPlan.timeMode);
		flightTimer.setEnabled(true);
		updateDialog = new SimpleProgressDialog(this, "Chart Update");

		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager has kept the map fragment, so it is
		// looked up by tag before a new one is added; commitNow makes it usable at once.
		mapFragment = (MapFragment) fm.findFragmentByTag("map");
		if (mapFragment == null) {
			mapFragment = new MapFragment();
			fm.beginTransaction().add(mapFragment, "map").commitNow();
		}

		setupTab(R.id.tab_flightplan, R.id.flightplan_container);
		setupTab(R.id.tab_layers, R.id.layer_selector);
		setupWeather(prefs);
		// The source is started before the listener is registered.
		FlightDataManager.start(this);
		FlightDataManager.registerDataListener(this, flightDataListener);
		// The settings item and showStates both pass ELDATIA_VALUE_CHECK_CHARTS, and EditPrefs
		// returns it in its result, so the handler below can start the charts check.
		onActivityResultRouter.register(REQUEST_PREFS, new ActivityResultRouter.Handler() {
			@Override
			public void onResult(int resultCode, Intent data) {
				// Nothing is done when the screen returned no intent.
				if (data == null)
					return;
				// a server typed in the preferences is checked before it is taken
				String server = data.getStringExtra("dataserver");
				if (server != null)
					setDataServer(server);
				// Only a screen opened with the charts flag starts the charts check on return.
				if (data.getBooleanExtra(ELDATIA_VALUE_CHECK_CHARTS, false))
					backgroundTaskShort(new DatabaseChecks.ChartsRevisionCheck(EldaTiaActivity.this), "Charts Revision Check");
			}
		});

		// Started after every other part exists, because the charts check reaches mapFragment.
		backgroundTaskLong(new StartupChecks(this));
		// On a recreation the intent was already handled, so only a fresh start acts on it; later
		// intents arrive through onNewIntent.
		if (savedInstanceState == null)
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent for later code.
		setIntent(intent);
		handleIntent(intent);
	}

	/** The actions of the notifications ("notification.<action>") and of the search. */
	private void handleIntent(Intent intent) {
		// An intent with no action, or with an action not matched below, does nothing.
		String action = intent.getAction();
		if (action == null)
			return;
		if (action.startsWith("notification.")) {
			// When the extra is absent the id is -1, which the lookups below receive unchanged.
			int nid = intent.getIntExtra("notificationID", -1);
			// Example: notification.update.charts becomes update.charts.
			action = action.substring("notification.".length());
			if (action.equals("authenticate")) {
				logIn("Notification login", true);
			} else if (action.equals("errordialog")) {
				// A dialog kept for the notification is used first; when none is kept, one is
				// rebuilt from the title and summary extras.
				ErrorDialog dialog = getNotificationDialog(nid);
				if (dialog == null) {
					String summary = intent.getStringExtra("notificationSummary");
					dialog = new ErrorDialog(this, intent.getStringExtra("notificationTitle"), (summary != null) ? summary : "");
				}
				// The dialog is unlinked from its notification, and the stored dialog and the
				// notification visibility are cleared, before it is shown.
				dialog.setNotificationID(null);
				clearNotificationDialog(nid);
				clearNotificationVisibility(nid);
				post(dialog);
			} else if (action.equals("gpssignal")) {
				clearNotificationVisibility(nid);
				FlightDataManager.showSourceChooser(this);
			} else if (action.equals("update.airports")) {
				// With a null onComplete nothing runs after the download; the two gdl90 stop
				// actions below take effect only while the ADS-B receiver is the weather source.
				Database.downloadMainDatabase(this, null);
			} else if (action.equals("gdl90.stoprecording") && weather instanceof GDL90Weather) {
				((GDL90Weather) weather).stopRecording();
			} else if (action.equals("gdl90.stopplayback") && weather instanceof GDL90Weather) {
				((GDL90Weather) weather).stopPlayback();
			} else if (action.equals("update.charts")) {
				mapFragment.updateCharts(null);
			} else if (action.equals("update.charts.flightplan")) {
				// the plan crosses territories not selected for download
				showStates();
			}
		} else if (action.equals(Intent.ACTION_SEARCH) || action.equals("1")) {
			// a typed search or a picked suggestion: open the place, or put it into the plan
			String ident = action.equals(Intent.ACTION_SEARCH) ? intent.getStringExtra(SearchManager.QUERY) : intent.getDataString();
			// FP_INVALID_INDEX means that no plan inserter was open, so the pick is opened instead
			// of added to the plan.
			int index = intent.getIntExtra("plan_insert_index", FP_INVALID_INDEX);
			if (ident == null)
				return;
			// Example: " kbos " becomes "KBOS" before the lookup.
			ident = ident.trim().toUpperCase();
			FlightPlan.Fix fix;
			// With an insert index the ident goes into the plan at that index; an unknown ident or
			// an airport opens the airport detail; any other fix centres the map on it.
			if (index != FP_INVALID_INDEX)
				flightPlan.appendPlan(ident, index);
			else if ((fix = FlightPlan.getFix(ident)) == null || fix.type == FlightPlan.Fix.AIRPORT)
				showAirportDetail(ident, false);
			else {
				// a fix, user waypoint or coordinates: the map centred on it
				showImageViewer(false);
				// Following is turned off before the map moves, so the map stays on the fix.
				iv.setFollowTemp(false);
				iv.setMapPosition(fix.lat, fix.lon);
				iv.postDraw();
			}
		}
	}

	// The territories page of the preferences, as StatesSelectedCheck opens it
	private void showStates() {
		// The pref-resource argument picks the states page that PrefsFragment loads, and
		// EXTRA_NO_HEADERS shows only that page.
		Bundle args = new Bundle();
		args.putString("pref-resource", "states");
		Intent i = new Intent(this, EditPrefs.class);
		i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EditPrefs.PrefsFragment.class.getName());
		i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
		i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		// The flag comes back in the result and starts the charts check.
		i.putExtra(ELDATIA_VALUE_CHECK_CHARTS, true);
		startActivityForResult(i, REQUEST_PREFS);
	}

	// A tab shows or hides its panel
	private void setupTab(int tabId, int panelId) {
		final View panel = findViewById(panelId);
		ToggleButton tab = (ToggleButton) findViewById(tabId);
		// The tab starts in step with the panel's visibility in the layout.
		tab.setChecked(panel.getVisibility() == View.VISIBLE);
		tab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// GONE rather than INVISIBLE, so a hidden panel takes no space.
				panel.setVisibility(checked ? View.VISIBLE : View.GONE);
			}
		});
	}

	/** The weather source the settings choose: the internet, the Baron box or ADS-B over UDP. */
	private void setupWeather(SharedPreferences prefs) {
		// The old source is deactivated before it is replaced, and the menu is rebuilt because the
		// ADS-B items depend on the source type.
		if (weather != null) {
			weather.deactivate();
			invalidateOptionsMenu();
		}
		// Any value other than baron or gdl90 gives the internet source.
		weatherSourceName = prefs.getString("weathersource", "internet");
		Runnable refreshMap = new Runnable() {
			@Override
			public void run() {
				iv.postDraw();
			}
		};
		if (weatherSourceName.equals("baron"))
			weather = new BaronWeather(this, prefs.getString("baronhost", "mobilelink"), refreshMap, db);
		else if (weatherSourceName.equals("gdl90"))
			weather = new UDPGDL90Weather(this, refreshMap, db, "ADS-B");
		else weather = new InternetWeather(this, refreshMap, db);
		loadWeatherPrefs(prefs);
	}

	// The layer switches of the preferences, on the map and in the layer selector
	private void loadWeatherPrefs(SharedPreferences prefs) {
		weather.loadPrefs(prefs);
		weather.setupMapLayer(this, iv);
		View selector = findViewById(R.id.layer_selector);
		// Only the container whose id equals the source's weatherLayerResource stays visible.
		for (int id : new int[] {R.id.internetlayers_container, R.id.xmlayers_container})
			selector.findViewById(id).setVisibility(id == weather.weatherLayerResource ? View.VISIBLE : View.GONE);
		weather.setupLayerSelector(this, iv, selector, selector);
		// The last argument picks which setter the check box calls.
		setupLayer(R.id.layer_metars, weather.getShowMetars(), 0);
		setupLayer(R.id.layer_pireps, weather.getShowPireps(), 1);
		setupLayer(R.id.layer_airsigmets, weather.getAirSigmetMask() != 0, 2);
		setupLayer(R.id.layer_tfrs, weather.getTfrs() != null, 3);
		// winds aloft at one altitude, surface winds from the METARs, or none
		final int[] alts = getResources().getIntArray(R.array.wind_alts);
		Spinner winds = (Spinner) findViewById(R.id.layer_winds);
		for (int i = 0; i < alts.length; i++) {
			// When no altitude matches, the spinner keeps its current selection.
			if (alts[i] == weather.getWindAltitude())
				winds.setSelection(i);
		}
		winds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes wind_alts, so the spinner entries must be in the same order as
				// that array.
				weather.setWindAltitude(alts[position]);
				iv.redrawNowAsync();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	private void setupLayer(int id, boolean on, final int layer) {
		CheckBox box = (CheckBox) findViewById(id);
		// The listener is removed first so that setChecked does not write the value back into the
		// weather source.
		box.setOnCheckedChangeListener(null);
		box.setChecked(on);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Layer 0 is METARs, 1 PIREPs, 2 the air-sigmet mask, and any other number the
				// TFRs.
				if (layer == 0)
					weather.setShowMetars(checked);
				else if (layer == 1)
					weather.setShowPireps(checked);
				else if (layer == 2)
					weather.setAirSigmetMask(checked ? 0x7F : 0);
				else if (checked)
					weather.enableTfrs();
				else weather.disableTfrs();
				iv.redrawNowAsync();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// BaseActivity.onPause let the screen lock go
		setupScreenOrientation();
		SharedPreferences prefs = recheckPrefs(this);
		// Read on every resume, so a change made in the preferences screen applies at once.
		muteredundant = prefs.getBoolean("muteredundant", false);
		showsar = prefs.getBoolean("showsar", false);
		// the layers as they were, unless the preferences changed the source or a switch
		if (!prefs.getString("weathersource", "internet").equals(weatherSourceName))
			setupWeather(prefs);
		else if (prefs.getBoolean("showmetars", false) != weather.getShowMetars() || prefs.getBoolean("showpireps", false) != weather.getShowPireps()
			|| prefs.getBoolean("radar", false) != weather.getShowRadar() || prefs.getBoolean("radar_loop", false) != weather.getLoopRadar())
			loadWeatherPrefs(prefs);
		// Activated on every resume, matching the deactivate in onPause.
		weather.activate();
		if (prefs.getBoolean("useBaro", false))
			BaroAltimeter.start(this, baroAltitude, baroAdjust);
		else {
			// Stopping also clears the baro altitude, so flight data does not keep a stale value.
			BaroAltimeter.stop();
			FlightDataManager.setBaroAltitude(null);
		}
		// The fragment on top re-reads its preferences too.
		if (currentFragment != null)
			currentFragment.recheckPrefs(prefs);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// The weather layers are saved before deactivation, so onResume and setupWeather read them
		// back.
		weather.savePrefs(editor);
		editor.apply();
		weather.deactivate();
		flightTimer.save();
	}

	@Override
	public void onDestroy() {
		// Unregistered before super, so the listener stops calling into the activity once it is
		// being destroyed.
		FlightDataManager.unregisterDataListener(this, flightDataListener);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// the startup checks wait for the answer
		synchronized (permissionsCheck) {
			// Wakes the startup thread that waits on permissionsCheck; notifyAll requires holding
			// that object's lock.
			permissionsCheck.notifyAll();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the full plan, then the top fragment, and only then leaves the
		// activity.
		View full = findViewById(R.id.fullplan_container);
		if (full.getVisibility() == View.VISIBLE) {
			// The plan is switched back to its summary view before its container is hidden.
			flightPlan.setViewSummary();
			full.setVisibility(View.GONE);
		} else if (currentFragment != null) {
			removeTopFragment();
		} else super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem search = menu.add(0, MENU_SEARCH, 0, "Search");
		search.setIcon(R.drawable.ic_menu_search);
		search.setActionView(getSearchView());
		search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// a search begun while the plan's inserter is open puts its pick in there
				flightPlanInsertIndex = flightPlan.getOpenInsertIndex();
				// Returning true lets the search view expand.
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
		});
		// COLLAPSE_ACTION_VIEW shows the search as an item that expands into the search view.
		setShowAsAction(search, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		SubMenu plan = menu.addSubMenu(0, MENU_PLAN, 0, "Plan");
		setShowAsAction(plan.getItem(), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		plan.add(0, MENU_PLAN_SAVE, 0, "Save Flight Plan");
		plan.add(0, MENU_PLAN_LOAD, 0, "Load Flight Plan");
		plan.add(0, MENU_PLAN_DELETE, 0, "Delete Saved Flight Plan");
		plan.add(0, MENU_PLAN_REVERSE, 0, "Reverse Flight Plan");
		plan.add(0, MENU_PLAN_ZOOM, 0, "Zoom to Flight Plan");
		plan.add(0, MENU_PLAN_WEATHER, 0, "Add Plan Airports to QuickWeather");
		menu.add(0, MENU_DETAIL, 0, "Airport Detail");
		menu.add(0, MENU_WEATHER, 0, "Airport Weather");
		menu.add(0, MENU_FINDER, 0, "Runway Finder");
		menu.add(0, MENU_PLATES, 0, "Plates");
		menu.add(0, MENU_QUICKWEATHER, 0, "Quick Weather");
		menu.add(0, MENU_WB, 0, "Weight and Balance");
		menu.add(0, MENU_SCRATCHPAD, 0, "Scratch Pad");
		menu.add(0, MENU_SCOUT, 0, "Runway Scout");
		menu.add(0, MENU_TIMER, 0, "Start/Stop Flight Timer");
		menu.add(0, MENU_FOLLOW, 0, "Follow Aircraft");
		menu.add(0, MENU_SETTINGS, 0, "Settings");
		menu.add(0, MENU_SUPPORT, 0, "Contact Support");
		// ADS-B recordings, while the ADS-B receiver is the weather source
		menu.add(0, MENU_ADSB_RECORD, 0, "Record ADS-B").setVisible(weather instanceof GDL90Weather);
		menu.add(0, MENU_ADSB_PLAY, 0, "Play ADS-B Log").setVisible(weather instanceof GDL90Weather);
		showHideMenuTime();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String airport;
		switch (item.getItemId()) {
		case MENU_PLAN_SAVE: flightPlan.store(); break;
		case MENU_PLAN_LOAD: flightPlan.load(); break;
		case MENU_PLAN_DELETE: flightPlan.delete(); break;
		case MENU_PLAN_REVERSE: flightPlan.invert(); break;
		case MENU_PLAN_ZOOM: flightPlan.zoomFlightPlan(); break;
		case MENU_PLAN_WEATHER: flightPlan.addAirportsToQuickWeather(); break;
		case MENU_QUICKWEATHER: showQuickWeather(); break;
		case MENU_WB: showWeightAndBalance(); break;
		case MENU_SCRATCHPAD: showScratchPad(); break;
		case MENU_SCOUT: showRunwayScout(); break;
		case MENU_TIMER: flightTimer.startOrStop(); break;
		case MENU_FOLLOW: iv.setFollow(true); break;
		// the territories may change there
		case MENU_SETTINGS: startActivityForResult(new Intent(this, EditPrefs.class).putExtra(ELDATIA_VALUE_CHECK_CHARTS, true), REQUEST_PREFS); break;
		case MENU_ADSB_RECORD: ((GDL90Weather) weather).startRecording(); break;
		case MENU_ADSB_PLAY:
			// The last file in the returned array is played; which file that is depends on the
			// order getFiles returns.
			File[] logs = getFiles(paths.adsbdir, ".adsb");
			if (logs == null || logs.length == 0)
				toast("No ADS-B logs in " + paths.adsbdir);
			else ((GDL90Weather) weather).startPlayback(logs[logs.length - 1]);
			break;
		case MENU_SUPPORT:
			// The download log is attached only when it exists.
			contactSupport("EldaTia support", "", paths.downloadLogFile.exists() ? paths.downloadLogFile : null, true);
			break;
		// The four airport items share one lookup; plates opens the airport detail with the extra
		// argument 1.
		case MENU_DETAIL: case MENU_WEATHER: case MENU_FINDER: case MENU_PLATES:
			if ((airport = currentAirport()) == null) {
				toast("No airport known here; search for one");
			} else if (item.getItemId() == MENU_DETAIL) {
				showAirportDetail(airport, false);
			} else if (item.getItemId() == MENU_WEATHER) {
				showWeather(airport);
			} else if (item.getItemId() == MENU_FINDER) {
				showRunwayFinder(airport);
			} else showAirportDetail(airport, false, 1);
			break;
		default:
			// Any id not handled here goes to the base class.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// The airport the menu's airport screens open: the planned destination, else the airport
	// closest to the aircraft or to the map centre
	private String currentAirport() {
		String airport = flightPlan.getPlannedArrival();
		if (airport.isEmpty()) {
			GeoPoint here = iv.getMarkerCurrent();
			// The map centre stands in when there is no aircraft marker.
			if (here == null)
				here = iv.getCenterLocation();
			if (here != null)
				airport = iv.closestAirportIcao(here.lat, here.lon);
		}
		return airport;
	}

	@Override
	protected int getFragmentViewID() {
		return R.id.fragment_container;
	}

	@Override
	protected void adjustFragmentUI() {
		// The container is shown only while a fragment is on top.
		findViewById(R.id.fragment_container).setVisibility(currentFragment != null ? View.VISIBLE : View.GONE);
	}

	/** A new data server: the login is checked again against it. */
	@Override
	public void resetSubscription() {
		// The subscription and login state are reset before logIn, so the new server decides both.
		subscription = new SubscriptionInfo();
		userLoggedIn = false;
		logIn("Data server changed");
	}

	// The text naming an airport in a METAR or TAF opens that airport
	@Override
	protected void setupWeatherSelectAirport(View textexport, final String icao, int visibility) {
		if (textexport == null)
			return;
		textexport.setVisibility(visibility);
		// A null icao clears any earlier click listener on the view.
		textexport.setOnClickListener((icao == null) ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAirportDetail(icao, false);
			}
		});
	}

	@Override
	public void updateNewWeatherHighlights() {
		flightPlan.updateNewWeatherHighlights(weather);
	}

	@Override
	public Location getGPSLocation() {
		return FlightDataManager.getLocation();
	}

	@Override
	public Weather getWeatherSource() {
		return weather;
	}

	@Override
	public void reportTraffic(GDL90.OtherTrafficReport t) {
		iv.reportTraffic(t);
	}

	@Override
	public void indicateGPSreceiving(DataStats stats) {
		// Without an action bar nothing is shown; null stats clears the subtitle.
		if (getActionBar() != null)
			getActionBar().setSubtitle((stats != null) ? "GPS " + stats.received + " msg/s" : null);
	}

	@Override
	public void indicateADSBreceiving(DataStats stats) {
		// Example: 12 received and 3 dropped gives "12 msg/s, 3 bad"; with none dropped it gives
		// just "12 msg/s"; null stats clears the text.
		iv.msgBox.setAdsb((stats != null) ? stats.received + " msg/s" + ((stats.dropped > 0) ? ", " + stats.dropped + " bad" : "") : null);
	}

	/** Shows or hides the ADS-B indicator; returns whether it was shown. */
	@Override
	public boolean indicatorADSBactive(boolean active) {
		boolean was = adsbActive;
		adsbActive = active;
		// Turning the indicator on only records the flag; the text arrives with the next
		// indicateADSBreceiving call.
		if (!active)
			iv.msgBox.setAdsb(null);
		return was;
	}

	@Override
	public void indicateWXreceiving(boolean wxreceiving) {
		iv.msgBox.setXrx(wxreceiving ? "new" : null);
	}

	@Override
	public boolean isFullActivity() {
		return true;
	}

	/** Moves the map to the runway (a plate or the runway finder picked it). */
	@Override
	public void highlightRunway(ImageViewer.Runway runway) {
		// a plate without a runway (not an approach) passes none
		if (runway == null)
			return;
		iv.setFollowTemp(false);
		iv.setMapPosition(runway.lat, runway.lon);
		iv.postDraw();
	}

	/** Brings the map to the front, closing the screens over it. */
	@Override
	protected void showImageViewer(boolean clone) {
		// clone is ignored; the map lies under the fragments, so removing them all uncovers it.
		removeAllFragments();
	}

	/** True when at least one state or territory is selected for charts. */
	public boolean statesSelected() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads the keys that EditPrefs gives the territory check boxes, each defaulting to off.
		for (StateBoundary b : StateBoundaries.boundaries) {
			if (prefs.getBoolean(b.abbrev, false))
				return true;
		}
		return false;
	}

	/** Shows the flight plan full screen for editing. */
	public void showFullFlightPlan() {
		ViewGroup full = (ViewGroup) findViewById(R.id.fullplan_container);
		// The plan's full view is added to the container, and onBackPressed hides the container
		// again.
		full.addView(flightPlan.setViewFull());
		full.setVisibility(View.VISIBLE);
	}

	/** True when the exception comes from a full storage. */
	public static boolean isOutOfSpace(Exception e) {
		// The cause chain is walked, so a wrapped IOException also counts; an exception whose
		// cause carries "No space left on device" gives true.
		for (Throwable t = e; t != null; t = t.getCause()) {
			String msg = t.getMessage();
			if (t instanceof IOException && msg != null && (msg.contains("ENOSPC") || msg.contains("No space left")))
				return true;
		}
		return false;
	}

	/** True when the exception comes from a failed or lost network connection. */
	public static boolean isConnection(Exception e) {
		// InterruptedIOException also covers socket timeouts, because SocketTimeoutException
		// extends it, so a timeout counts as a connection failure.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof SocketException || t instanceof UnknownHostException
				|| t instanceof InterruptedIOException || t instanceof SSLException)
				return true;
		}
		return false;
	}
}
