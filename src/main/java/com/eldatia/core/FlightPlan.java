/*
 * Holds the active flight plan as one static, ordered list of fixes and builds it from typed route
 * text, airways, procedures, search and rescue patterns and go-direct entries. Text enters through
 * appendPlan, or through setPlan, whose worker thread waits for the databases. getFix resolves
 * each token against airports, named fixes, user waypoints, coordinates or radial/distance forms,
 * while airway and SAR tokens expand into a label entry followed by its sub fixes. Most edits then
 * call onFixCountChanged, which recomputes the plan box, corridor airports and procedures and
 * saves the route text, and drawPlan, which rebuilds or refreshes the table rows, leg values and
 * the active segment. The static list is the lock for every edit, UI work is posted to the
 * activity, and saved plans live in the user database and are merged with a server over HTTP.
 */
package com.eldatia.core;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.text.InputFilter;
import android.text.Spannable;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import java.util.Comparator;
import android.net.TrafficStats;
import android.text.SpannableStringBuilder;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import android.widget.Spinner;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import java.util.Calendar;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.InputType;
import android.widget.CheckBox;
import androidx.preference.PreferenceManager;
import android.text.TextUtils;
import java.util.Collection;
import java.util.TreeMap;

/**
 * Instance fields hold the views, dialogs and planning inputs of one plan screen, while the fix
 * list, both databases, the saved-plan lists and the cookie watcher are static, so every instance
 * reads and edits the same plan. setLayout must supply the activity and setImageViewer the map
 * view before drawing or editing, since many methods dereference app and iv directly.
 */
public class FlightPlan {
	private final int corridorNM;
	/**
	 * Golden ratio φ ≈ 1.618; getBigCirclePoint shrinks its search interval by a factor of 1/φ ≈
	 * 0.618 per step.
	 */
	private static final double goldenRatio = (Math.sqrt(5)+1)/2;
	
	/**
	 * Lookup table from a numeric navaid type code to its display label and map icon; findFix
	 * searches it linearly by code.
	 */
	private static final FixType[] fixTypes = {
		new FixType(4,"AIRWAY FIX",R.drawable.waypoint),
		new FixType(6,"SAR FIX",R.drawable.waypoint),
		new FixType(10,"NDB",R.drawable.ndb),
		new FixType(11,"NDB/DME",R.drawable.ndb),
		new FixType(12,"UHF/NDB",R.drawable.ndb),
		new FixType(13,"VOR",R.drawable.vor),
		new FixType(14,"VOR/DME",R.drawable.vordme),
		new FixType(15,"VORTAC",R.drawable.vortac),
		new FixType(16,"TACAN",R.drawable.tacan),
		new FixType(17,"RNAV-WP",R.drawable.waypoint),
		new FixType(18,"GPS-WP",R.drawable.waypoint),
		new FixType(19,"NRS-WAY",R.drawable.waypoint),
		new FixType(20,"COORDN-FIX",R.drawable.fix),
		new FixType(21,"RADAR",R.drawable.fix),
		new FixType(22,"REP-PT",R.drawable.fix),
		new FixType(23,"WAYPOINT",R.drawable.fix)
	};
	
	// unknown types fall back to COORDN-FIX
	public static FixType findFix(int value) {
		// def ends as the index of code 20, the COORDN-FIX entry at index 12, which is returned
		// when no code matches; findFix(13) returns the VOR entry on the sixth pass, while
		// findFix(99) scans the whole table and returns COORDN-FIX.
		int def = 0;
		for (int i=0; i<fixTypes.length; i++) {
			if (fixTypes[i].value == value) return fixTypes[i];
			if (fixTypes[i].value == 20) def = i;
		}
		return fixTypes[def];
	}

    /**
     * Saved plans not flagged deleted, sorted by display name; select() offers exactly this list,
     * and loadFlightPlansLocal rebuilds it together with allplans.
     */
    private static ArrayList<SavedFlightPlan> nondeletedplans = new ArrayList<SavedFlightPlan>();
    /**
     * Every saved plan, deleted ones included, so deletions reach the server in mergeFlightPlans;
     * access synchronizes on the list itself.
     */
    private static ArrayList<SavedFlightPlan> allplans = new ArrayList<SavedFlightPlan>();

	private static final int MENU_VIA = 0;
	/**
	 * π/10800 radians per nautical mile, since a nautical mile is one arcminute; 60 NM × π/10800 =
	 * π/180, exactly one degree.
	 */
	private static final double PIover10800 = 0.0002908882086657216;
	/**
	 * Route token meaning direct: appendPlan skips it when parsing, and getPlannedRoute returns it
	 * when a plan has no enroute entries.
	 */
	public static final String RTE_DIRECT = "DCT";
	/**
	 * Prefix of via-menu titles; vialistener cuts exactly this many characters off a title to
	 * recover the airway name.
	 */
	private static final String VIA = "via ";
	/**
	 * Characters accepted between waypoints. appendPlan turns any run of them into one space, and
	 * FixInputTextWatcher passes a trailing one back so the typed separator survives re-parsing.
	 */
	private static final String wptSeparators = "; ";
	/**
	 * Cross-track distance in nautical miles below which getBigCirclePoint accepts a probe point
	 * as lying on the leg's great circle.
	 */
	private static final double xtkTolerance = 0.01;
	/**
	 * Center identifiers that trueFix refuses to resolve and that airway loading and airway menus
	 * leave out of a route's fix list.
	 */
	private static final String[] artccs = {"ZSE", "ZOA", "ZLC", "ZDV", "ZLA", "ZAB", "ZFW", "ZHU", "ZAU", "ZMP", "ZKC",
		"ZME", "ZTL", "ZJX", "ZMA", "ZDC", "ZID", "ZOB", "ZNY", "ZBW", "ZHN", "ZSU", "ZAN", "ZUA"};
	/**
	 * Navigation data (airports, fixes, routes, procedures, aliases), opened by openDatabases and
	 * read by the static lookups.
	 */
	private static SQLiteDatabase dbMain = null;
	/**
	 * User data (saved plans, user waypoints, the flightplan table); areDatabasesOpen reports true
	 * only when this and dbMain are both open.
	 */
	private static SQLiteDatabase dbUser = null;
	/**
	 * The plan itself, in display order. Every mutation and most reads synchronize on this object,
	 * so it is cleared and refilled in place rather than replaced.
	 */
	static Fixes fixes = new Fixes();
	/**
	 * Registered with AuthFetcher at most once by init, which afterwards only updates its paths;
	 * init(null) unregisters it and closes the databases.
	 */
	private static CookieWatcher cookieWatcher = null;
	/**
	 * Route names shared by the start and destination fixes, set just before the via menu is shown
	 * and read by viamaker to build its items.
	 */
	private String[] availableRoutes;
	/**
	 * Created in setLayout; flightPlanWeatherUpdater treats null as not ready yet and retries
	 * sooner.
	 */
	private WeatherUpdaterBulk bulkWeatherUpdate;
	private LinearLayout coreView;
	private LayoutInflater inflater = null;
	private ImageViewer iv;
	/**
	 * Most recently started setter; setPlan raises its exit flag before starting another, which
	 * stops it only while it is still waiting for the databases.
	 */
	private PlanSetterThread planSetterThread;
	private View statusline;
	private ArrayAdapter<String> waypointSuggestAdapter;
	private View containerView = null;
	private ProgressBar progressBar = null;
	private ViewGroup parentGroup = null;
	/**
	 * Inserter row currently placed in coreView, or null; drawPlan adds a final inserter only when
	 * this is null, and removeOpenInserter detaches and clears it.
	 */
	private View currentInserter = null;
	private BaseActivity app = null;
	private Context ctx = null;
	/**
	 * True for the compact embedded view; isRoom then reports no room, so the optional wind,
	 * heading and ground speed columns stay hidden.
	 */
	private boolean summaryMode = true;
	private int statusLineFontSize = 16;
	private Typeface fpEntryFont = null;
	private int fpEntryFontSize = 0;
	/**
	 * Labels for timeMode 0 to 3; the button cycles through them and getTimeString switches on the
	 * same indexes.
	 */
	private String[] timeModeLabels = {"ETE (leg)", "ETE (cum)", "ETA (dev)", "ETA (zulu)"};
	private CodePerformanceTimer drawTimer = new CodePerformanceTimer();
	public int timeMode = 0;
	/**
	 * Planned true airspeed used for ground-leg times; drawPlan treats values below 10 as no
	 * speed, and getTAS divides it by the unit factor for local units.
	 */
	public int planningSpeed = 120;
	/**
	 * Planned flight level; 43 means 4300 ft, which drawPlan turns into 43 × 100 × 0.3048 =
	 * 1310.64 m for leg points. getALT and the field show it with three digits, "043".
	 */
	public int planningAltFL = 43;
	/**
	 * Total route time in hours from the last drawPlan, the sum of each leg's distance over ground
	 * speed; getETE formats it.
	 */
	private double planningTime = 0.0;
	private double planningDist = 0.0;
	/**
	 * These five describe the active leg for other classes; drawPlan nulls them on every pass and
	 * sets them again only while airborne with an active segment end. XTK passes through
	 * getMilesFromNM, and the distances come from GeoPoint's distanceToMiles.
	 */
	public Float XTK = null;
	public Float DTK = null;
	public Float DIS_NEXT = null;
	public Integer BRG_NEXT = null;
	public Float DIS_DEST = null;

	// refreshes weather for the plan's airports, then reschedules itself
	private Runnable flightPlanWeatherUpdater = new Runnable() {
		@Override
		public void run() {
			long delay;
			// With the updater present, the plan's airports are resent every 900000 ms (15 min);
			// before setLayout creates it, the runnable retries every 60000 ms (1 min).
			if (bulkWeatherUpdate != null) {
				HashSet<String> airports = new HashSet<String>();
				synchronized (fixes) {
					for (int i=0; i<fixes.size(); i++) {
						// Type AIRPORT fixes are the ones treated as airports, the same ones that get
						// detail and weather menu items.
						if (fixes.get(i).type == Fix.AIRPORT) {
							airports.add(fixes.get(i).name);
						}
					}
				}
				// Stopping first ends any batch still running before the new airport set starts.
				bulkWeatherUpdate.stopWeatherUpdate();
				bulkWeatherUpdate.startWeatherUpdate(airports);
				delay = 900000L;
			} else {
				delay = 60000L;
			}
			// Reschedules itself; addFix cancels this and reposts it with a 5 s delay when an
			// airport is added, so an update follows soon after such edits.
			app.postDelayed(this, delay);
		}
	};
	private boolean statusshowing = false;
	private String dest = null;
	/**
	 * Plan index the via menu works from: the chosen fix goes in at viapos + 1, or the airway
	 * loads starting from the fix at viapos.
	 */
	private int viapos = -1;
	private MenuItem.OnMenuItemClickListener vialistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == MENU_VIA) {
				String title = item.getTitle().toString();
				if (title.equals("DIRECT")) {
					addAirportOrFix(dest, viapos);
				} else {
					// Example: a route listed as "...(V4)" shows as "via V4"; with dest "ABC" the
					// title becomes the airway token "V4.ABC", which appendAirway loads from the
					// fix at viapos.
					String airway = title.substring(VIA.length()) + "." + dest;
					appendAirway(airway, viapos);
					drawPlan(false);
				}
			}
			return true;
		}
	};
	private View.OnCreateContextMenuListener viamaker = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// DIRECT comes first and adds the destination straight after viapos; one item follows
			// for each entry of availableRoutes, all sharing the MENU_VIA id, so vialistener tells
			// them apart by title.
			MenuItem item = menu.add(0, MENU_VIA, 0, "DIRECT");
			item.setOnMenuItemClickListener(vialistener);
			for (int i=0; i<availableRoutes.length; i++) {
				item = menu.add(0, MENU_VIA, 0, VIA + shortenAirwayName(availableRoutes[i]));
				item.setOnMenuItemClickListener(vialistener);
			}
			item.setOnMenuItemClickListener(vialistener);
		}
	};
	private View.OnClickListener lastInsert = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setInserterMode(view, true);
		}
	};
	private View.OnClickListener normalInsert = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag is the plan row drawPlan stored; the new inserter goes into the row
			// container, four parents up from the icon, at that child index so it appears above
			// the clicked row.
			int row = (Integer) view.getTag();
			currentInserter = inserter(false, row);
			((LinearLayout) view.getParent().getParent().getParent().getParent())
				.addView(currentInserter, row);
		}
	};
	private View.OnClickListener normalDrop = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Drop, then recompute the boundary and saved text, then rebuild all rows, since the
			// indexes of every later row may have shifted.
			int row = (Integer) view.getTag();
			dropFix(row);
			onFixCountChanged();
			drawPlan(false);
		}
	};
	private View.OnClickListener addCancel = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			closeOpenInserter();
		}
	};
	private TableRow.LayoutParams svParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0F);
	/**
	 * Posted 10 s after an edit closes; updateSuggestAdapter cancels it, so suggestions loaded
	 * once stay while editing continues.
	 */
	private Runnable clearSuggestAdapter = new Runnable() {
		@Override
		public void run() {
			synchronized (waypointSuggestAdapter) {
				if (waypointSuggestAdapter.getCount() > 0) {
					waypointSuggestAdapter.clear();
					waypointSuggestAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	/**
	 * One shared span instance that marks the first unresolved token; isParseOK and setSelection
	 * look for this exact instance in a parse result.
	 */
	private ForegroundColorSpan fixFirstError = new ForegroundColorSpan(Color.RED);
	/**
	 * Departure and arrival names cached by getPlannedDeparture and getPlannedArrival;
	 * clearFlightPlanCache empties both on every full redraw.
	 */
	private String cachedPlannedDeparture = null;
	private String cachedPlannedArrival = null;
	/**
	 * Keyed "from|via|id|via2"; only found routes are stored, so failed lookups are retried next
	 * time.
	 */
	private HashMap<String, RouteInfo> routeInfoLookupCache = new HashMap<String, RouteInfo>();
	/**
	 * Route id to its fixes in database order, filled by getRouteFixes.
	 */
	private HashMap<Integer, Fix[]> routeWaypointsLookupCache = new HashMap<Integer, Fix[]>();

	// context menu item ids carry the plan row in their upper 16 bits
	private MenuItem.OnMenuItemClickListener directtolistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Example: row 3 with route 517 gives an id of (3 << 16) | 517 = 197125, and 197125 >>
			// 16 = 3; any route part in the low bits is dropped here.
			int row = item.getItemId() >> 16;
			setDirect(row);
			return true;
		}
	};
	private MenuItem.OnMenuItemClickListener detaillistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			synchronized (fixes) {
				int row = item.getItemId() >> 16;
				// The plan can shrink between showing the menu and the click, so the row is
				// rechecked under the lock.
				if (row < fixes.size()) {
					app.showAirportDetail(fixes.get(row).name, iv.getMarkerCurrent() != null);
				}
				return true;
			}
		}
	};
	private MenuItem.OnMenuItemClickListener weatherlistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			synchronized (fixes) {
				int row = item.getItemId() >> 16;
				if (row < fixes.size()) {
					app.showWeather(fixes.get(row).name);
				}
				return true;
			}
		}
	};
	private MenuItem.OnMenuItemClickListener activatelistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int row = item.getItemId() >> 16;
			activateSegment(row);
			// Directs are removed after activation; each drop runs fixSegments, which finds the
			// marked segment end again at its new index, so the chosen leg stays active.
			deleteDirects();
			drawPlan(false);
			return true;
		}
	};
	private MenuItem.OnMenuItemClickListener zoomleglistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int row = item.getItemId() >> 16;
			// The tab is hidden first so the map is visible when the leg is zoomed.
			hideFlightPlanTab();
			zoomFlightPlanLeg(row);
			return true;
		}
	};
	private View sardialog = null;
	private AlertDialog sarad = null;
	private AdapterView.OnItemSelectedListener saritemlistener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			sardialog.findViewById(R.id.sardtk).requestFocus();
			// Fields disabled here are written as 0 by addSar. parseSar's sector pattern needs
			// only the first leg length, the expanding square needs spacing and leg count, and the
			// parallel track needs all three.
			if (position == 0) {
				sardialog.findViewById(R.id.sarlegs).setEnabled(true);
				sardialog.findViewById(R.id.sarlen).setEnabled(true);
				sardialog.findViewById(R.id.sarspacing).setEnabled(true);
			} else if (position == 1) {
				sardialog.findViewById(R.id.sarlegs).setEnabled(false);
				sardialog.findViewById(R.id.sarlen).setEnabled(true);
				sardialog.findViewById(R.id.sarspacing).setEnabled(false);
			} else if (position == 2) {
				sardialog.findViewById(R.id.sarlegs).setEnabled(true);
				sardialog.findViewById(R.id.sarlen).setEnabled(false);
				sardialog.findViewById(R.id.sarspacing).setEnabled(true);
			}
			// Revalidates as a dry run so the Add button is enabled only while the definition is
			// complete.
			Button button = sarad.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setEnabled(addSar((Integer) sardialog.getTag(), true));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	private TextWatcher sarwatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			Button button = sarad.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setEnabled(addSar((Integer) sardialog.getTag(), true));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	private MenuItem.OnMenuItemClickListener sarlistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int row = item.getItemId() >> 16;
			showSar(row);
			return true;
		}
	};
	private View.OnCreateContextMenuListener menumaker = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// The long-pressed view is the row's highlight area; two levels up is the row, which
			// drawPlan tagged with its Fix and leg wind.
			View parent = (View) view.getParent().getParent();
			Fix fix = (Fix) parent.getTag(R.id.TAG_FIX);
			Winds.Wind wind = (Winds.Wind) parent.getTag(R.id.TAG_WIND);
			// Every item id carries fix.row << 16, read back by the listeners with >> 16; row was
			// set by the last drawPlan.
			MenuItem item = menu.add(0, fix.row << 16, 0, "Go Direct To " + fix.name);
			GeoPoint markerCurrent = iv.getMarkerCurrent();
			// Go-direct and activate need the aircraft position from the map.
			item.setEnabled(markerCurrent != null);
			item.setIcon(R.drawable.directto_menu);
			item.setOnMenuItemClickListener(directtolistener);
			// Row 0 has no inbound leg, so activate and zoom are offered from row 1 on.
			if (fix.row > 0) {
				MenuItem activateItem = menu.add(0, fix.row << 16, 0, "Activate Leg To " + fix.name);
				activateItem.setEnabled(markerCurrent != null);
				activateItem.setIcon(R.drawable.directto_menu);
				activateItem.setOnMenuItemClickListener(activatelistener);
				MenuItem zoomItem = menu.add(0, fix.row << 16, 0, "Zoom Leg To " + fix.name);
				zoomItem.setIcon(R.drawable.zoom_in);
				zoomItem.setOnMenuItemClickListener(zoomleglistener);
			}
			if (wind != null) {
				MenuItem windItem = menu.add(0, fix.row << 16, 0, fix.name + " Leg Wind Estimate");
				windItem.setIcon(R.drawable.ib_weather_states);
				windItem.setOnMenuItemClickListener(new WindInfoOnMenuItemClickListener(wind));
			}
			if (fix.type == Fix.AIRPORT) {
				MenuItem detailItem = menu.add(0, fix.row << 16, 0, fix.name + " Airport Details");
				detailItem.setIcon(R.drawable.airportdetail);
				detailItem.setOnMenuItemClickListener(detaillistener);
				MenuItem weatherItem = menu.add(0, fix.row << 16, 0, fix.name + " Airport Weather");
				weatherItem.setIcon(R.drawable.ib_weather_states);
				weatherItem.setOnMenuItemClickListener(weatherlistener);
				// Weather needs the network; offline the item stays listed but disabled.
				if (!NetworkState.active()) {
					weatherItem.setEnabled(false);
				}
			}
			if (EldaTiaActivity.showsar) {
				MenuItem sarItem = menu.add(0, fix.row << 16, 0, "Search/Rescue ...");
				sarItem.setIcon(android.R.drawable.ic_menu_help);
				sarItem.setOnMenuItemClickListener(sarlistener);
			}
			// One submenu per procedure type that updateProcedures found for this fix; types is a
			// TreeMap, so entries follow the RouteType declaration order.
			for (RouteType type : fix.procedures.types.keySet()) {
				String title = Util.trimAndCapitalize(type.name()) + "s ...";
				menu.add(0, fix.row << 16, 0, title)
					.setOnMenuItemClickListener(new OnRouteTypeMenuItemClickListener(fix, type));
			}
		}
	};
	/**
	 * Two fixed instances, one per mode, so cancelPendingDraw can remove a queued pass of one mode
	 * without touching the other.
	 */
	private Runnable redrawPlanUpdate = new RedrawPlan(true);
	private Runnable redrawPlanRecalc = new RedrawPlan(false);

	// hands the plan (airport idents or rounded lon,lat pairs) to the weather source
	private Runnable flightPlanWeatherNotifier = new Runnable() {
		@Override
		public void run() {
			Weather weatherSource = app.getWeatherSource();
			if (weatherSource != null) {
				synchronized (fixes) {
					String route;
					// An empty plan, or one holding only labels, sends null, which clears the
					// weather source's route.
					if (getNonLabelCount() > 0) {
						StringBuilder builder = new StringBuilder();
						for (int i=0; i<fixes.size(); i++) {
							Fix fix = fixes.get(i);
							if (!fix.isLabel()) {
								if (builder.length() > 0) {
									builder.append(";");
								}
								// Four-character airport names that don't start with a digit go as
								// identifiers; every other point goes as lon,lat rounded to 0.01,
								// so lat 47.4489, lon −122.3094 becomes "-122.31,47.45", longitude
								// first. Entries are joined by ";".
								if (fix.type == Fix.AIRPORT && fix.name.length() == 4 && !Character.isDigit(fix.name.charAt(0))) {
									builder.append(fix.name);
								} else {
									builder.append(String.format("%.2f,%.2f",
										Float.valueOf(Math.round(fix.lon * 100.0) / 100.0F),
										Float.valueOf(Math.round(fix.lat * 100.0) / 100.0F)));
								}
							}
						}
						route = builder.toString();
					} else {
						route = null;
					}
					// planBoundary is the box that onFixCountChanged computed just before posting
					// this runnable.
					weatherSource.setFlightPlan(route, planBoundary);
				}
			}
		}
	};
	/**
	 * Bounding box of all non-label fixes, rebuilt by onFixCountChanged under its own lock;
	 * zoomFlightPlan and the weather notifier read it.
	 */
	private Boundary planBoundary = new Boundary();
	/**
	 * Airport idents within weatherCorridorNM of the route, rebuilt by onFixCountChanged;
	 * addAirportsToQuickWeather hands this set on.
	 */
	private HashSet<String> planAirports = new HashSet<String>();
	/**
	 * Corridor half-width in NM, used both to widen the plan box and to test candidate airports;
	 * the QuickWeather dialog can change it.
	 */
	private int weatherCorridorNM = 20;
	private Runnable planZoomer = new Runnable() {
		@Override
		public void run() {
			zoomFlightPlan();
		}
	};

	public FlightPlan() {
		corridorNM = 4;
	}

	// text inside parentheses, or else the last space-separated word
	private String shortenAirwayName(String name) {
		// Examples: "AIRWAY (V4)" gives "V4"; "FOO TWO DEPARTURE" has no parentheses, so the last
		// word "DEPARTURE" is returned; "V4" has no space, start stays −1 and the name comes back
		// unchanged, as does "(V4)", whose '(' sits at index 0.
		if (name != null) {
			int start = name.indexOf("(");
			int end = name.indexOf(")");
			if (start < 0 || end < start) {
				start = name.lastIndexOf(" ");
				end = name.length();
			}
			if (start > 0) {
				start++;
				name = name.substring(start, end);
			}
		}
		return name;
	}

	public void initFlightPlanView() {
        setupFlightPlanView();
        // The first pass is an update pass; with no rows yet it adds nothing but the final
        // inserter.
        asyncDrawPlan(true);
	}

	public void setStatusLineFontSize(int size) {
		statusLineFontSize = size;
		setupStatusLine(statusline);
	}

    /**
     * Runs drawPlan in one fixed mode; asyncDrawPlan posts these instances.
     */
    private class RedrawPlan implements Runnable
    {
        private boolean updateOnly;
        RedrawPlan(boolean updateOnly) {
            super();
            this.updateOnly = updateOnly;
        }
        public void run() {
            drawPlan(updateOnly);
        }
    }

    private void clearFlightPlanCache() {
        cachedPlannedDeparture = null;
        cachedPlannedArrival = null;
    }

    public int getStatusLineFontSize() {
        return statusLineFontSize;
    }

    //Convert nautical miles to radians of arc (one nautical mile is one minute of arc)
    public static double distNM2R(double nm)
    {
        return nm * PIover10800;
    }

    public static double distR2NM(double r)
    {
        return r / PIover10800;
    }


    public static class FixType {
        int value;
        String name;
        int icon;
        private FixType(int v, String n, int i) {
            value = v;
            name = n;
            icon = i;
        }
    }

    /**
     * Calls init again with the last known paths whenever the login cookie changes, which opens
     * the databases if needed and merges saved plans with the server.
     */
    private static class CookieWatcher implements AuthFetcher.OnCookieChanged {
        PathManager paths;
        public CookieWatcher(PathManager paths) {
            this.paths = paths;
        }
        public void onCookieChanged() {
            FlightPlan.init(paths);
        }
    }

    public double getPlannedTime()
    {
        return planningTime;
    }

    public void setImageViewer(ImageViewer iv) {
        this.iv = iv;
    }

    /**
     * Replaces the plan with parsed text off the UI thread, first waiting until the databases and
     * user waypoints are ready.
     */
    private class PlanSetterThread extends Thread
    {
        private String plan;
        private boolean zoom;
        private Runnable onComplete;
        public volatile boolean exit = false;

        public PlanSetterThread(String name, String plan, boolean zoom, Runnable onComplete) {
            super(name);
            this.plan = plan;
            this.zoom = zoom;
            this.onComplete = onComplete;
        }

        public void run() {
            // Polls once per second; a newer setPlan raises exit, which ends the wait.
            while (!exit && (!areDatabasesOpen() || !UserWayPoints.points.initialized)) {
                try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
            }
            // Re-checked after the loop because the loop also ends when exit is set.
            if (exit || !areDatabasesOpen() || !UserWayPoints.points.initialized)
                return;
            synchronized (fixes) {     //do not add to or clear the flight plan list from two different tasks at the same time or undefined behavior results
                if (bulkWeatherUpdate != null)
                    bulkWeatherUpdate.stopWeatherUpdate();
                // The list is cleared inside the lock, so appendPlan at index fixes.size() parses
                // into an empty plan.
                resetRequiredTerritories();
                fixes.clear();
                final Spannable s = appendPlan(plan != null ? plan : "");
                // On a parse error appendPlan restores the list it saw on entry, which is empty
                // here, so the plan stays empty and the marked text is posted to correctPlan for
                // editing.
                if (!isParseOK(s)) {
                    asyncDrawPlan(false);
                    app.post(new Runnable() { public void run() { correctPlan(s, zoom); } });  //can't show interactive dialog from a worker
                } else {
                    // Zoom and onComplete happen only when every token resolved; onComplete is
                    // posted to the UI thread.
                    if (zoom)
                        zoomFlightPlanDelayed();
                    if (onComplete != null)
                        app.post(onComplete);
                }
            }
        }
    }



    /**
     * List type of the plan; every add path, single or bulk, passes each Fix through cachePut
     * before storing it.
     */
    static class Fixes extends ArrayList<Fix> {
        private static HashMap<String, Fix> lookupCache = new HashMap<>();
        private static final int[] cacheableTypes = { Fix.AIRPORT, Fix.FIX, Fix.USERWAYPOINT, Fix.COORDS };
        public Fixes(int initialCapacity) {
            super(initialCapacity);
        }
        public Fixes() {
        }
        public Fixes(Collection<? extends Fix> c) {
            super(c);
        }
        @Override public boolean add(Fix e) { cachePut(e); return super.add(e); }

        @Override public void add(int index, Fix element) {
            cachePut(element);
            super.add(index, element);
        }

        @Override public boolean addAll(Collection<? extends Fix> c) {
            for (Fix f : c)
                cachePut(f);
            return super.addAll(c);
        }

        @Override
        public boolean addAll(int index, Collection<? extends Fix> c) {
            for (Fix f : c)
                cachePut(f);
            return super.addAll(index, c);
        }

        public Fix cacheGet(String name) {
            return null;
        }

        private boolean cachePut(Fix f) {
            return false;
        }
    }

    /**
     * One plan entry. type decides its role: AIRWAY and SAR entries are labels with no leg of
     * their own, AIRWAYFIX and SARFIX entries follow their label, and DIRECT marks the aircraft's
     * position for a go-direct. segment holds the drawable shown beside the row and also marks the
     * active leg.
     */
    public static class Fix
    {
        public static final int FIX = 0;
        public static final int AIRPORT = 1;
        /**
         * Created by setDirect at the aircraft position; drawPlan hides its row, and deleteDirects
         * removes it again.
         */
        public static final int DIRECT = 2;
        public static final int AIRWAY = 3;
        public static final int AIRWAYFIX = 4; //a fix that is part of an airway
        public static final int SAR = 5;
        public static final int SARFIX = 6;
        public static final int COORDS = 7;
        public static final int USERWAYPOINT = 8;

        String name;
        double lat;
        double lon;
        int type;
        boolean highlight = false;
        /**
         * One of segmentnone, segmentstart, segmentcont, segmentend or segmentsolo;
         * activateSegment sets them, and isActive and isActiveEnd read them.
         */
        int segment = R.drawable.segmentnone;
        /**
         * For SAR headers the pattern definition, for coordinate fixes a formatted position;
         * getPlannedRoute writes this in place of the name when set.
         */
        String sardef = null;
        /**
         * Index in the plan as of the last drawPlan; context menu ids and listeners use it, so
         * after edits it is stale until the next redraw.
         */
        int row;
        /**
         * Routes and procedures through this fix, filled once by updateProcedures on a background
         * thread.
         */
        Procedures procedures = new Procedures();
        private Location loc;

        public boolean isActive(ArrayList<Fix> fixes, int index) {
            synchronized(fixes) {
                // A DIRECT entry counts as active when the entry after it holds a solo segment,
                // which is how setDirect marks the leg it creates.
                return isActive() || (type == DIRECT && fixes.size()-1 > index && fixes.get(index + 1).segment == R.drawable.segmentsolo);
            }
        }
        public boolean isActive() {
            return segment != R.drawable.segmentnone;
        }
        public boolean isActiveEnd() {
            return segment == R.drawable.segmentend || segment == R.drawable.segmentsolo;
        }

        /**
         * Returns the same Location object on each call, refreshed from lat and lon, with the fix
         * name as provider.
         */
        public Location getLocation() {
            if (loc == null)
                loc = new Location(name);
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            return loc;
        }

        public Fix(String name, double lat, double lon, int type)
        {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.type = type;
        }

        public boolean isAirwayFix() {
            return type == AIRWAYFIX;
        }

        public boolean isLabel() {
            return (type == AIRWAY || type == SAR);
        }
        public boolean isSARFix() {
            return (type == SARFIX);
        }

        public boolean isSubFix() {
            return (type == AIRWAYFIX || type == SARFIX);
        }
    }

    /**
     * Splits the entry text at spaces so suggestions apply to the waypoint under the cursor.
     */
    private class SpaceTokenizer  implements MultiAutoCompleteTextView.Tokenizer
    {
        /**
         * Example: in "KAAA V4 AB" with the cursor at the end (10), the scan stops after the space
         * at 7, so the token starts at 8, "AB".
         */
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            while (i < len) {
                if (text.charAt(i) == ' ')
                    return i;
                else
                    i += 1;
            }
            return len;
        }

        /**
         * Appends one space after a chosen suggestion, copying any spans so marks in the text are
         * kept.
         */
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && text.charAt(i - 1) == ' ')
                i--;
            if (i > 0 && text.charAt(i - 1) == ' ')
                return text;
            else
            if (text instanceof Spanned)
            {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            }
            else
                return text + " ";
        }
    }

    /**
     * Re-parses the edit text on every change as a dry run and relabels the dialog's positive
     * button from the result.
     */
    private class FixInputTextWatcher implements TextWatcher
    {
        EditText et;
        AlertDialog dialog;
        public FixInputTextWatcher(EditText et, AlertDialog dialog) {
            this.et = et;
            this.dialog = dialog;
        }

        public void afterTextChanged(Editable s)
        {
            // When the last typed character is a separator it is passed on, so the returned parse
            // text ends with it again.
            Character c = s.length() > 0 && wptSeparators.indexOf(s.charAt(s.length() - 1)) >= 0 ? s.charAt(s.length() - 1) : null;
            boolean ok = doOK(et, true, c);
            Button btnOK = dialog != null ? dialog.getButton(AlertDialog.BUTTON_POSITIVE) : null;
            if (btnOK != null)
                btnOK.setText(ok ? "Set Plan" : "Go to Error");
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }

    /**
     * getName falls back to contents when name is null or empty; display and sorting both use
     * getName.
     */
    private static class SavedFlightPlan implements Comparable<SavedFlightPlan> {
        String contents, updatetime;
        private String name;
        boolean deleted;
        public String getName() { return (name == null || name.equals("")) ? contents : name; }
        public String toString() { return getName(); }
        public int compareTo(SavedFlightPlan p) { return getName().compareTo(p.getName()); }
        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * select() fills plans and index before calling run.
     */
    private abstract class PlanSelectorListener implements Runnable {
        public SavedFlightPlan[] plans;
        public int index;
    }

    /**
     * routes maps route id to its info, types counts routes per RouteType for the submenu, and
     * checked stops onFixCountChanged from looking the fix up again.
     */
    private static class Procedures {
        TreeMap<Integer, RouteInfo> routes = new TreeMap<>();
        TreeMap<RouteType, Integer> types = new TreeMap<>();
        boolean checked = false;
    }

    private class RouteInfo {
        String nameFormatted;
        String nameShort;
        String nameFull;
        int id;
        RouteType type;
        boolean special;
        String fixStart;
        String fixEnd;
        RouteInfo(int id, String nameFull, String fixStart, String fixEnd) {
            this.id = id;
            // Kept trimmed and upper case, since initRouteType and formatAirwayName match
            // upper-case words in it.
            this.nameFull = nameFull.trim().toUpperCase();
            this.fixStart = fixStart;
            this.fixEnd = fixEnd;
            initRouteType();
            formatAirwayName();
            nameShort = shortenAirwayName(nameFull);
        }

        private void formatAirwayName() {
            nameFormatted = nameFull;
            // Only procedures are reformatted. Example: "ARRIVAL FOO TWO" loses "ARRIVAL " and "
            // TWO" becomes " 2", giving "FOO 2".
            if (special) {
                nameFormatted = nameFormatted.replace(type.name() + " ", "");
                nameFormatted = nameFormatted.replaceAll(" ONE", " 1");
                nameFormatted = nameFormatted.replaceAll(" TWO", " 2");
                nameFormatted = nameFormatted.replaceAll(" THREE", " 3");
                nameFormatted = nameFormatted.replaceAll(" FOUR", " 4");
                nameFormatted = nameFormatted.replaceAll(" FIVE", " 5");
                nameFormatted = nameFormatted.replaceAll(" SIX", " 6");
                nameFormatted = nameFormatted.replaceAll(" SEVEN", " 7");
                nameFormatted = nameFormatted.replaceAll(" EIGHT", " 8");
                nameFormatted = nameFormatted.replaceAll(" NINE", " 9");
            }
        }

        /**
         * The first constant in declaration order whose name occurs anywhere in nameFull wins, so
         * a name holding both ARRIVAL and TRANSITION is typed ARRIVAL; no match leaves UNKNOWN.
         */
        private void initRouteType() {
            type = RouteType.UNKNOWN;
            for (RouteType t : RouteType.values())
                if (nameFull.contains(t.name())) {
                    type = t;
                    break;
                }
            // special marks arrivals, departures and transitions; it drives name formatting, the
            // destination-only waypoint menu and the filtering in updateProcedures.
            special = type == RouteType.ARRIVAL || type == RouteType.TRANSITION || type == RouteType.DEPARTURE;
        }
    }

    /**
     * Lists this fix's routes of one type; choosing one opens that route's waypoint menu.
     */
    private class RouteMenuMaker implements View.OnCreateContextMenuListener {
        private Fix fix;
        private RouteType type;

        public RouteMenuMaker(Fix fix, RouteType type) {
            this.fix = fix;
            this.type = type;
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(fix.name + " " + Util.trimAndCapitalize(type.name()) + "s");
            for (Integer i : fix.procedures.routes.keySet()) {
                RouteInfo ri = fix.procedures.routes.get(i);
                if (ri.type == type) {
                    // Airport procedures carry start and end fixes and show them as " START/END";
                    // routes through a plain fix have both null.
                    String rts = ri.nameFormatted + (ri.fixStart != null && ri.fixEnd != null ? " " + ri.fixStart + "/" + ri.fixEnd : "");
                    menu.add(0, fix.row << 16 | ri.id, 0, condensedSpan(rts)).
                            setOnMenuItemClickListener(new OnRouteMenuItemClickListener(fix, ri));
                }
            }
        }
    }

    private class OnRouteMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
        private Fix fix;
        private RouteInfo ri;
        public OnRouteMenuItemClickListener(Fix fix, RouteInfo ri) {
            this.fix = fix;
            this.ri = ri;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Posted, so the next menu is shown after this click has been handled.
            app.post(new ContextMenuBuilder(new WaypointMenuMaker(fix, ri)));
            return true;
        }
    }

    private class OnRouteTypeMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
        private Fix fix;
        private RouteType type;
        public OnRouteTypeMenuItemClickListener(Fix fix, RouteType type) {
            this.fix = fix;
            this.type = type;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            app.post(new ContextMenuBuilder(new RouteMenuMaker(fix, type)));
            return true;
        }
    }

    /**
     * Shows a context menu on the map view with a one-off creator, then clears the creator,
     * unregisters the view and turns off long clicks on it.
     */
    private class ContextMenuBuilder implements Runnable
    {
        private View.OnCreateContextMenuListener listener;
        public ContextMenuBuilder(View.OnCreateContextMenuListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            iv.setOnCreateContextMenuListener(listener);
            iv.showContextMenu();
            iv.setOnCreateContextMenuListener(null);
            app.unregisterForContextMenu(iv);
            iv.setLongClickable(false);
        }
    }

    private class WaypointMenuMaker implements View.OnCreateContextMenuListener {
        private Fix fix;
        private RouteInfo ri;

        public WaypointMenuMaker(Fix fix, RouteInfo ri) {
            this.fix = fix;
            this.ri = ri;
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(ri.nameFormatted + " Waypoints");

            // For procedures only the current fix and later ones are listed, and only the route's
            // last fix is enabled.
            buildAirwayMenu(fix, menu, ri.id, ri.special);
        }
    }

    /**
     * Tapping a row hides the plan tab, opens airport details for airports (mode 2 when new
     * weather is highlighted, else 0), and selects the fix on the map in a later post.
     */
    private class PositionListener implements View.OnClickListener {
        Fix f;
        public PositionListener(Fix f) {
            this.f = f;
        }

        @Override
        public void onClick(View v) {
            if(iv != null) {
                hideFlightPlanTab();
                if (f.type == Fix.AIRPORT)
                    app.showAirportDetail(f.name, false, (f.highlight ? 2 : 0));
                app.post(new Runnable() {
                    public void run() {
                        iv.setFollow(false);
                        iv.selectFix(f);
                    }
                });
            }
        }
    }

    /**
     * xtk is in radians; rev is true when it was measured from the leg's far end, so callers flip
     * its sign.
     */
    private static class XtkInfo {
        double xtk;
        boolean rev;
        XtkInfo(double x, boolean rev) {
            xtk = x;
            this.rev = rev;
        }
    }

    private class AirwayLoader implements MenuItem.OnMenuItemClickListener {
        private int route;
        private Fix fix;
        public AirwayLoader(Fix fix, int route) {
            this.fix = fix;
            this.route = route;
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            final RouteInfo ri = fix.procedures.routes.get(route);
            int row = fix.row;
            // For an airport procedure that starts at another fix, that fix goes in first: before
            // the airport for an arrival, after it for a departure with row moved onto it, so the
            // route then loads from the inserted fix.
            if (fix.type == Fix.AIRPORT && ri.fixStart != null && !ri.fixStart.equals(fix.name)) {
                Fix f = FlightPlan.getFix(ri.fixStart);
                if (f != null) {
                    if (ri.type == RouteType.ARRIVAL)
                        addFix(row, f);
                    else if (ri.type == RouteType.DEPARTURE)
                        addFix(++row, f);
                }
            }
            final int finalRow = row;
            // Runs off the UI thread; loadAirway takes the plan lock itself, and asyncDrawPlan
            // posts the redraw back.
            BaseActivity.backgroundTaskImmediate(new Thread("Airway Loader Thread") {
                @Override public void run() {
                    // The menu title is the chosen waypoint, used as the route's end fix together
                    // with the route id.
                    loadAirway(finalRow, null, route, item.getTitle().toString());
                    asyncDrawPlan(false);
                }
            });
            return true;
        }
    }

    /**
     * Shows the leg wind estimate in a dialog; a non-blank note replaces the formatted text.
     */
    private class WindInfoOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
        private Winds.Wind wind;
        WindInfoOnMenuItemClickListener(Winds.Wind wind) {
            this.wind = wind;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            item.getItemId();
            if (wind != null) {
                String note = wind.note;
                // Example: airport "ABC", 6000 ft, 270° at 15 gives "ABC   6000ft  270@15", the
                // altitude padded to five places.
                String msg = (note == null || note.trim().isEmpty())
                        ? String.format("%s  %5dft  %03d@%02d", wind.airport, wind.alt, wind.winddir, wind.windspd)
                        : note;
                new AlertDialog.Builder(app).setTitle("Wind Information").setMessage(msg)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                            }
                        }).create().show();
            }
            return true;
        }
    }

    /**
     * Declaration order matters: initRouteType tests names in this order, and TreeMap keys of this
     * type sort by it.
     */
    enum RouteType {
        ARRIVAL,
        DEPARTURE,
        TRANSITION,
        AIRWAY,
        ROUTE,
        MISC,
        UNKNOWN
    }

    /**
     * Clears segment marks up to the first entry that still marks a segment end, then rebuilds
     * that segment around its current index; with no end mark every entry ends up cleared.
     * Territory flags are refreshed first on each call.
     */
    private void fixSegments() {
        this.checkRequiredTerritories(null);
        synchronized(fixes) {
            for(int i = 0; i < fixes.size(); ++i) {
                Fix fix = fixes.get(i);
                if (fix.isActiveEnd()) {
                    this.activateSegment(i);
                    return;
                }

                fix.segment = R.drawable.segmentnone;
            }

        }
    }

    public boolean hasActive() {
        synchronized(fixes) {
            for(int i = 0; i < fixes.size(); ++i) {
                Fix fix = fixes.get(i);
                if (fix.segment != R.drawable.segmentnone) {
                    return true;
                }
            }

            return false;
        }
    }

    public void setStatusWidgets(View root) {
        if (root != null) {
            // The status line starts hidden until showstatus runs.
            root.setVisibility(View.GONE);
        }

        this.setupStatusLine(root);
    }

    /**
     * Size follows the font: at the default 16 the line is S(300) by S(40), at 24 it is S(450) by
     * S(60), the width capped at screen width minus 30. Labels use 0.55 and values 0.95 of the
     * font size, 8.8 and 15.2 at size 16.
     */
    private void setupStatusLine(View root) {
        this.statusline = root;
        if (root != null) {
            ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
            layoutParams.width = Math.min(this.iv.S(300 * this.statusLineFontSize / 16), EldaTiaActivity.screenWidth - 30);
            layoutParams.height = this.iv.S(40 * this.statusLineFontSize / 16);
            int[] ids = new int[]{R.id.statuslinedislabel, R.id.statuslineetelabel, R.id.statuslinextxlabel, R.id.statuslineetalabel, R.id.statuslinedtklabel};

            int i;
            for(i = 0; i < ids.length; ++i) {
                ((TextView)root.findViewById(ids[i])).setTextSize(this.statusLineFontSize * 0.55F);
            }

            ids = new int[]{R.id.dis, R.id.ete, R.id.xtk, R.id.eta, R.id.dtk};

            for(i = 0; i < ids.length; ++i) {
                ((TextView)root.findViewById(ids[i])).setTextSize(this.statusLineFontSize * 0.95F);
            }

        }
    }

    public static String fetchURL(String url, String v) {
        // Returns the first line of the reply, or "" when there is none.
        String[] urlA = fetchURLA(url, v);
        return urlA.length > 0 ? urlA[0] : "";
    }

    // The reply starts with a line count followed by that many lines; any other reply is returned as one line.
    public static String[] fetchURLA(String url, String v) {
        String[] text = new String[0];
        InputStream in = null;

        try {
            // Nothing is fetched without a login cookie; v, when given, is formatted into url as
            // its argument.
            if (AuthFetcher.hasCookie()) {
                if (v != null) {
                    url = String.format(url, v);
                }

                HttpGet request = new HttpGet(url);
                HttpClient httpClient = BaseFetcher.friendlyHttpClient();
                AuthFetcher af = new AuthFetcher(null, false);
                request.setHeader("Cookie", af.getCookie());
                HttpResponse response = httpClient.execute(request);
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        in = entity.getContent();
                    }
                }
            }

            // in stays null without a cookie, on a non-200 status or with no entity, and then the
            // empty array is returned.
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String s = reader.readLine();

                try {
                    // Examples: "2\nA\nB\nC" gives ["A","B"]; "0" gives an empty array; a first
                    // line "OK" fails to parse and gives ["OK"]; an empty body makes s null, which
                    // also fails and gives a one-element array holding null.
                    int counter = Integer.parseInt(s);
                    if (counter > 0) {
                        List<String> lines = new ArrayList<>();

                        while(lines.size() < counter && (s = reader.readLine()) != null) {
                            lines.add(s.trim());
                        }

                        text = lines.toArray(new String[0]);
                    }
                } catch (Exception e) {
                    text = new String[1];
                    text[0] = s;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return text;
    }

    private void hidestatus() {
        // statusshowing mirrors the visibility set here, so repeated calls change nothing.
        if (this.statusshowing) {
            this.statusshowing = false;
            if (this.statusline != null) {
                this.statusline.setVisibility(View.GONE);
            }
        }

    }

    private void showstatus() {
        if (!this.statusshowing) {
            this.statusshowing = true;
            if (this.statusline != null) {
                this.statusline.setVisibility(View.VISIBLE);
            }
        }

    }

    private void showstatus(boolean show) {
        if (show) {
            this.showstatus();
        } else {
            this.hidestatus();
        }

    }

    /**
     * Removes entry i and rewrites the airway labels and sub-fix types around it, so each AIRWAY
     * label still sits right before its run of AIRWAYFIX entries and names that run's last fix.
     */
    private void dropFix(int i) {
        synchronized(fixes) {
            Fix afterFix = null;
            Fix dropfix = null;
            if (i >= 0 && i < fixes.size()) {
                dropfix = fixes.get(i);
            }

            // Bad indexes and SAR pattern fixes are not removed; only a redraw is queued. A SAR
            // pattern goes away when its header is dropped.
            if (dropfix == null || dropfix.isSARFix()) {
                this.asyncDrawPlan(false);
                return;
            }

            fixes.remove(i);
            // A dropped airway label takes its sub fixes with it
            if (dropfix.isLabel()) {
                while(i < fixes.size() && fixes.get(i).isSubFix()) {
                    fixes.remove(i);
                }
            }

            // Remembered so i can be found again after the airway entries are rearranged.
            if (i < fixes.size()) {
                afterFix = fixes.get(i);
            }

            if (dropfix.isAirwayFix()) {
                // The two scans find the label before the run of airway fixes now around i
                // (airwaystart) and the first index after that run (airwayend).
                int airwaystart;
                for(airwaystart = i - 1; airwaystart >= 0 && fixes.get(airwaystart).isAirwayFix(); --airwaystart) {
                }

                int airwayend;
                for(airwayend = i; airwayend < fixes.size() && fixes.get(airwayend).isAirwayFix(); ++airwayend) {
                }

                String airwayname = "<null>";
                if (airwaystart < 0) {
                    // With no entry before the run, every fix up to airwayend becomes type FIX.
                    for(int j = 0; j < airwayend; ++j) {
                        fixes.get(j).type = Fix.FIX;
                    }
                } else {
                    String[] splits = fixes.get(airwaystart).name.split("\\.");
                    airwayname = splits[0];
                    // The dropped fix was the first of the run. If nothing in the run followed it,
                    // the entry before it is removed. Otherwise the next fix is made type FIX and
                    // put first. The old entry is put back after it only when airway fixes still
                    // follow.
                    if (airwaystart == i - 1) {
                        if (airwayend == i) {
                            fixes.remove(airwaystart);
                        } else {
                            Fix nextFix = fixes.get(i);
                            nextFix.type = Fix.FIX;
                            Fix astFix = fixes.get(airwaystart);
                            fixes.remove(airwaystart);
                            fixes.remove(airwaystart);
                            if (airwaystart < fixes.size() && fixes.get(airwaystart).isAirwayFix()) {
                                fixes.add(airwaystart, astFix);
                            }

                            fixes.add(airwaystart, nextFix);
                        }
                    } else {
                        // Dropped from the middle or end. Example: [A, V4.E, p1, p2, p3, E]
                        // dropping p2 leaves [A, V4.E, p1, p3, E], airwaystart 1, airwayend 5; the
                        // label becomes "V4.p1", p3 becomes a plain fix, and "V4.E" goes in after
                        // it, giving [A, V4.p1, p1, p3, V4.E, E].
                        fixes.get(airwaystart).name = airwayname + "." + fixes.get(i - 1).name;
                        if (airwayend > i) {
                            fixes.get(i).type = Fix.FIX;
                            if (airwayend > i + 1) {
                                fixes.add(i + 1, new Fix(airwayname + "." + fixes.get(airwayend - 1).name, 0.0D, 0.0D, Fix.AIRWAY));
                            }
                        }
                    }
                }

                Log.v("dropAirwayFix", "airwayname = " + airwayname + ", index=" + i + ", airwaystart = " + airwaystart + ", airwayend = " + airwayend);
                // i now points at the entry that followed the dropped one, wherever the
                // rearranging moved it.
                if (afterFix != null) {
                    i = fixes.indexOf(afterFix);
                }
            }

            int next = i + 1;
            // A type AIRWAY entry now at i is either moved behind the next fix, which is made type FIX
            // (when an airway fix sits two places on), or removed, with the next fix made type FIX.
            if (next < fixes.size() && fixes.get(i).type == Fix.AIRWAY) {
                Fix labelFix = fixes.get(i);
                Fix firstFix = fixes.get(next);
                if (i + 2 < fixes.size() && fixes.get(i + 2).isAirwayFix()) {
                    fixes.remove(i);
                    fixes.remove(i);
                    fixes.add(i, labelFix);
                    firstFix.type = Fix.FIX;
                    fixes.add(i, firstFix);
                } else {
                    fixes.remove(i);
                    fixes.get(i).type = Fix.FIX;
                }
            }

            // A type SAR entry here rebuilds the whole plan from getPlannedRoute(true) instead of
            // just recomputing segments.
            if (next < fixes.size() && fixes.get(i).type == Fix.SAR) {
                this.setPlan(this.getPlannedRoute(true));
            } else {
                // When the last entry is type DIRECT, deleteDirects runs before segments are
                // recomputed.
                if (fixes.size() > 0 && fixes.get(fixes.size() - 1).type == Fix.DIRECT) {
                    this.deleteDirects();
                }

                this.fixSegments();
            }

            // An airport leaving the plan changes which weather highlights apply.
            if (dropfix.type == Fix.AIRPORT) {
                this.app.postNewWeatherHighlights();
            }
        }

    }

    /**
     * Exact, case-sensitive match against the center list.
     */
    public static boolean isArtcc(String fixname) {
        for(int i = 0; i < artccs.length; ++i) {
            if (fixname.equals(artccs[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inserts at i, or appends when i is at or past the end. If the displaced fix was type AIRWAY or AIRWAYFIX,
     * the airway entries around the insert are rebuilt as in dropFix.
     */
    private void addFix(int i, Fix newFix) {
        synchronized(fixes) {
            Fix oldFix = null;
            if (i < fixes.size()) {
                oldFix = fixes.get(i);
            } else {
                i = fixes.size();
            }

            fixes.add(i, newFix);
            if (oldFix != null) {
                int next = i + 1;
                // Case [new, AW, a, b(type AIRWAYFIX)]: the result is [new, a(type FIX), AW, b]. Without a
                // type AIRWAYFIX at i+3, the type AIRWAY entry is removed and a becomes type FIX.
                if (oldFix.type == Fix.AIRWAY) {
                    Fix aw0 = fixes.get(next);
                    Fix aw1 = fixes.get(i + 2);
                    if (i + 3 < fixes.size() && fixes.get(i + 3).type == Fix.AIRWAYFIX) {
                        fixes.remove(next);
                        fixes.remove(next);
                        fixes.add(next, aw0);
                        aw1.type = Fix.FIX;
                        fixes.add(next, aw1);
                    } else {
                        fixes.remove(next);
                        fixes.get(next).type = Fix.FIX;
                    }
                } else if (oldFix.type == Fix.AIRWAYFIX) {
                    int prev = i - 1;
                    int airwaystart;
                    // This scan has no lower bound. It relies on a non-AIRWAYFIX entry standing
                    // before any run of type AIRWAYFIX fixes.
                    for(airwaystart = prev; fixes.get(airwaystart).type == Fix.AIRWAYFIX; --airwaystart) {
                    }

                    int airwayend;
                    for(airwayend = next; airwayend < fixes.size() && fixes.get(airwayend).type == Fix.AIRWAYFIX; ++airwayend) {
                    }

                    String[] splits = fixes.get(airwaystart).name.split("\\.");
                    String airwayname = splits[0];
                    Log.v("insertAirwayFix", "airwayname = " + airwayname + ", index=" + next + ", airwaystart = " + airwaystart + ", airwayend = " + airwayend);
                    // The new fix landed right after the label, ahead of the run's first fix. The
                    // label is removed and that first fix becomes a plain fix; the label goes back
                    // after it when airway fixes still follow, so the new fix is reached direct
                    // and the airway starts from the old first fix.
                    if (airwaystart == prev) {
                        Fix labelFix = fixes.get(airwaystart);
                        fixes.remove(airwaystart);
                        fixes.get(i).type = Fix.FIX;
                        if (next < fixes.size() && fixes.get(next).type == Fix.AIRWAYFIX) {
                            fixes.add(next, labelFix);
                        }
                    } else {
                        // Example: [A, V4.E, p1, p2, E] with X inserted at 3 becomes [A, V4.E, p1,
                        // X, p2, E], airwaystart 1, airwayend 6. The label becomes "V4.p1", p2
                        // becomes a plain fix, and "V4.E" goes in at 5, giving [A, V4.p1, p1, X,
                        // p2, V4.E, E].
                        fixes.get(airwaystart).name = airwayname + "." + fixes.get(prev).name;
                        if (airwayend > next) {
                            fixes.get(next).type = Fix.FIX;
                            i += 2;
                            if (airwayend > i) {
                                fixes.add(i, new Fix(airwayname + "." + fixes.get(airwayend - 1).name, 0.0D, 0.0D, Fix.AIRWAY));
                            }
                        }
                    }
                }
            }

            // Adding a type AIRPORT fix restarts a 5 s delay on flightPlanWeatherUpdater. Several adds
            // within 5 s lead to one update.
            if (newFix.type == Fix.AIRPORT) {
                this.app.postNewWeatherHighlights();
                this.app.removeCallbacks(this.flightPlanWeatherUpdater);
                this.app.postDelayed(this.flightPlanWeatherUpdater, 5000L);
            }
        }

        this.fixSegments();
    }

    public void addFix(Fix newFix) {
        this.addFix(fixes.size(), newFix);
    }

    public void setViewSummary() {
        if (this.containerView != null) {
            ViewGroup p = (ViewGroup)this.containerView.getParent();
            this.summaryMode = true;
            // Runs on the first call, while parentGroup is still null, and whenever setViewFull
            // has moved the container to another parent; otherwise nothing changes.
            if (this.parentGroup == null || this.parentGroup != p) {
                ViewGroup.LayoutParams layoutParams = this.containerView.getLayoutParams();
                if (EldaTiaActivity.isXLargeScreen()) {
                    layoutParams.width = this.iv.S(400.0D);
                } else if (EldaTiaActivity.isLargeScreen()) {
                    layoutParams.width = this.iv.S(350.0D);
                } else {
                    layoutParams.width = this.iv.S(310.0D);
                }

                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.containerView.setVisibility(View.GONE);
                this.containerView.findViewById(R.id.planning_button).setVisibility(View.VISIBLE);
                this.containerView.findViewById(R.id.planning_edit).setVisibility(View.GONE);
                if (this.parentGroup != null) {
                    if (p != null) {
                        p.removeView(this.containerView);
                    }

                    this.parentGroup.addView(this.containerView);
                }

                this.setupFlightPlanView();
                this.drawPlan(false);
            }
        }

    }

    public void hideFlightPlanTab() {
        if (this.app != null && ((EldaTiaActivity)this.app).mapFragment != null) {
            ((EldaTiaActivity)this.app).mapFragment.tabViewHide(R.id.tab_flightplan);
        }

    }

    /**
     * Switches to the editable full layout and detaches the container so the caller can place it;
     * isRoom can then report room for the optional columns.
     */
    public View setViewFull() {
        this.hideFlightPlanTab();
        if (this.containerView != null) {
            this.summaryMode = false;
            ViewGroup.LayoutParams layoutParams = this.containerView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.containerView.setVisibility(View.VISIBLE);
            this.containerView.findViewById(R.id.planning_button).setVisibility(View.GONE);
            this.containerView.findViewById(R.id.planning_edit).setVisibility(View.VISIBLE);

            try {
                // A container without a parent makes removeView throw on null, which is ignored.
                ViewGroup pg = (ViewGroup)this.containerView.getParent();
                pg.removeView(this.containerView);
            } catch (Exception e) {
            }

            this.setupFlightPlanView();
            // Drawn once laid out at full width, which decides the optional columns (isRoom).
            this.asyncDrawPlan(false);
        }

        return this.containerView;
    }

    /**
     * Must run before drawing or editing: it stores the activity and context, creates the inflater
     * and suggestion adapter, and wires the planning fields. setViewSummary runs before
     * parentGroup is read, so on this first call it only sizes and hides the container.
     */
    public void setLayout(BaseActivity app, Context ctx, LinearLayout containerView) {
        this.containerView = containerView;
        this.app = app;
        this.ctx = ctx;
        this.inflater = (LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.waypointSuggestAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item);
        String fontName = EldaTiaActivity.isXLargeScreen() ? "sans-serif" : "sans-serif-condensed";
        this.fpEntryFont = Typeface.create(fontName, Typeface.NORMAL);
        this.fpEntryFontSize = EldaTiaActivity.isLargeScreen() ? 16 : 15;

        try {
            this.coreView = (LinearLayout)this.containerView.findViewById(R.id.fltplan);
            this.setViewSummary();
            this.parentGroup = (ViewGroup)this.containerView.getParent();
        } catch (Exception e) {
            // Without the plan view in the layout the rest of the setup, the weather updater
            // included, is skipped.
            return;
        }

        this.progressBar = (ProgressBar)this.containerView.findViewById(R.id.weather_caching_progress);
        this.progressBar.setVisibility(View.GONE);
        this.bulkWeatherUpdate = new WeatherUpdaterBulk(app, this.progressBar);
        EditText speedField = (EditText)this.containerView.findViewById(R.id.planning_speed_value);
        speedField.setText(Integer.toString(this.planningSpeed));
        speedField.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                } else {
                    // The key is applied to the field before its text is read, so the parsed value
                    // includes this keystroke.
                    v.onKeyDown(keyCode, event);
                    boolean chg = false;
                    EditText et = (EditText)v;
                    int orgspeed = FlightPlan.this.planningSpeed;

                    try {
                        String t = et.getText().toString().trim();
                        FlightPlan.this.planningSpeed = Integer.parseInt(t);
                    } catch (Exception e) {
                        FlightPlan.this.planningSpeed = 0;
                    }

                    // Unparseable text counts as 0, and a 0 always counts as a change, so an empty
                    // field still triggers a redraw.
                    chg = orgspeed != FlightPlan.this.planningSpeed || FlightPlan.this.planningSpeed == 0;
                    if (chg) {
                        FlightPlan.this.asyncDrawPlan(true);
                    }

                    return chg;
                }
            }
        });
        speedField.setSelectAllOnFocus(true);
        EditText altField = (EditText)this.containerView.findViewById(R.id.planning_alt_value);
        // Shown with three digits, so 43 appears as "043".
        altField.setText(String.format("%03d", this.planningAltFL));
        altField.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                } else {
                    v.onKeyDown(keyCode, event);
                    boolean chg = false;
                    EditText et = (EditText)v;
                    int orgalt = FlightPlan.this.planningAltFL;

                    try {
                        String t = et.getText().toString().trim();
                        FlightPlan.this.planningAltFL = Integer.parseInt(t);
                    } catch (Exception e) {
                        FlightPlan.this.planningAltFL = 0;
                    }

                    chg = orgalt != FlightPlan.this.planningAltFL || FlightPlan.this.planningAltFL == 0;
                    if (chg) {
                        FlightPlan.this.asyncDrawPlan(true);
                    }

                    return chg;
                }
            }
        });
        altField.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && v != null) {
                    EditText et = (EditText)v;
                    // Losing focus rewrites the field from the stored value, so "85" becomes "085"
                    // and unparseable text shows "000".
                    et.setText(String.format("%03d", FlightPlan.this.planningAltFL));
                }

            }
        });
        altField.setSelectAllOnFocus(true);
        Button timeModeButton = (Button)this.containerView.findViewById(R.id.fltplantimemode);
        timeModeButton.setText(this.timeModeLabels[this.timeMode]);
        timeModeButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Cycles 0, 1, 2, 3, 0; the flight timer and its label follow, then the rows are
                // refreshed in update mode.
                FlightPlan.this.timeMode = (FlightPlan.this.timeMode + 1) % FlightPlan.this.timeModeLabels.length;
                Button b = (Button)v;
                b.setText(FlightPlan.this.timeModeLabels[FlightPlan.this.timeMode]);
                ((EldaTiaActivity)FlightPlan.this.app).flightTimer.setDisplayMode(FlightPlan.this.timeMode);
                FlightPlan.this.updateFlighTimerLabel();
                FlightPlan.this.drawPlan(true);
            }
        });
        Button planningbutton = (Button)this.containerView.findViewById(R.id.planning_button);
        planningbutton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                ((EldaTiaActivity)FlightPlan.this.app).showFullFlightPlan();
            }
        });
    }

    public void updateFlighTimerLabel() {
        TextView flighttimerlabel = (TextView)this.containerView.findViewById(R.id.flighttimer_label);
        // Modes 0 and 1 (elapsed times) show "FT"; 2 and 3 (clock times) show "TO".
        flighttimerlabel.setText(this.timeMode < 2 ? "FT" : "TO");
    }

    static Fix getFix(String name) {
        return getFix(name, true);
    }

    /**
     * Tried in order: cached entry, airport, named fix, user waypoint, coordinates, then
     * radial/distance. radialDistanceFix resolves its base with allowradialdistance false, so a
     * base can't itself be a radial/distance form, and cached names containing "/" are rejected
     * there.
     */
    private static Fix getFix(String name, boolean allowradialdistance) {
        Fix fix = fixes.cacheGet(name);
        if (!allowradialdistance && fix != null && fix.name.contains("/")) {
            fix = null;
        }

        if (fix == null) {
            fix = airportFix(name);
        }

        if (fix == null) {
            fix = trueFix(name);
        }

        if (fix == null) {
            fix = waypointFix(name);
        }

        if (fix == null) {
            fix = coordinatesFix(name);
        }

        if (fix != null) {
            return fix;
        } else {
            return allowradialdistance ? radialDistanceFix(name) : null;
        }
    }
    
    /**
     * Matches on icao, skips idents containing '-', and takes the first row ordered by icao; any
     * failure yields null.
     */
    private static Fix airportFix(String fix) {
        Fix ret = null;         
        Cursor c = null;
        try {
            c = dbMain.query("airports", 
                             new String[]{"icao","lat","lon"},
                             "(icao = ?) AND (ident NOT LIKE '%-%')",
                             new String[]{fix},
                             null,
                             null,
                             "icao");
            if (c.moveToFirst()) {
                ret = new Fix(c.getString(0),
                              Float.parseFloat(c.getString(1)),
                              Float.parseFloat(c.getString(2)),
                              Fix.AIRPORT);
            }
        } catch (Exception e) {} finally {
            Database.safeCloseCursor(c);
        }
        return ret;
    }

    private void warnUpdateDatabase() {
        String message = "Airports database needs to be updated (" + BaseActivity.getMethodName(1) + ")";
        android.util.Log.w("AirportsDB", message);
        if (app != null) {
                app.toast(message);
        }
    }

    /**
     * Uses the variation from the aliases table when the fix has one, otherwise the negated
     * declination at sea level for now. Example: a declination of 15° east gives −15, so radial 90
     * becomes 90 − (−15) = 105° true in radialDistanceFix.
     */
    private static double getVariation(Fix fix) {
        Cursor c = null;
        double degrees = 0;
        boolean gotval = false;
        try {
            c = dbMain.query("aliases",
                             new String[]{"variation"},
                             "fix=?",
                             new String[]{fix.name},
                             null,
                             null,
                             null);
            if (c.moveToFirst()) {
                degrees = c.getInt(0);
                gotval = true;
            }
        } catch (Exception e) {} finally {
            Database.safeCloseCursor(c);
        }
        if (!gotval) {
            degrees = -(new GeomagneticField((float)fix.lat,
                                             (float)fix.lon,
                                             0,
                                             System.currentTimeMillis()).getDeclination());
        }
        return degrees;
    }
    
    /**
     * Changes the given reference in place and returns the same object. Example: radial 90,
     * distance 15 from fix X renames it "X/090/15", moves it and sets type COORDS.
     */
    private static Fix radialDistanceFix(Fix reference, int radial, int distance) {
        BaseGeoPoint ref  = new BaseGeoPoint(reference.lat, reference.lon);
        ref.translate(radial - getVariation(reference), distance);
        reference.name = String.format("%s/%03d/%d",
                                       reference.name,
                                       GeoPoint.normalizeDirectionInt(radial),
                                       distance);
        reference.lat = ref.lat;
        reference.lon = ref.lon;
        reference.type = Fix.COORDS;
        return reference;
    }
    
    /**
     * Example: "ABC/090/15" splits into three parts; non-digits are stripped, so "ABC/R090/D15"
     * parses the same. The "0" prefix turns an empty part into 0, which the range test rejects;
     * radial must be 1 to 360 and distance positive.
     */
    private static Fix radialDistanceFix(String fix) {
        Fix ret   = null;
        String [] fixpart = fix.split("/");
        try {
            if (fixpart.length == 3) {
                Fix reference = getFix(fixpart[0].trim(), false);
                if (reference != null) {
                    int radial   = Integer.parseInt("0" + fixpart[1].replaceAll("[^0-9]",""));
                    int distance = Integer.parseInt("0" + fixpart[2].replaceAll("[^0-9]",""));
                    if ((radial > 0) && (radial <= 360) && (distance > 0)) {
                        ret = radialDistanceFix(reference, radial, distance);
                    }
                }
            }
        } catch(Exception e) {}
        return ret;
    }
    
    private static Fix trueFix(String fix) {
        Cursor c = null;
        Fix ret = null;

        // Center names and airway-shaped names such as "V4" are never looked up here, so they
        // can't resolve as fixes.
        if (!isArtcc(fix) && !isAirway(fix)) {
            try {
                c = dbMain.query("fixes",
                                 new String[]{"fix", "lat","lon"},
                                 "fix = ?",
                                 new String[]{fix},
                                 null,
                                 null,
                                 null,
                                 "1");
                if (c.moveToFirst()) {
                    ret = new Fix(c.getString(0),
                                  Float.parseFloat(c.getString(1)),
                                  Float.parseFloat(c.getString(2)),
                                  Fix.FIX);
                }
            } catch(Exception e) {} finally {
                Database.safeCloseCursor(c);
            }
        }
        return ret;
    }

    private static Fix waypointFix(String fix) {
        Location l = UserWayPoints.getLocation(fix);
        Fix ret = null;
        if (l != null) {
            ret = new Fix(fix, l.getLatitude(), l.getLongitude(), Fix.USERWAYPOINT);
        }
        return ret;
    }
    
	public static boolean existsFix(String fix) {
    	return ((fix != null) &&
    	        !fix.equals("") &&
    	        (getFix(fix) != null));
    }
    
    /**
     * position is the index the new fix should follow, so it goes in at position + 1. A name that
     * doesn't resolve changes nothing and returns false.
     */
    public boolean addAirportOrFix(String fixstr, int position) {
        Fix fix = getFix(fixstr);
        if (fix != null) {
            addFix(position + 1, fix);
            onFixCountChanged();
            drawPlan(false);
        }
        return (fix != null);
    }
    
    public boolean addAirportOrFix(String fixstr) {
        // With an empty plan the position is −1, so the fix goes in at index 0.
        return addAirportOrFix(fixstr, fixes.size() - 1);
    }
    
    /**
     * Route names that contain both fixes, with arrivals, departures and transitions left out;
     * null when none match. A query failure shows the database update warning.
     */
    private String [] findRoutes(String source, String dest) {
        String [] ret = null;
        ArrayList<String> routes = new ArrayList<String>();
        String name;
        Cursor c = null;
        try {
            c = dbMain.query("fixes s, fixes e, routes r",
                             new String[]{"r.name"},
                             "s.fix = ? AND e.fix = ? AND s.route = e.route AND s.route = r.route",
                             new String[]{source, dest},
                             "r.name",
                             null,
                             "r.name");
            while (c.moveToNext()) {
                name = c.getString(0);
                if ((name != null) && (!routes.contains(name)) && (!name.contains("ARRIVAL")) &&
                                (!name.contains("DEPARTURE")) && (!name.contains("TRANSITION"))) {

                        routes.add(name);
                }
            }
        } catch(Exception e) {
            warnUpdateDatabase();
        } finally {
            Database.safeCloseCursor(c);
        }

        int last = routes.size();
        if (last > 0) {
            ret = routes.toArray(new String[1]);
        }

        return ret;
    }
    
   
    public boolean addAirportOrFixWithRoutes(String fixstr) {
        return addAirportOrFixWithRoutes(fixstr, -1);
    }

    /**
     * In plans of two or more fixes the new fix goes into the leg it lengthens least. Example: on
     * a 100 km leg, a point 10 km off the midpoint adds 2 × √(50² + 10²) − 100 ≈ 1.98 km.
     */
    public boolean insertAirportOrFixWithRoutes(String fixstr) {
        boolean ret = false;
        synchronized(fixes) {
            if (fixes.size() < 2) {
                ret = addAirportOrFixWithRoutes(fixstr);
            } else {
                Fix to = getFix(fixstr);
                if (to != null) {
                    int closest = -1;
                    double mindist = 0;
                    Location target  = new Location("tmp");
                    Location A = new Location("start");
                    Location B = new Location("end");
                    target.setLatitude(to.lat);
                    target.setLongitude(to.lon);
                    int ii;
                    // Each segment runs from one fix to the next one that is not a label
                    for (int i = 0; i < fixes.size() - 1; i = ii) {
                        // A leg ends at the next entry that is not a label, and the outer loop
                        // jumps there, so labels never start a leg.
                        for (ii = i + 1; (ii < fixes.size()) && (fixes.get(ii).isLabel()); ++ii);
                        if (ii < fixes.size()) {
                            A.setLatitude(fixes.get(i).lat);
                            A.setLongitude(fixes.get(i).lon);
                            B.setLatitude(fixes.get(ii).lat);
                            B.setLongitude(fixes.get(ii).lon);

                            double dist = A.distanceTo(target) +
                                          B.distanceTo(target) -
                                          A.distanceTo(B); //Distance via inserted point - via exact point
                            if ((closest < 0) || (dist < mindist)) {
                                mindist = dist;
                                closest = i;
                            }
                        }
                    }
                    // closest is the leg's start index, so the fix is placed after it.
                    if (closest > -1) {
                        ret = addAirportOrFixWithRoutes(fixstr, closest);
                    }
                }
            }
        }
        return ret;
    }

    public boolean addAirportOrFixWithRoutes(String fixstr, int position) {
        boolean ret = false;
        /* Search for routes between position and destination */
        synchronized(fixes) {
            // A negative position means after the last entry; with an empty plan it stays −1, no
            // route search runs and the fix simply goes in first.
            if (position < 0) {
                position = fixes.size() - 1;
            }
            if (position >= 0) {
                // When routes connect the two, nothing is added here: the via menu is shown and
                // vialistener adds either the fix or the airway, while true is returned at once.
                String [] routes = findRoutes(fixes.get(position).name, fixstr);
                if (routes != null) {
                    ret = true;
                    this.dest = fixstr;
                    this.availableRoutes = routes;
                    this.viapos = position;
                    iv.setOnCreateContextMenuListener(viamaker);
                    iv.showContextMenu();
                    iv.setOnCreateContextMenuListener(null);
                    app.unregisterForContextMenu(iv);
                    iv.setLongClickable(false);
                }
            }
        }
        // Reached when there was no previous fix or no route joins them.
        if (!ret) {
            ret = addAirportOrFix(fixstr, position);
        }
        return ret;
    }
  
    public boolean deleteAirportOrFix(String fixstr) {
        return deleteAirportOrFix(fixstr, false);
    }

    /**
     * The name is resolved first and rows are matched on the resolved name, ignoring case; a name
     * that doesn't resolve deletes nothing. Without deleteall the loop ends after the first match.
     */
    public boolean deleteAirportOrFix(String fixstr, boolean deleteall) {
        Fix fix = getFix(fixstr);
        boolean update = false;
        synchronized(fixes) {
            // i steps back after each drop because the next entry moved into i.
            for (int i = 0; (fix != null) && (i < fixes.size()) && (!update || deleteall); ++i) {
                if (fixes.get(i).name.equalsIgnoreCase(fix.name)) {
                        dropFix(i);
                        --i;
                        update = true;
                }
            }
        }
        if (update) {
                onFixCountChanged();
                drawPlan(false);
        }
        return update;
    }

    @Override
    protected void finalize() throws Throwable {
        FlightPlan.closeDatabases();
        super.finalize();
    }
    
    /**
     * Walks up from v to the inserter row tagged TAG_INSERTER. true shows the edit field, loads
     * suggestions and opens the keyboard; false restores the plus button and schedules the
     * suggestion clear.
     */
    private View setInserterMode(View v, boolean showWaypointsEdit) {
        while ((v != null) &&
               (v.getTag(R.id.TAG_INSERTER) == null) &&
               (v.getParent() != null)) {
            v = (View)v.getParent();
        }
        if ((v != null) && (v.getTag(R.id.TAG_INSERTER) != null)) {
                View insert = v.findViewById(R.id.insert);
                View wpedit = v.findViewById(R.id.insert_waypoints);
                if (showWaypointsEdit) {
                    updateSuggestAdapter(false);
                    insert.setVisibility(View.GONE);
                    wpedit.setVisibility(View.VISIBLE);
                    v.findViewById(R.id.drop).setVisibility(View.VISIBLE);
                    BaseActivity.focusAndShowKeyboard((TextView)wpedit);
                } else {
                    app.hideSoftKeyboard();
                    insert.setVisibility(View.VISIBLE);
                    wpedit.setVisibility(View.GONE);
                    v.findViewById(R.id.drop).setVisibility(View.GONE);
                    clearSuggestAdapter(10 * 1000); // Clear any cached suggestions after 10 seconds
                }
        }
        return v;
    }
    
    /**
     * Parses the field at the index in TAG_INDEX; acceptcomplete makes it a silent dry run whose
     * changes are rolled back, otherwise the plan is edited for real.
     */
    private boolean doOK(EditText field, boolean acceptcomplete, Character appendchar) {
        return setSelection(field, appendPlan(field.getText().toString(), (Integer)field.getTag(R.id.TAG_INDEX), acceptcomplete, appendchar), acceptcomplete);
    }
    
    private boolean isParseOK(Spannable text) {
        return ((text == null) || (text.getSpanEnd(fixFirstError) < 0));
    }
    
    private boolean setSelection(EditText field, Spannable text, boolean keepstart) {
        // A null text counts as success and leaves the field alone.
        boolean ret = isParseOK(text);
        if (text != null) { 
            int selstart = field.getSelectionStart();
            int selend   = field.getSelectionEnd();
            int errstart = text.getSpanStart(fixFirstError);
            int errend   = text.getSpanEnd(fixFirstError);
            field.getText().removeSpan(fixFirstError);
            if (!ret) {
                // The parse result differs from the field when normalizing changed it (case,
                // separators, joined airway tokens), so it replaces the text, carrying the error
                // span; otherwise only the span is put back.
                if (field.getText().toString().compareTo(text.toString()) != 0) {
                    selend = Math.min(selend, text.length());
                    selstart = Math.min(selstart, selend);
                    field.setText(text);
                } else {
                    field.getText().setSpan(fixFirstError, errstart, errend, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            if (keepstart || ret) {
                field.setSelection(selstart, selend);
            } else {
                // Without keepstart an error moves the cursor to the end of the marked token.
                field.setSelection(errend);
            }
        }
        return ret;
    }
    
    public void closeOpenInserter() {
        removeOpenInserter();
        drawPlan(true);
    }

    /** The plan index that the inserter open for typing adds at, or FP_INVALID_INDEX. */
    public int getOpenInsertIndex() {
        View edit = (currentInserter != null) ? currentInserter.findViewById(R.id.insert_waypoints) : null;
        return (edit != null && edit.isShown()) ? (Integer)edit.getTag(R.id.TAG_INDEX) : BaseActivity.FP_INVALID_INDEX;
    }

    private void removeOpenInserter() {
        if (currentInserter != null) {
            LinearLayout parent = (LinearLayout)currentInserter.getParent();
            if (parent != null) {
                    parent.removeView(currentInserter);
            }
            currentInserter = null;
        }
    }
    
    private void clearSuggestAdapter(long delay) {
        app.postDelayed(clearSuggestAdapter, delay);
    }
    
    /**
     * Cancels a pending clear; unless forced, an adapter already holding entries is kept.
     * Otherwise it is emptied and refilled from a background thread, then filled and sorted on the
     * UI thread.
     */
    private void updateSuggestAdapter(boolean force) {
        app.removeCallbacks(clearSuggestAdapter);
        synchronized(waypointSuggestAdapter) {
            if (force || (waypointSuggestAdapter.getCount() <= 0)) {
	            waypointSuggestAdapter.clear();
	            waypointSuggestAdapter.notifyDataSetChanged();
	        } else {
	                return;
	        }
        }
        BaseActivity.backgroundTaskImmediate(new Thread("Update Waypoint Suggestions") {
            @Override
            public void run() {
                String id;
                Cursor ca = null;
                try {
                    final HashSet<String> waypoints = new HashSet<String>();
                    ca = FlightPlan.dbMain.query("airports",
                                                 new String[]{"distinct(icao)"},
                                                 null,
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            id = ca.getString(0).trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);

                    ca = FlightPlan.dbUser.query("userwaypoints",
                                                 new String[]{"distinct(name)"},
                                                 "deleted='0'",
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            id = ca.getString(0).trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);

                    ca = FlightPlan.dbMain.query("fixes",
                                                 new String[]{"distinct(fix)"},
                                                 null,
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            id = ca.getString(0).trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);
                    
                    // Airway fixes are offered as "AIRWAY.FIX", the last word of the route name
                    // joined to the fix; a route "AIRWAY NO V4" with fix ABC gives "V4.ABC".
                    ca = FlightPlan.dbMain.query("routes r, fixes f",
                                                 new String[]{"r.name","f.fix"},
                                                 "(r.route = f.route) AND (r.name like '%route no%' OR r.name like '%airway no%')",
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            String fields[] = ca.getString(0).split(" ");
                            id = fields[fields.length - 1].trim().toUpperCase() + "." + ca.getString(1).trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);
 
                    ca = FlightPlan.dbMain.query("routes",
                                                 new String[]{"distinct(name)"},
                                                 "name like '%arrival%' OR name like '%departure%' OR name like '%transition%'",
                                                 null,
                                                 null,
                                                 null,
                                                 null);
                    while (ca.moveToNext()) {
                        try {
                            // Procedure names lose their parentheses and contribute their last
                            // word.
                            String fields[] = ca.getString(0).replaceAll("[()]","").split(" ");
                            id = fields[fields.length - 1].trim().toUpperCase();
                            waypoints.add(id);
                        } catch (Exception e) {}
                    }
                    Database.safeCloseCursor(ca);
 
                    // Nothing is posted when every query came back empty.
                    if (waypoints.size() > 0) {
                        app.post(new Runnable() {
                            public void run() {
                                synchronized(waypointSuggestAdapter) {
                                    waypointSuggestAdapter.setNotifyOnChange(false);
                                    waypointSuggestAdapter.addAll(waypoints);
                                    waypointSuggestAdapter.sort(new Comparator<String>() {
                                                                    public int compare(String lhs, String rhs) {
                                                                        return lhs.compareTo(rhs);
                                                                    }});
                                    waypointSuggestAdapter.notifyDataSetChanged();
                                }
                            }});
                    }
                } catch(Exception e) {
                    app.toast("Error updating waypoint suggestions");
                } finally {
                    Database.safeCloseCursor(ca);
                }
            }
        });
    }
    
    /**
     * Removes any open inserter first, so at most one exists. The final row starts as a plus
     * button; a row opened between fixes starts in edit mode.
     */
    private View inserter(boolean isFinal, int position) {
        removeOpenInserter();

        View v = inflater.inflate(R.layout.flightplan_insertrow, null);
        
        v.setTag(R.id.TAG_INSERTER, true);
        
        ImageView drop = (ImageView)v.findViewById(R.id.drop);
        drop.setOnClickListener(addCancel);
        app.setSelectableBackground(drop);
        
        prepareWaypointEditText(v, position, false, null);
        
        setInserterMode(v, !isFinal);
        
        View insert = v.findViewById(R.id.insert);
        View insertseparator = v.findViewById(R.id.insertseparator);
        if (isFinal) {
            insert.setOnClickListener(lastInsert);
            app.setSelectableBackground(insert);
            insertseparator.setVisibility(View.INVISIBLE);
        } else {
            insert.setOnClickListener(null);
            insert.setBackgroundColor(Color.TRANSPARENT);
            insertseparator.setVisibility(View.VISIBLE);
        }

        return v;
    }
    
    private MultiAutoCompleteTextView prepareWaypointEditText(View insertview, int position, boolean startEdit, final AlertDialog parent) {
        MultiAutoCompleteTextView waypointedit = (MultiAutoCompleteTextView)insertview.findViewById(R.id.insert_waypoints);
        synchronized(waypointSuggestAdapter) {
                waypointedit.setAdapter(waypointSuggestAdapter);
                waypointedit.setTokenizer(new SpaceTokenizer());
        }
        // TAG_INDEX is the plan index new fixes are inserted at; TAG_ZOOM says whether to zoom
        // once the entry is accepted.
        waypointedit.setTag(R.id.TAG_INDEX, position);
        waypointedit.setTag(R.id.TAG_ZOOM, startEdit);
        waypointedit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int action, KeyEvent key) {
                boolean doclose = false;
                if (action == EditorInfo.IME_ACTION_DONE) {
                    // doclose is true when parsing failed; the action is then consumed and the
                    // dialog stays open, while success dismisses the dialog and may zoom.
                    if (!(doclose = !doOK((EditText)v, false, null))) {
                        if (parent != null) {
                            parent.dismiss();
                        }
                        Boolean startEdit = (Boolean)v.getTag(R.id.TAG_ZOOM);
                        if (startEdit != null) {
                            if (startEdit) {
                                zoomFlightPlanDelayed();
                            }
                        }
                    }
                }
                return doclose;
            }
        });
        waypointedit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        waypointedit.addTextChangedListener(new FixInputTextWatcher(waypointedit, parent));
        return waypointedit;
    }
    
    /**
     * Shows the unparsed plan in a dialog with the first bad token marked, for editing and
     * resubmitting.
     */
    private void correctPlan(Spannable plan, boolean startEdit) {
        View editview = inflater.inflate(R.layout.flightplan_editdialog, null);
        
        updateSuggestAdapter(false);
        
        ((TextView)editview.findViewById(android.R.id.message)).setText("Errors were encountered while parsing requested flight plan. Please correct them and then try setting the plan again.");

        final AlertDialog dialog = new AlertDialog.Builder(app)
            .setView(editview)
            .setTitle("Edit Flight Plan")
            .setNegativeButton("Cancel",
                               new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                               })
            .setPositiveButton("Set Plan",
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {}
                               })
            .create();
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                app.hideSoftKeyboard();
                clearSuggestAdapter(10 * 1000);
            }});
        dialog.show();
        
        // Index 0: the corrected text is parsed into the start of the plan, which PlanSetterThread
        // left empty.
        final MultiAutoCompleteTextView et = prepareWaypointEditText(editview, 0, startEdit, dialog);
        et.setText(plan);
        et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
        // Places the cursor at the first error.
        setSelection(et, plan, false);
        
        // Replaces the builder's listener after show(), so the button runs the editor action and
        // the dialog is dismissed only on success.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                et.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        });
        
        BaseActivity.focusAndShowKeyboard(et);
    }
    
    @Override
    public String toString() {
        // The route with the end airports included; this is the text saved to preferences and to
        // saved plans.
        return getPlannedRoute(true);
    }

    public String getName() {
        String ret;
        String from = getPlannedDeparture();
        String to = getPlannedArrival();
        String via = getPlannedRoute();
        if (!from.isEmpty() && !to.isEmpty()) {
            // Example: departure KAAA, arrival KBBB and nothing between gives "KAAA to KBBB
            // (DCT)".
            ret = from + " to " + to + (via.isEmpty() ? "" : (" (" + via + ")"));
        } else {
            ret = this.toString();
        }
        return ret;
    }

	private Fix sarFix(Location loc, int numFix) {
		// Index 0 becomes "SAR-01".
		String name = String.format("SAR-%02d", numFix + 1);
		return new Fix(name, loc.getLatitude(), loc.getLongitude(), Fix.SARFIX);
	}

	/**
	 * Example: course 90 with a 120° offset gives 210 for right turns and −30 for left, before
	 * GeoPoint normalizes the direction.
	 */
	private int sarRotate(int direction, int offset, boolean rightTurn) {
		return GeoPoint.normalizeDirectionInt(direction + (rightTurn ? offset : -offset));
	}

	public static Location sarMove(Location loc, double declination, int bearing, double distanceNM) {
		GeoPoint point = new GeoPoint(loc);
		// The bearing is magnetic; adding the declination gives the true course for translate.
		double dir = bearing + declination;
		
		point.translate( dir, distanceNM);
		return point.asLocation();
	}

	/**
	 * Expands "SAR(type,track,turn,len,spacing,legs)" into a header placed at the previous fix
	 * plus the pattern's fixes, flown from that fix. Any malformed or incomplete definition
	 * returns null, and appendPlan then tries the token as an airway.
	 */
	private Fix[] parseSar(int index, String def) {
		if (index < 1) {
			return null;
		}

		try {
			Fix before = fixes.get(index - 1);
			double lat = before.lat;
			double lon = before.lon;
			// Tokens reach here upper-cased by appendPlan, so "sar(" arrives as "SAR(".
			if (!def.startsWith("SAR(") || !def.endsWith(")")) {
				return null;
			}
			String[] parts = def.substring(4, def.length() - 1).split(",");
			
			if (parts.length < 4) {
				return null;
			}
			
			ArrayList<Fix> sarFixes = new ArrayList<Fix>();
			Fix header = new Fix(def, lat, lon, Fix.SAR);
			header.sardef = def;
			// 'S' sector, 'E' expanding square and 'P' parallel track; any other letter returns
			// null.
			char sartype = parts[0].charAt(0);
			
			int hdg1 = 0;
			try {
				hdg1 = Integer.parseInt(parts[1]);
			} catch (Exception e) {}
			if (hdg1 < 1) {
				return null;
			}
			// "R…" means right turns; any other value turns left.
			boolean isRightTurns = parts[2].startsWith("R");
			double len1 = 0;
			try {
				len1 = Double.parseDouble(parts[3]);
			} catch (Exception e) {}
			int nSteps = 0;
			double len2 = 0;
			if (parts.length > 4) {
				try {
					len2 = Double.parseDouble(parts[4]);
				} catch (Exception e) {}
				if (parts.length > 5) {
					try {
						nSteps = Integer.parseInt(parts[5]);
					} catch (Exception e) {}
				}
			}
				
			Location loc1 = new Location("SAR");
			loc1.setLatitude(lat);
			loc1.setLongitude(lon);

			//approximate declination is enough here
			GeomagneticField gmf = new GeomagneticField((float) loc1.getLatitude(), (float) loc1.getLongitude(), (float) loc1.getAltitude(), System.currentTimeMillis());
			double declination = gmf.getDeclination();
				
			Location loc = loc1;
			
			switch (sartype) {
			case 'S':		//sector search
				if (len1 <= 0) {
					return null;
				}
				
				header.name = "SAR (SECTOR)";
				loc = loc1;
				
				// Seven fixes with a 120° turn after each leg: legs 0, 1, 3 and 5 fly len1, legs 2
				// and 4 fly 2 × len1, and the seventh fix is the start point. With len1 2 NM: 2,
				// 2, 4, 2, 4, 2, then back to the start.
				for (int i = 0; i < 7; ++i) {
					if (i == 2 || i == 4) {	//double-length leg
						loc = sarMove(loc, declination, hdg1, len1 * 2);
					} else if (i == 6) {  //return to the start point
						loc = new Location("sector");
						loc.setLatitude(lat);
						loc.setLongitude(lon);
					} else {	//advance by len1
						loc = sarMove(loc, declination, hdg1, len1);
					}
					Fix waypoint = sarFix(loc, i);
					sarFixes.add(waypoint);
					hdg1 = sarRotate(hdg1, 120, isRightTurns);
				}
				break;
			case 'E':		//expanding square
				if (nSteps <= 0 || len2 <= 0) {
					return null;
				}
				header.name = "SAR (EXP SQR)";
				loc = loc1;
				// Leg lengths grow by len2 every second leg; with spacing 1 NM and 5 legs: 1, 1,
				// 2, 2, 3.
				double xdistance = len2;
				for (int i = 0; i < nSteps; ++i) {
					loc = sarMove(loc, declination, hdg1, xdistance);
					if ((i % 2) != 0) {
						xdistance += len2;	//increase additional every two turns (because we're making a square shape)
					} 
					Fix waypoint = sarFix(loc, i);
					sarFixes.add(waypoint);
					hdg1 = sarRotate(hdg1, 90, isRightTurns);
				}
				break;
			case 'P':		//parallel track search
				if (nSteps <= 0 || len2 <= 0 || len1 <= 0) {
					return null;
				}
				header.name = "SAR (PARALLEL)";
				loc = loc1;
				int i = 0;
				
				// Each step flies len1 along track, then, except after the last step, turns 90°,
				// crosses len2 and turns 90° again; the turn side alternates so the tracks zigzag.
				// n steps give 2n − 1 fixes, 5 for n = 3.
				for (int r = 0; r < nSteps; ++r) {
					loc = sarMove(loc, declination, hdg1, len1);
					Fix point = sarFix(loc, i++);
					sarFixes.add(point);
					if (r < nSteps - 1) {
						hdg1 = sarRotate(hdg1, 90, isRightTurns);
						loc = sarMove(loc, declination, hdg1, len2);
						point = sarFix(loc, i++);
						sarFixes.add(point);
						hdg1 = sarRotate(hdg1, 90, isRightTurns);
						isRightTurns = !isRightTurns;
					}
				}
				break;
			default:
				return null;
			}

			// Header first, then SAR-01 onward, the order appendPlan inserts them in.
			sarFixes.add(0, header);
			return sarFixes.toArray(new Fix[sarFixes.size()]);
		} catch (Exception e) {
			return null;
		}
	}

	public static Fix coordinatesFix(double lat, double lon) {
		return coordinatesFix(lat, lon, null);
	}

	/**
	 * The name is waypointName or the position rounded to 0.1°, and sardef holds the formatted
	 * position that getPlannedRoute writes out; 47.449, −122.309 is named "47.4,-122.3".
	 */
	public static Fix coordinatesFix(double lat, double lon, String waypointName) {
		String name;
		String coords = Coordinates.coords2str(lat, lon, 2);
		
		if (waypointName != null) {
			name = waypointName;
		} else {
			double latr = Math.round(lat * 10.0) / 10.0;
			double lonr = Math.round(lon * 10.0) / 10.0;
			name = String.format("%.1f,%.1f", latr, lonr);
		}
		
		Fix fix = new Fix(name, lat, lon, Fix.FIX);
		fix.type = Fix.COORDS;	//user coordinates
		fix.sardef = coords;
		return fix;
	}
	
	public static Fix coordinatesFix(String pos) {
		return coordinatesFix(pos, true);
	}
	
	public static Fix coordinatesFix(String pos, boolean isWaypoint) {
		// Spaces around a comma are removed, "47.5 , -122.3" becoming "47.5,-122.3", so splitting
		// on commas gives two parts.
		pos = pos.trim().replaceAll(" *,  *", ",");
		String[] parts = pos.split(",");
		// −1000 marks "not parsed"; both values must be replaced for a fix to be made.
		double lat = -1000, lon = -1000;
		Coordinates.LLCoords ll;
		
		try {
			if (parts.length == 1) {
				ll = Coordinates.MGRStoLL(parts[0]);
				if (ll != null) {
					lat = ll.lat;
					lon = ll.lon;
				} else {
					ll = Coordinates.UTMtoLL(Coordinates.parseUTMString(parts[0]), null);
					if (ll != null) {
						lat = ll.lat;
						lon = ll.lon;
					}
				}
			} else if (parts.length == 2) {
				lat = Coordinates.parseLatLon(parts[0]);
				lon = Coordinates.parseLatLon(parts[1]);
			}
			
			// A parsed position that matches a stored user waypoint returns that waypoint instead
			// of a coordinate fix.
			if (lat > -1000 && lon > -1000) {
				String s = null;
				if (isWaypoint) {
					s = UserWayPoints.find(lat, lon);
				}
				if (s != null) {
					return waypointFix(s);
				} else {
					return coordinatesFix(lat, lon);
				}
			}
		} catch (Exception e) {}
		
		return null;
	}
	
	public Spannable appendPlan(String text) {
		return appendPlan(text, fixes.size(), false, null);
	}
	
	public Spannable appendPlan(String text, int index) {
		return appendPlan(text, index, false, null);
	}
	

	/**
	 * Parses text into fixes inserted from index on and returns the normalized text with the first
	 * unresolved token marked; "kaaa  v4 ; kbbb" becomes the tokens KAAA, V4, KBBB. silent parses
	 * as a dry run and restores the list afterwards.
	 */
	private Spannable appendPlan(String text, int index, boolean silent, Character c) {
		int oldsize, newsize;
		String[] parts = new String[0];
		if (text != null) {
			parts = text.replaceAll("\\s+", " ").replaceAll(" *, *", ",").replaceAll(String.format("[%s]+", wptSeparators), " ").trim().toUpperCase().split(" ");
		}
		boolean error = false;
		Fix fix;
		
		SpannableStringBuilder result = new SpannableStringBuilder();
		
		synchronized (fixes) {
			// Snapshot for the rollback at the end.
			Fixes fixesBackup = new Fixes(fixes);
			for (int i = 0; i < parts.length; ++i) {
				if ((parts[i] == null) || parts[i].isEmpty() || parts[i].equals(RTE_DIRECT)) {
					continue;
				}
				oldsize = fixes.size();	//see if we actually added a waypoint/airway (for error checking)
				// In silent mode lookups stop after the first error, but the remaining tokens are
				// still echoed into the result.
				if (!silent || error == false) {
					fix = getFix(parts[i]);
					
					if (fix != null) {
						addFix(index, fix);
					} else {
						// A SAR definition adds its header and pattern fixes at consecutive
						// indexes.
						Fix[] f = parseSar(index, parts[i]);
						if (f != null) {
							for (int j = 0; j < f.length; ++j) {
								addFix(index + j, f[j]);
							}
						} else {
							if (isAirway(parts[i])) {
								if ((i + 1) < parts.length) {
									// A bare airway such as "V4" takes the next token as its end
									// fix, "V4.KBBB", and that token is consumed.
									parts[i] = parts[i] + "." + parts[i + 1];
									parts[i + 1] = null;
								}
							}
							// Anything else is tried as an airway from the fix before index; when
							// that adds nothing the token is an error.
							appendAirway(parts[i], index - 1);
						}
					}
					// index moves past whatever was added, so the next token follows it.
					index += fixes.size() - oldsize;
				}
				if (result.length() > 0) {
					result.append(" ");
				}
				result.append(parts[i]);

				newsize = fixes.size();
				// An unchanged list size marks the token as the first error.
				if (!error && newsize == oldsize) {
					//regardless of path taken we should have an error of some sort at this point.
					result.setSpan(error ? new ForegroundColorSpan(Color.RED) : fixFirstError, result.length() - parts[i].length(), result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					error = true;
				}
			}
			// On error, or in a dry run, the list is restored from the snapshot; otherwise the new
			// plan is announced and drawn.
			if (error || silent) {
				fixes.clear();
				fixes.addAll(fixesBackup);
				checkRequiredTerritories(null);
			} else {
				onFixCountChanged();
				app.postNewWeatherHighlights();
				asyncDrawPlan(false);
			}
		}
		// The separator passed by the text watcher is put back at the end.
		result.append((c != null) ? c.toString() : "");
		return result;
	}

	public void setPlan(String text) {
		setPlan(text, false, null);
	}
	
	/**
	 * The quiet argument is handed to the setter thread as its zoom flag.
	 */
	public void setPlan(String text, boolean quiet, Runnable onFinish) {
		if (planSetterThread != null) {
			planSetterThread.exit = true;
		}
		
		// Kept so the next setPlan can flag this thread to exit.
		PlanSetterThread planSetter = new PlanSetterThread("Set Flight Plan Thread", text, quiet, onFinish); 
		planSetterThread = BaseActivity.backgroundTaskImmediate(planSetter);
		
	}

	public void directTo(String name) {
		FlightPlan.Fix fix = getFix(name);
		if (fix != null) {
			synchronized (fixes) {
				int i = 0;
				// Matches by exact name; a fix not yet in the plan is appended and then becomes
				// the go-direct target.
				while (i < fixes.size() && !fixes.get(i).name.equals(fix.name)) {
					i++;
				}
				if (fixes.size() == i) {
					addFix(fix);
				}
				if (fixes.size() > i) {
					setDirect(i);
				}
			}
		}
	}

	public void store() {
		obtainFlightPlanName();
	}

	/**
	 * Marks the plan deleted rather than removing its row, so the following merge sends the
	 * deletion to the server.
	 */
	public void delflightplan(SavedFlightPlan pick) {
		if (pick != null) {
			if (pick.contents != null) {
				try {
					dbUser.execSQL("UPDATE flightplans SET deleted=1, updatetime = datetime('now') WHERE contents=?", new String[] { pick.contents});
					mergeFlightPlansAsync();
					app.toast("Deleted Plan " + pick.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Makes sure the flightplan table has a row, inserting fptype 1 when it is empty.
	 */
	private static void checkFlightPlanTable() {
		Cursor c = null;
		try {
			c = dbUser.query("flightplan", new String[] { "fptype" }, null, null, null, null, null);
			if (!c.moveToFirst()) {
				dbUser.execSQL("INSERT INTO flightplan (fptype) VALUES (1)");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(c);
		}
	}

	public static boolean areDatabasesOpen() {
		return (dbMain != null && dbMain.isOpen() && dbUser != null && dbUser.isOpen());
	}

	/**
	 * Waits for the storage paths, reuses connections already open, and checks the flightplan
	 * table once the user database is open.
	 */
	public static boolean openDatabases(PathManager paths) {
		boolean result = (paths != null);
		if (result) {
			result = paths.waitUntilPathsInitialized();
		}
		if (result) {
			dbMain = (dbMain != null && dbMain.isOpen()) ? dbMain : Database.openMainDatabase(paths.dbloc.toString());
			dbUser = (dbUser != null && dbUser.isOpen()) ? dbUser : Database.openUserDatabase(paths.cdbloc.toString());
			if (dbUser != null && dbUser.isOpen()) {
				checkFlightPlanTable();
			}
			result = areDatabasesOpen();
		}
		return result;
	}
	
	public static void closeDatabases () {
		dbUser = Database.safeCloseDatabase(dbUser);
		dbMain = Database.safeCloseDatabase(dbMain);
	}

	/**
	 * A non-null paths registers or updates the cookie watcher; null unregisters it and closes the
	 * databases. Saved plans are then merged whenever the databases are open.
	 */
	public static boolean init(PathManager paths) {
		boolean success = (paths != null);
		if (success) {
			if (cookieWatcher == null) {
				cookieWatcher = new CookieWatcher(paths);
				AuthFetcher.addCookieWatcher(cookieWatcher);
			} else {
				cookieWatcher.paths = paths;
			}
		} else {
			if (cookieWatcher != null) {
				AuthFetcher.removeCookieWatcher(cookieWatcher);
				cookieWatcher = null;
				closeDatabases();
			}
		}
		success = areDatabasesOpen() || (success && openDatabases(paths));
		
		if (success) {
			FlightPlan.mergeFlightPlansAsync();
		}
		return success;
	}

	/*
	 * Loads the local plans, then merges them with the server on a separate thread
	 */
	public static void mergeFlightPlansAsync() {
		FlightPlan.loadFlightPlansLocal();
		// The local list is read at once; the server merge starts after 5 s when local plans
		// exist, otherwise after 1 s.
		int mergedelay = (nondeletedplans.size() > 0) ? 5000 : 1000;
		BaseActivity.backgroundTaskShort(new Thread("Merge Flight Plans") {
			@Override
			public void run() {
				mergeFlightPlans();
			}
		}, mergedelay);
	}

	/**
	 * Uploads every saved plan and replaces the list with the server's reply, then stores and
	 * reloads it. Nothing happens without a login cookie.
	 */
	private static void mergeFlightPlans() {
		String urlname = BaseActivity.getEldaTiaFullUrl("/ss/rs/ufps.php");
		if (AuthFetcher.hasCookie() ) {
			// Upload lines are name, contents, updatetime and deleted flag, tab-separated and
			// ended by CRLF.
			StringBuilder ufpstext = new StringBuilder("");
			LinkedList<String> text = new LinkedList<String>();
			
			synchronized (allplans) {
				for (int i = 0; i < allplans.size(); ++i) {
					SavedFlightPlan p = allplans.get(i);
					ufpstext.append(p.getName() + "\t");
					ufpstext.append(p.contents + "\t");
					ufpstext.append(p.updatetime + "\t");
					ufpstext.append((p.deleted ? "1" : "0") + "\r\n");
				}
			}
			
			try {
				// Multipart boundary from the current time in hex.
				String boundary = Long.toHexString( System.currentTimeMillis() ); // Boundary derived from the current time.
				HttpURLConnection conn = (HttpURLConnection) new URL(urlname).openConnection();
				conn.setDoInput(true); // Allow Inputs
				conn.setDoOutput(true); // Allow Outputs
				conn.setUseCaches(false); // Don't use a Cached Copy
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				conn.setRequestProperty("Cookie", AuthFetcher.getAuthCookie());

				// Tags this thread's network traffic with its id for traffic statistics.
				TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

				OutputStream request = conn.getOutputStream();
				request.write(("--" + boundary + "\r\n").getBytes());
				request.write ("Content-Disposition: form-data; name=\"ufps\"; filename=\"ufps.txt\"\r\n\r\n".getBytes());
				request.write (ufpstext.toString().getBytes()); // Write the flight plan list
				request.write(("\r\n--" + boundary + "--\r\n").getBytes());
				request.close();
				BufferedReader response = new BufferedReader(new InputStreamReader( conn.getInputStream() ) );
				
				String line;
				while ((line = response.readLine()) != null) {
					text.add(line);
				}
				response.close();
				
				// An empty reply keeps the local plans.
				if (text.size() > 0) {
					synchronized (allplans) {
						String[] parts;
						allplans.clear();
						for (int i = 0; i < text.size(); ++i) {
							parts = text.get(i).split("\\t");
							// Reply lines are updatetime, deleted, name and contents, in that
							// order; lines with fewer than four fields are skipped.
							if (parts.length > 3) {
								SavedFlightPlan sav = new SavedFlightPlan();
								int deleted;
								sav.updatetime = parts[0];
								deleted = Integer.parseInt(parts[1]);
								sav.deleted = (deleted > 0);
								sav.setName(parts[2]);
								sav.contents = parts[3];
								allplans.add(sav);
							}
						}
					}
					FlightPlan.saveFlightPlansLocal();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reloads from the database so nondeletedplans matches, even when the request failed.
			FlightPlan.loadFlightPlansLocal();
		}
	}
	
	/**
	 * Loads the saved flight plans from the user database
	 */
	private static void loadFlightPlansLocal() {
		Cursor c = null;
		try {
			c = dbUser.query("flightplans", new String[] { "name", "contents", "updatetime", "deleted" }, null, null, null, null, null);
			synchronized (allplans) {
				allplans.clear();
				nondeletedplans.clear();
				while (c.moveToNext()) {
					SavedFlightPlan plan = new SavedFlightPlan();
					plan.setName(c.getString(0));
					plan.contents = c.getString(1);
					plan.updatetime = c.getString(2);
					plan.deleted = (c.getInt(3) > 0);
					allplans.add(plan);
					if (!plan.deleted) {
						nondeletedplans.add(plan);
					}
				}
				Collections.sort(nondeletedplans);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(c);
		}
	}

	/**
	 * Replaces the flightplans table with a snapshot of allplans taken under its lock.
	 */
	public static void saveFlightPlansLocal()
	{
		try {
			List<SavedFlightPlan> plans;

			synchronized (allplans) {
				plans = new ArrayList<SavedFlightPlan>(allplans);
			}
			// Every row is deleted before the snapshot is written back.
			dbUser.delete("flightplans", null, null);
			for (SavedFlightPlan p : plans)
				if(p != null) {
					dbUser.execSQL(
							"REPLACE INTO flightplans (name, contents, updatetime, deleted) VALUES (?, ?, ?, ?)",
							new String[] {
								p.getName(), p.contents, p.updatetime,
								(p.deleted ? "1" : "0")
							});
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void select(final String title, final PlanSelectorListener todo) {
		// Offers only non-deleted plans; with none, a toast appears instead of a dialog.
		if (nondeletedplans.size() > 0) {
			final SavedFlightPlan[] plans = nondeletedplans
					.toArray(new SavedFlightPlan[nondeletedplans
							.size()]);
			DialogInterface.OnClickListener ocl =
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int idx) {
					todo.plans = plans;
					todo.index = idx;
					todo.run();
				}
			};

			new AlertDialog.Builder(app)
					.setAdapter(
							new ArrayAdapter<SavedFlightPlan>(app,
									android.R.layout.simple_spinner_dropdown_item,
									plans), ocl).setTitle(title)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
		} else
			app.toast("No saved flight plans");
	}
	
	public void load() {
		select("Select Flight Plan to Load", new PlanSelectorListener() {
			public void run() {
				try {
					app.toast("Loading flight plan " + plans[index].getName());
					// Loading goes through setPlan, so parsing happens on the setter thread.
					setPlan(plans[index].contents);
				} catch (Exception e) {
					// pass
				}
			}
		});
	}

	public void delete() {
		select("Select Flight Plan to Delete", new PlanSelectorListener() {
			public void run() {
				
				// Captured here so the confirmation acts on the plan picked in the list.
				final SavedFlightPlan flightplan = plans[index];
				DialogInterface.OnClickListener dialogClickListener =
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								delflightplan(flightplan);
							} catch (Exception e) {
								// pass
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// nothing here
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(app);
				builder.setMessage(
						"Do you want to delete flight plan " +
						flightplan.getName() + "?")
					.setTitle("Confirm Flight Plan Delete")
					.setPositiveButton("Delete", dialogClickListener)
					.setNegativeButton("Cancel", dialogClickListener)
					.create().show();
			}
		});
	}
	
	public void invert() {
		String curairway = "";
		String laststartfix = "";
		// Entries are pushed to the front of this list, so walking forward builds the reverse
		// order.
		FlightPlan.Fixes newfixes = new FlightPlan.Fixes();

		deleteDirects(); // directs are dropped before reversing
		synchronized (fixes) {
			for (int i = 0; i < FlightPlan.fixes.size(); i++) {
				FlightPlan.Fix curr = FlightPlan.fixes.get(i);

				FlightPlan.Fix next = null;
				if (i < FlightPlan.fixes.size() - 1)
					next = FlightPlan.fixes.get(i + 1);

				if (curr.type == Fix.AIRWAY) {
					// Only the airway name is kept; the label itself is rebuilt in reversed form
					// further on.
					curairway = curr.name.split("\\.")[0];
					continue;
				}

				if (curr.type == Fix.SAR)
					continue; // skip those

				// SAR headers are dropped and pattern fixes become coordinate fixes, so the
				// reversed plan holds plain points.
				if (curr.type == Fix.SARFIX) {
					// have to resolve to a fix/point
					curr = FlightPlan.coordinatesFix(curr.lat, curr.lon);
				}

				// Trace for A, AW.X, p1(AIRWAYFIX), p2(AIRWAYFIX), X(AIRWAYFIX), B. X is last in the run, so "AW.A" goes
				// ahead of it. A was followed by the label, so it becomes type AIRWAYFIX. The result is B,
				// X, AW.A, p2, p1, A.
				if (curr.type == Fix.AIRWAYFIX) {
					// last point of an airway run: in reverse order the airway starts here,
					// so push the airway label ending at the previous start fix
					if (next == null
							|| next.type != Fix.AIRWAYFIX) { 
						newfixes.add(0,
								new Fix(
										curairway + "." + laststartfix,
										0, 0, Fix.AIRWAY));
						curr.type = Fix.FIX;
					}
				}

				// a fix followed by an airway becomes the end fix of the reversed airway
				if (next != null
						&& next.type == Fix.AIRWAY) {
					curr.type = Fix.AIRWAYFIX;
					laststartfix = curr.name;
				}
				
				curr.segment = R.drawable.segmentnone;
				// Segment marks are cleared, since reversed legs no longer match them.
				newfixes.add(0, curr);
			}
			// in place, so the lock held on fixes stays the plan's lock
			fixes.clear();
			// onFixCountChanged and a full redraw follow outside the lock.
			fixes.addAll(newfixes);
		}
		onFixCountChanged();
		drawPlan(false);
	}
	
	public boolean appendAirway(String qry) {
		return appendAirway(qry, fixes.size() - 1);
	}

	private boolean appendAirway(String qry, int index) {
		return loadAirway(index, qry, -1, null);
	}
	
	public String getPlannedDeparture() {
		// Cached until the next full redraw; the first entry counts only if it is an airport.
		if (cachedPlannedDeparture == null)
			synchronized (fixes) {
				cachedPlannedDeparture =
					(fixes.size() > 0 &&
					fixes.get(0).type == Fix.AIRPORT)
						? fixes.get(0).name : "";
			}
		return cachedPlannedDeparture;
	}
	
	public String getPlannedArrival() {
		if (cachedPlannedArrival == null)
			synchronized (fixes) {
				// Needs at least two entries, so a lone airport is a departure but not an arrival.
				cachedPlannedArrival = ((fixes.size() > 1 &&
					fixes.get(fixes.size() - 1).type == Fix.AIRPORT) ?
						fixes.get(fixes.size() - 1).name : "");
			}
		return cachedPlannedArrival;
	}
	
	public String getPlannedRoute() { return getPlannedRoute(false); }

	/**
	 * Example: [KAAA, ABC, V4.E, p1, E, KBBB] gives "ABC;V4.E", and with fixesOnly
	 * "KAAA;ABC;V4.E;KBBB"; the label stands for its airway fixes, which are skipped.
	 */
	public String getPlannedRoute(boolean fixesOnly) {
		StringBuilder res = new StringBuilder();
		synchronized (fixes) {
			for (int i = 0; i < fixes.size(); i++) {
				Fix f = fixes.get(i);
				if (f.type == Fix.AIRWAYFIX ||
					f.type == Fix.SARFIX ||
					f.type == Fix.DIRECT)
						continue;
				// A type AIRPORT entry at either end is skipped here, but kept when fixesOnly is set.
				// With nothing left, "DCT" is returned, though never when fixesOnly is set.
				if (!fixesOnly &&
					f.type == Fix.AIRPORT &&
					(i == 0 || i == fixes.size() - 1)) continue;
				res.append(res.length() > 0 ? ";" : "");
				res.append(f.sardef != null ? f.sardef :
					((f.type == Fix.USERWAYPOINT ||
					  f.type == Fix.COORDS) ?
						Coordinates.coords2str(f.lat, f.lon, 0x0002) : f.name));
			}
		}
		if (!fixesOnly && res.length() == 0)
			res.append(RTE_DIRECT);	// default route
		return res.toString();
	}
	
	public String getTAS() {
		return getTAS(false);
	}
	
	public String getTAS(boolean localUnits) {
		// planningSpeed is divided by the NM unit factor and rounded for local units.
		return String.format("%d", localUnits ? Math.round(planningSpeed / BaseActivity.getUnitFactorFromNM()) : planningSpeed);
	}

	public String getALT() {
		return String.format("%03d", planningAltFL);
	}
	
	public String getETE() {
		// Hours to "HHMM": 1.75 h is 105 min, "0145".
		int tts = (int) Math.round(planningTime * 60);
		return String.format("%02d%02d", tts / 60, tts % 60);
	}

	public int getNonLabelCount() {
		int n = 0;
		synchronized (fixes) {
			for (int i = 0; i < fixes.size(); i++)
				if (!fixes.get(i).isLabel()) n++;
		}
		return n;
	}

	/**
	 * Finds the route for an airway token, or for a route id plus end fix, with the start at
	 * qryfrom or at the route's first fix; of the matching rows, the first by route and then by
	 * start id descending is kept. Results are cached by all four inputs.
	 */
	private RouteInfo getRouteInfo(
			String qryfrom, String qryvia, int qryviaId, String qryvia2) {
		
		// Needs a start and either an airway token or both a route id and an end name.
		if (qryfrom == null || (qryvia == null &&
			(qryviaId <= 0 || qryvia2 == null)))
				return null;

		String cacheindex = String.format(
				"%s|%s|%d|%s", qryfrom,
				(qryvia == null ? "" : qryvia),
				qryviaId, (qryvia2 == null ? "" : qryvia2));
		RouteInfo ret = routeInfoLookupCache.get(cacheindex);
		if (ret != null) return ret;
		
		Cursor c = null;
		// The do/while(false) lets a break skip straight to caching with no result.
		do {
			try {
				String cols[] = new String[] {
					"r.route", "r.name", "fs.fix as startpoint",
					"fe.fix as endpoint"
				};

				if (qryvia != null) {
					String airwayparts[] = qryvia.trim().split("\\.");
					// The token needs at least two dot-separated parts and a letter first, as in
					// "V4.ABC".
					if (airwayparts.length < 2 ||
						!Character.isLetter(airwayparts[0].charAt(0))) break; // failed

					// Three parts "A.B.C": route names containing "(A.B)" that end at C.
					if (airwayparts.length == 3) {
						c = dbMain.query(
							"routes r " +
							"inner join fixes fs on r.route = fs.route " +
							"inner join fixes fe on r.route = fe.route " +
							"inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
							cols,
							"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=?"
							+ " AND r.name LIKE ?",
							new String[] {
								qryfrom, airwayparts[2],
								"%(" + airwayparts[0] + "." + airwayparts[1] + ")%"
							},
							null, null, "r.route, fs._id desc", "1");
					} else {
						// Two parts "V4.ABC": route names ending in "V4" with end fix ABC.
						c = dbMain.query(
							"routes r " +
							"inner join fixes fs on r.route = fs.route " +
							"inner join fixes fe on r.route = fe.route " +
							"inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
							cols,
							"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=?"
							+ " AND r.name LIKE ?",
							new String[] {
								qryfrom, airwayparts[1],
								"%" + airwayparts[0]
							},
							null, null,	"r.route, fs._id desc",	"1");
						
						boolean found = (c != null && c.getCount() != 0);
						if (!found) {
							
							// Nothing matched: retry up to the last fix of the airway
							
							Database.safeCloseCursor(c);
							c = dbMain.query(
								"routes r " +
								"inner join fixes fs on r.route = fs.route " +
								"inner join fixes fe on r.route = fe.route " +
								"inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
								cols,
								"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe._id = ends.last_id"
								+ " AND r.name LIKE ?",
								new String[] {
									qryfrom,
									"%(" + airwayparts[0] + "." + airwayparts[1] + ")%"
								},
								null, null, "r.route, fs._id desc", "1");
						}
					}
				} else {
					// Route id and end name come from a waypoint menu, with no airway token.
					c = dbMain.query(
							"routes r " +
							"inner join fixes fs on r.route = fs.route " +
							"inner join fixes fe on r.route = fe.route " +
							"inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
						cols,
						"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=?"
						+ " AND r.route = ?",
						new String[] {
							qryfrom, qryvia2, Integer.toString(qryviaId) }, null, null,	"r.route, fs._id desc",	"1");
				}

				// No row returns null without caching.
				if (c == null || !c.moveToFirst()) break;
				ret = new RouteInfo(
					c.getInt(c.getColumnIndex("route")),
					c.getString(c.getColumnIndex("name")),
					c.getString(c.getColumnIndex("startpoint")),
					c.getString(c.getColumnIndex("endpoint")));
			} catch (Exception e) {
				e.printStackTrace();
				warnUpdateDatabase();
			} finally {
				Database.safeCloseCursor(c);
			}
		} while (false);
		if (ret != null)
			routeInfoLookupCache.put(cacheindex, ret);
		return ret;
	}
	
	private Fix[] getRouteFixes(int route) {

		// The plan gets copies of the cached Fix objects, so its type changes stay out of the cache.
		Fix ret[] = routeWaypointsLookupCache.get(route);
		if (ret == null) {
			Cursor c = null;
			try {
				c = dbMain.query("fixes",
						new String[] {
							"_id", "fix", "lat", "lon"
						},
						"route=" + route, null, null, null, "_id");
				// An empty route returns null and is not cached.
				int rc = c.getCount();
				if (rc <= 0)
					return null;
				int i;
				ret = new Fix[rc];
				for (i = 0; i < rc; i++) {
					c.moveToPosition(i);
					// Each entry starts as AIRWAYFIX; loadAirway builds new Fix objects from these
					// rather than inserting them.
					ret[i] = new Fix(
						c.getString(1),
						c.getDouble(2),
						c.getDouble(3),
						Fix.AIRWAYFIX);
				}
				routeWaypointsLookupCache.put(route, ret);
			} catch (Exception e) {
				warnUpdateDatabase();
			} finally {
				Database.safeCloseCursor(c);
			}
		}
		
		return ret;
	}

	/**
	 * Loads a route into the plan after the fix at index: its start fix when that differs from the
	 * plan's fix, the airway label, then the route's fixes up to its end. Returns false, adding
	 * nothing, when the route or its endpoints can't be found.
	 */
	private boolean loadAirway(int index, String airwayfrom, int airwayviaId,
			String airwayvia) {
		synchronized (fixes) {
			if (index < 0 || index >= fixes.size()) return false;
			
			// index moves past the start so everything is inserted after it.
			String utfirst = fixes.get(index++).name;

			Fix rf[] = null;
			RouteInfo routeInfo = getRouteInfo(utfirst, airwayfrom, airwayviaId, airwayvia);
			if (routeInfo != null)
				rf = getRouteFixes(routeInfo.id);
			if (rf == null) return false;
			// Search for ending/starting points in the airway
			int nfxe = -1, nfxs = -1;
			// Locates start and end within the route; with a repeated name the last occurrence
			// wins.
			for (int i = 0; i < rf.length; i++) {
				if (rf[i].name.equals(routeInfo.fixStart)) nfxs = i;
				if (rf[i].name.equals(routeInfo.fixEnd)) nfxe = i;
			}
			boolean bad = nfxe <= -1 || nfxs <= -1 || nfxe == nfxs;
	
			// Start equal to end, or either one missing, adds nothing. The route can run
			// backwards: with the start at 5 and the end at 2, fixes 4, 3 and 2 are added in that
			// order.
			if (!bad) {
				// Insert the airway's start fix when it differs from the plan's fix
				if (!utfirst.equals(rf[nfxs].name)) {
					fixes.add(index++, new Fix(rf[nfxs].name, rf[nfxs].lat, rf[nfxs].lon, Fix.FIX));
				}
				// The label is the short name plus the end fix, "V4" and "E" giving "V4.E"; a
				// short name that already contains ".E" is used as it is.
				String rn = shortenAirwayName(routeInfo.nameFull);
				String presentrn = rn + "." + routeInfo.fixEnd;
				if (rn.contains("." + routeInfo.fixEnd)) presentrn = rn;
				// The label goes through addFix, which repairs any airway displaced at that index,
				// while the other entries are added to the list directly.
				addFix(index++, new Fix(presentrn, 0, 0, Fix.AIRWAY));
				// Fixes after the start fix up to and including the end fix
				for (int i = nfxs + (nfxe >= nfxs ? 1 : -1); (nfxe >= nfxs ? (i <= nfxe) : (i >= nfxe)); i += (nfxe >= nfxs ? 1 : -1))
					if (!isAirway(rf[i].name) && !isArtcc(rf[i].name))
						fixes.add(index++, new Fix(rf[i].name, rf[i].lat, rf[i].lon, Fix.AIRWAYFIX));
				onFixCountChanged();
			}
			return !bad;
		}
	}

	/**
	 * Inserts a DIRECT entry at the aircraft's position before the target row, activates a solo
	 * leg from it, and removes any other DIRECT entries.
	 */
	private void setDirect(int index) {
		GeoPoint pd = iv.getMarkerCurrent();
		
		if (pd == null) return;
		
		int t = iv.getCRS();
		// In the air with a known course, the DIRECT point is moved along a standard turn until
		// the course points at the target, so the new leg starts where that turn would end.
		if (t > 0 && iv.isInTheAir())  {
			// Start the DCT fix where a standard turn from the current
			// course ends up pointing at the target fix
			Fix tgt = fixes.get(index);
			GeoPoint tgta = new GeoPoint(tgt.lat, tgt.lon);
			// Signed turn from the course to the target bearing, positive to the right.
			int otd = FlightPlan.turnDegree(t, pd.bearingToTrue(tgta));
			Wallpaper.TurnCenterPoint tcp =
				Wallpaper.getStandardTurnCenter(pd,
					(float) iv.getSpeed(), t, otd >= 0);
			
			while (Math.abs(otd) > 3) { // 3-degree error is OK, don't overdo it
				
				// Move along the turn by the remaining turn angle
				
				pd = new GeoPoint(tcp.geo.radial(tcp.radial + otd, tcp.radius));
				tcp.radial += otd;
				t += otd;
				otd = FlightPlan.turnDegree(t, pd.bearingToTrue(tgta));
			}
		}
		
		// On the ground, or with no course, the DIRECT sits at the current marker.
		Fix direct = new Fix("DIRECT", pd.lat, pd.lon, Fix.DIRECT);
		addFix(index, direct);
		activateSegment(index + 1);
		// Keeps the new DIRECT and drops any older ones.
		deleteDirects(direct);
		onFixCountChanged();
		drawPlan(false);
	}
	
	private void deleteDirects() {
		deleteDirects(null);
	}

	private void deleteDirects(Fix dontdelete) {
		synchronized (fixes) {
			// while, because the next entry moves into i after each drop.
			for (int i = 0; i < fixes.size(); i++)
				while (i < fixes.size() &&
					   fixes.get(i).type == Fix.DIRECT &&
					   (dontdelete == null || fixes.get(i) != dontdelete))
						   	dropFix(i);
		}
	}

	/**
	 * Reads the SAR dialog and builds a definition string; disabled fields stay 0. dryRun only
	 * validates, for enabling the Add button.
	 */
	private boolean addSar(int index, boolean dryRun) {
		if (sardialog == null) return false;
		try {
			// The first letter of the selected pattern is the type letter parseSar switches on.
			String pattern = ((Spinner) sardialog.findViewById(R.id.sarpattern)).getSelectedItem().toString().substring(0, 1);
			int tt = Integer.parseInt(((EditText) sardialog.findViewById(R.id.sardtk)).getText().toString());
			if (tt < 1 || tt > 360) return false;
			char rlturns = ((Spinner) sardialog.findViewById(R.id.sarturn)).getSelectedItem().toString().charAt(0);
			double firstleglen = 0;
			if (sardialog.findViewById(R.id.sarlen).isEnabled()) {
				firstleglen = Double.parseDouble(((EditText) sardialog.findViewById(R.id.sarlen)).getText().toString());
				if (firstleglen <= 0) return false;
			}
			double spacing = 0;
			if (sardialog.findViewById(R.id.sarspacing).isEnabled()) {
				spacing = Double.parseDouble(((EditText) sardialog.findViewById(R.id.sarspacing)).getText().toString());
				if (spacing <= 0) return false;
			}
			int len = 0;
			if (sardialog.findViewById(R.id.sarlegs).isEnabled()) {
				len = Integer.parseInt(((EditText) sardialog.findViewById(R.id.sarlegs)).getText().toString());
				if (len <= 0) return false;
			}

			// SAR(pattern,tt,rdir,len,spacing,legs)
			String sardef = "SAR(" + pattern + "," + tt + "," + rlturns + "," + firstleglen + "," + spacing + "," + len + ")";
			// Inserted after row, so parseSar starts the pattern from the fix at that row.
			if (!dryRun) 
				appendPlan(sardef, index + 1);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

		
	private SpannableString condensedSpan(CharSequence text) {
		final SpannableString spanbold = new SpannableString(text);
		spanbold.setSpan(new TypefaceSpan("sans-serif-condensed"), 0,
				text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return spanbold;
	}

	private void showSar(final int row) {
		// The row travels in the view's tag to the listeners, which revalidate on every field
		// change.
		sardialog = app.inflateThemedView(R.layout.sardialog);
		sardialog.setTag(Integer.valueOf(row));
		((EditText) sardialog.findViewById(R.id.sarstart)).setText(fixes
				.get(row).name);
		((Spinner) sardialog.findViewById(R.id.sarpattern))
				.setOnItemSelectedListener(saritemlistener);
		((EditText) sardialog.findViewById(R.id.sardtk))
				.addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarlen))
				.addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarspacing))
				.addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarlegs))
				.addTextChangedListener(sarwatcher);
		sarad = new AlertDialog.Builder(BaseActivity.getThemedContext(app))
				.setView(sardialog)
				.setTitle("Search and Rescue")
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sardialog = null;
								dialog.dismiss();
							}

						})
				.setPositiveButton("Add SAR", null).create();

		sarad.show();
		// BUTTON1 is the same button as BUTTON_POSITIVE; it starts disabled until a dry run
		// passes.
		sarad.getButton(AlertDialog.BUTTON1).setEnabled(false);
		// Set after show(), as a builder's button always dismisses. The dialog closes only when
		// addSar succeeds, so it stays open for corrections.
		sarad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addSar(row, false)) {
					sardialog = null;
					sarad.dismiss();
				}
			}
		});
	}

	/**
	 * True for a capital letter followed only by digits, at least two characters long, that is not
	 * a user waypoint: "V4" and "J60" qualify, "KSEA" and "A1B" do not.
	 */
	public static boolean isAirway(String fix) {
		if ((UserWayPoints.exists(fix)) || (fix.contains("," )) || (fix.length() < 2)) {
			return false;
		} else {
			for (int x = 0; x < fix.length(); x++) {
				char c = fix.charAt(x);
				if ((c < ((x == 0) ? 'A' : '0')) || (c > ((x == 0) ? 'Z' : '9')))
					return false;
			}
			return true;
		}
	}

	public int countIcao(String icao) {
        synchronized (fixes) {
            int rv = 0;
            for (Fix fix : fixes)
                rv += fix.name.equalsIgnoreCase(icao) ? 1 : 0;
            return rv;
        }
	}

	/**
	 * Adds one item per route fix except airway-shaped names and centers. The current fix is
	 * listed but disabled; when destOnly, fixes before it are left out and only the route's last
	 * fix is enabled.
	 */
	private boolean buildAirwayMenu(Fix fix, Menu menu, int route,
			boolean destOnly) {
		Fix fixes[] = getRouteFixes(route);
		boolean terminator = false;
		if (fixes != null) {
			// Stays −1 when the fix is not on the route, so every fix counts as after it.
			int thisfix = -1;
			for (int x = 0; x < fixes.length && thisfix < 0; x++)
				if (fixes[x].name.equals(fix.name))
					thisfix = x;
			AirwayLoader loader = new AirwayLoader(fix, route);
			for (int x = 0; x < fixes.length; x++) {
				if (isAirway(fixes[x].name) || isArtcc(fixes[x].name))
					continue;
				boolean isFix = x == thisfix;
				boolean isAfter = x > thisfix;
				boolean isTerm = x == fixes.length - 1;
				if ((!isFix) && (!isAfter) && destOnly)
					continue;
				MenuItem mi = menu.add(0, fix.row << 16 | route, 0,
						fixes[x].name);
				mi.setOnMenuItemClickListener(loader);
				mi.setEnabled(!isFix && (!destOnly || isTerm));
				terminator = isFix && isTerm;
			}
		}
		return terminator;
	}

	/**
	 * True when the route's highest-id fix is this fix, and also when the route has no fixes or
	 * the query fails.
	 */
	private boolean isLastFix(String fix, int route) {
		Cursor c = null;
		try {
			c = dbMain.query("fixes", new String[] { "fix" }, "route = '"
					+ route + "'", null, null, null, "_id DESC", "1");
			if (!c.moveToFirst())
				return true;
			return c.getString(0).equals(fix);
		} catch (Exception e) {
			warnUpdateDatabase();
		} finally {
			Database.safeCloseCursor(c);
		}
		return true;
	}

	/**
	 * 100 and above print whole, below that with one decimal: 123.4 → "123", 12.34 → "12.3", 5 →
	 * "5.0".
	 */
	private String d2s(double dist) {
		if (dist >= 100)
			return Long.toString(Math.round(dist));
		return Double.toString(Math.round(dist * 10) / 10D);
	}

	/**
	 * Bearing from the point on the leg's great circle nearest gloc toward the leg's end, true or
	 * magnetic.
	 */
	public static int dtk(Location gloc, Location from, Location to,
			boolean gt) {
		GeoPoint gp = getBigCirclePoint(gloc, from, to);
		GeoPoint start = new GeoPoint(to);
		return gt ? gp.bearingToTrue(start) : gp.bearingToMag(start);
	}

	public static float xtk(Location gloc, Location from, Location to) {
		return Math.round(xtkraw(gloc, from, to) * 10) / 10F;
	}

	/**
	 * Measured from that nearest point rather than from the leg's start.
	 */
	private static double xtkraw(Location gloc, Location from, Location to) {
		GeoPoint gp = getBigCirclePoint(gloc, from, to);
		return xtk2raw(gloc, gp.asLocation(), to);
	}

	/**
	 * Like dtk, but turned by 180° when the nearest point lies beyond the end, farther from the
	 * start than the leg is long.
	 */
	public static int dtk2(Location gloc, Location from, Location to,
			boolean gt) {
		int h;
		GeoPoint gp = getBigCirclePoint(gloc, from, to);
		GeoPoint start = new GeoPoint(to);
		h = gt ? gp.bearingToTrue(start) : gp.bearingToMag(start);
		
		if (	(from.distanceTo(to) <= from.distanceTo(gp.asLocation())) && 
				(to.distanceTo(gp.asLocation()) <= from.distanceTo(gp.asLocation()))) {
			h = h + 180;
			h = GeoPoint.normalizeDirectionInt(h);
		}
		return h;
	}

	public static float xtk2(Location gloc, Location from, Location to) {
		return Math.round(xtk2raw(gloc, from, to) * 10) / 10F;
	}

	/**
	 * The sign is flipped when measured from the far end, keeping it relative to the from-to
	 * direction.
	 */
	static double xtk2raw(Location gloc, Location from, Location to) {
		XtkInfo xi = xtkRadian(gloc, from, to);
		return distR2NM(xi.rev ? -xi.xtk : xi.xtk);
	}

	/**
	 * Spherical cross-track asin(sin d13 · sin(θ13 − θ12)) with distances in radians, measured
	 * from whichever end is nearer; 10 NM from the origin at 30° off the leg gives about 5 NM.
	 */
	private static XtkInfo xtkRadian(Location gloc, Location from, Location to) {
		// meters to nautical miles
		double d13 = distNM2R(from.distanceTo(gloc) * 0.000539956803);
		double td = distNM2R(to.distanceTo(gloc) * 0.000539956803);
		// When the end point is nearer, the ends are swapped and rev records it.
		boolean rev = td < d13;
		if (rev) {
			d13 = td;
			Location swap = to;
			to = from;
			from = swap;
		}
		double brg13 = Math.toRadians(from.bearingTo(gloc));
		double brg12 = Math.toRadians(from.bearingTo(to));
		double xtk = Math.asin(Math.sin(d13) * Math.sin(brg13 - brg12));
		return new XtkInfo(xtk, rev);
	}

	/**
	 * keepSegment clamps the result to the nearer endpoint when it falls outside the leg.
	 */
	public static GeoPoint getBigCirclePoint(Location gloc, Location from, Location to, boolean keepSegment) {
		GeoPoint gp = getBigCirclePoint(gloc, from, to);
		float legdist = from.distanceTo(to);
		float g2fdist = gp.asLocation().distanceTo(from);
		float g2tdist = gp.asLocation().distanceTo(to);
		if (keepSegment && (legdist < g2fdist ||
							legdist < g2tdist))
			gp = new GeoPoint(g2fdist < g2tdist ? from : to);
		return gp;
	}
	
	/**
	 * Finds the point on the leg's great circle nearest gloc: it probes points at distance |xtk|
	 * from gloc on bearings chosen by golden-section search over 1 to 360, stopping once one lies
	 * within xtkTolerance of the circle. Twenty steps shrink the 359° range by 0.618²⁰ ≈ 6.6 ×
	 * 10⁻⁵, about 0.02°.
	 */
	public static GeoPoint getBigCirclePoint(Location gloc, Location from,
			Location to) {
		double lookup = Math.abs(xtk2raw(gloc, from, to));
		GeoPoint gp = null;
		int cycle = 0;
		GeoPoint g1 = new GeoPoint(gloc);
		GeoPoint g2 = new GeoPoint(gloc);
		// golden section search over the bearing range
		double gi[] = { 1, 360 };
		for (cycle = 1; cycle <= 20; cycle++) {
			double left = gi[1] - (gi[1] - gi[0]) / goldenRatio;
			double right = gi[0] + (gi[1] - gi[0]) / goldenRatio;
			g1.lat = g2.lat = gloc.getLatitude();
			g1.lon = g2.lon = gloc.getLongitude();
			g1.translate(left, lookup);
			double y1 = Math.abs(xtk2raw(g1.asLocation(), from, to));
			g2.translate(right, lookup);
			double y2 = Math.abs(xtk2raw(g2.asLocation(), from, to));
			if (Math.min(y1, y2) < xtkTolerance) {
				gp = y1 < xtkTolerance ? g1 : g2;
				break;
			}
			// The side whose probe lies farther from the circle is dropped.
			if (y1 < y2)
				gi[1] = right;
			if (!(y1 < y2))
				gi[0] = left;
		}
		// With no probe within tolerance, the middle of the final interval is used.
		if (gp == null) {
			gp = new GeoPoint(gloc);
			gp.translate((gi[0] + gi[1]) / 2, lookup);
		}
		return gp;
	}

	/**
	 * Signed shortest turn, positive when turning right: 350 to 10 gives +20; 10 to 350 gives −20,
	 * because 10 + 20 = 30 is not 350.
	 */
	public static int turnDegree(int current, int desired) {
		int angle = GeoPoint.normalizeDirectionInt(Math.abs(current - desired));
		int actual = Math.min(360 - angle, angle);
		int test = GeoPoint.normalizeDirectionInt(current + actual);
		if (test != desired)
			actual = -actual;
		return actual;
	}

	/**
	 * Decides whether to move on to the next leg; it can say yes only within 5 NM of the waypoint
	 * and with a known heading.
	 */
	public static boolean shouldSequence(int hdg, Location gloc, Location from,
			Location to, Location next) {
		int dir = GeoPoint.normalizeDirectionInt(gloc.bearingTo(to));
		double distToWp = gloc.distanceTo(to) * 0.000539956803;
		boolean initialSequence = false;
		
		if (hdg > 0 && distToWp < 5) {
			// Distance < 5nm

			if (next != null) {
				int xtkVersionOfDTK = dtk(gloc, from, to, true);

				int bearingFromAircraft = GeoPoint.normalizeDirectionInt(gloc.bearingTo(next));
				int bearingFromTo = GeoPoint.normalizeDirectionInt(to.bearingTo(next));

				// turn from aircraft->next to to->next no larger than turn from bearing to TO onto the desired track
				boolean a = Math.abs(turnDegree(bearingFromAircraft, bearingFromTo)) <= 
							Math.abs(turnDegree(dir, xtkVersionOfDTK));
				
				// AND turn degree from current heading to the next leg < 50
				boolean b = Math.abs(turnDegree(hdg, bearingFromTo)) < 50;

				if (a && b) {
					initialSequence = true;
				}
			}

			// otherwise sequence once the waypoint is behind us
			if (!initialSequence) {
				// Without a next leg, or when the early test fails, sequencing waits until the
				// waypoint is 90° or more off the heading.
				if (Math.abs(turnDegree(hdg, dir)) >= 90)
					initialSequence = true;
			} 
		}
			
		return initialSequence;
	}

    public void deactivateAll() {
        synchronized (fixes) {
	        for (int x = 0; x < fixes.size(); x++)
	            fixes.get(x).segment = R.drawable.segmentnone;
        }
    }
	
	public boolean activateSegment() {
		if ((iv != null) && (iv.isInTheAir())) {
		   return activateSegment(iv.getGPSLocation());			
		} else {
		   return false;
		}
	}

	/**
	 * Chooses the leg whose clamped nearest point is closest to gloc and activates its end index;
	 * with fewer than two non-label fixes act stays −1 and nothing is activated.
	 */
	private boolean activateSegment(Location gloc) {
        int act = -1;
        synchronized (fixes) {
	        Fix prev = null;
	        float best = 0;
	        for (int x = 0; x < fixes.size(); x++) {
	            Fix fix = fixes.get(x);
	            if (fix.isLabel())
	                continue;
	            if (prev != null) {
	                GeoPoint gp = getBigCirclePoint(gloc, prev.getLocation(),
	                        fix.getLocation(), true);
	                float dist = gloc.distanceTo(gp.asLocation());
	                if (act < 0 || dist < best) {
	                    best = dist;
	                    act = x;
	                }
	            }
	            prev = fix;
	        }
        }
        return activateSegment(act);
	}

	/**
	 * Marks the leg ending at position: start on the previous non-label entry, cont on labels
	 * between, end on position, so [A, V4.E, p1] activating 2 marks A start, the label cont and p1
	 * end. After a DIRECT, or with no earlier fix, the leg is solo.
	 */
	public boolean activateSegment(int position) {
		synchronized (fixes) {
	        if (position <= 0 || position >= fixes.size()) return false;
	        if(fixes.get(position).isLabel()) return false;
	
	        deactivateAll();
	        if (position > 0 && fixes.get(position - 1).type == Fix.DIRECT)
	            fixes.get(position ).segment = R.drawable.segmentsolo;
	        else {
	            int start = position - 1;
	            while (start >= 0 && fixes.get(start).isLabel())
	                start--;
	            if (start < 0)
	                fixes.get(position ).segment = R.drawable.segmentsolo;
	            else {
	                fixes.get(start).segment = R.drawable.segmentstart;
	                for (int x = start + 1; x < position; x++)
	                    fixes.get(x).segment = R.drawable.segmentcont;
	                fixes.get(position).segment = R.drawable.segmentend;
	            }
	        }
	        return true;
		}
    }
	
	/**
	 * Colors, fonts and column widths of the header fields; widths are scaled by iv.S and wider on
	 * large screens.
	 */
	private void setupFlightPlanView() {
		if (containerView == null) return;
		EditText ed = (EditText) containerView.findViewById(R.id.planning_speed_value);
		ed.setTextColor(Color.CYAN);
		ed = (EditText) containerView.findViewById(R.id.planning_alt_value);
		ed.setTextColor(Color.CYAN);
		TextView tv = (Button) containerView.findViewById(R.id.planning_button);
		tv.setText("TAS " + planningSpeed + " " + BaseActivity.getSpeedUnits() + " @ FL " + String.format("%03d", planningAltFL));
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.planning_speed_label);
		tv.setTypeface(fpEntryFont);		
		tv = (TextView) containerView.findViewById(R.id.planning_alt_label);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.flighttimer_label);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.flighttimer);
		tv.setTypeface(fpEntryFont);		
		tv = (TextView) containerView.findViewById(R.id.wind_label);
		tv.setTypeface(fpEntryFont);
		
		boolean largeScreen = EldaTiaActivity.isLargeScreen();
		
		tv = (TextView) containerView.findViewById(R.id.hdg_label);
		tv.getLayoutParams().width = (largeScreen) ? iv.S(39) : iv.S(29);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.brg_label);
		tv.getLayoutParams().width = (largeScreen) ? iv.S(39) : iv.S(29);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.gs_label);
		tv.getLayoutParams().width = (largeScreen) ? iv.S(39) : iv.S(32);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.dis_label);
		tv.getLayoutParams().width = (largeScreen) ? iv.S(44) : iv.S(34);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.fltplantimemode);
		tv.getLayoutParams().width = (largeScreen) ? iv.S(91) : iv.S(76);
		tv.setTypeface(fpEntryFont);
		
		tv = (TextView) containerView.findViewById(R.id.trip_label);
		tv.setTypeface(fpEntryFont);
		tv = (TextView) containerView.findViewById(R.id.totaldistance);
		tv.getLayoutParams().width = (largeScreen) ? iv.S(40) : iv.S(32);
		tv.setTypeface(fpEntryFont);
		tv.setTextSize(fpEntryFontSize);
		tv = (TextView) containerView.findViewById(R.id.planningtime);
		tv.getLayoutParams().width = (largeScreen) ? iv.S(65) : iv.S(50);
		tv.setTypeface(fpEntryFont);
		tv.setTextSize(fpEntryFontSize);
	}
	
	/**
	 * The wind, heading and ground speed headings show only with room; the trip label is blanked
	 * below S(50) width.
	 */
	private void adjustLabelsVisibility(){
		boolean isRoom = isRoom();
		containerView.findViewById(R.id.wind_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		containerView.findViewById(R.id.hdg_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		containerView.findViewById(R.id.gs_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		
		TextView tl = (TextView) containerView.findViewById(R.id.trip_label);
		tl.setText(iv == null || tl.getWidth() < iv.S(50) ? "" : "Trip" );
	}

	/**
	 * Sets the fields of one row; placeholder text appears when the plan has an active segment,
	 * and any leg values drawn later replace it. Click and context menu handlers are wired only on
	 * full builds.
	 */
	private View adjustEntryRow(View row, boolean update, boolean active, PositionListener listener) {
		initEntryField((TextView) row.findViewById(R.id.fixname), update, false);
		initEntryField((TextView) row.findViewById(R.id.fixwind), update, true, active ? "___@__" : "");
		initEntryField((TextView) row.findViewById(R.id.fixheading), update, true, active ? "___" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(39.0) : iv.S(29.0)));
		initEntryField((TextView) row.findViewById(R.id.fixbearing), update, false, active ? "___" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(39.0) : iv.S(29.0)));
		initEntryField((TextView) row.findViewById(R.id.fixgroundspeed), update, true, active ? "___" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(39.0) : iv.S(29.0)));
		initEntryField((TextView) row.findViewById(R.id.fixdistance), update, false, active ? "____" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(44.0) : iv.S(34.0)));
		initEntryField((TextView) row.findViewById(R.id.fixete), update, false, active ? "__:__" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(65.0) : iv.S(50.0)));
		View highlight = row.findViewById(R.id.highlight);
		if (listener != null && !update) {
			highlight.setClickable(true);
			highlight.setOnClickListener(listener);
			app.setSelectableBackground(highlight);
			app.registerForContextMenu(highlight);
			highlight.setOnCreateContextMenuListener(menumaker);
		}
		return highlight;
	}

	private void initEntryField(TextView view, boolean update, boolean optional) {
		initEntryField(view, update, optional, null, null);
	}

	private void initEntryField(TextView view, boolean update, boolean optional, String text) {
		initEntryField(view, update, optional, text, null);
	}

	/**
	 * Font and width are applied on full builds only; text is set only when it differs.
	 */
	private void initEntryField(TextView view, boolean update, boolean optional, String text, Integer width) {
		if (view != null) {
			if (!update) {
				if (iv != null && width != null) {
					view.getLayoutParams().width = width;
				}
				view.setTypeface(fpEntryFont);
				view.setTextSize(fpEntryFontSize);
			}
			// optional columns are only shown when there is enough room
			if (optional) {
				view.setVisibility(isRoom() ? View.VISIBLE : View.GONE);
			}
			if (text == null) {
				text = "";
			}
			if (!text.equals(view.getText())) {
				view.setText(text);
			}
		}
	}

	/**
	 * Room means the full view at least S(400) wide; before layout the width is 0.
	 */
	private boolean isRoom() {
		return !summaryMode && iv != null && containerView.getWidth() >= iv.S(400.0);
	}

	public void asyncDrawPlan(boolean update) {
		asyncDrawPlan(update, 100L);
	}

	/**
	 * Cancels a queued pass of the same mode and reposts it, so bursts of requests collapse into
	 * one pass delay ms after the last.
	 */
	private void asyncDrawPlan(boolean update, long delay) {
		BaseActivity activity = app;
		if (activity != null) {
			activity.postDelayed(cancelPendingDraw(update), delay);
		}
	}

	private Runnable cancelPendingDraw(boolean update) {
		Runnable redraw = update ? redrawPlanUpdate : redrawPlanRecalc;
		app.removeCallbacks(redraw);
		return redraw;
	}

	/**
	 * A full pass (update false) inflates every row; an update pass reuses existing rows by
	 * position and only refreshes their values. Both recompute leg bearings, winds, times, totals,
	 * the status line and sequencing.
	 */
	private void drawPlan(boolean update) {
		if (coreView != null && containerView != null) {
			synchronized (fixes) {
				// This pass does the work a queued one of the same mode would have done.
				cancelPendingDraw(update);
				if (!update) {
					removeOpenInserter();
					coreView.removeAllViews();
					clearFlightPlanCache();
				}
				adjustLabelsVisibility();
				XTK = null;
				DTK = null;
				DIS_NEXT = null;
				BRG_NEXT = null;
				DIS_DEST = null;
				// Speeds under 10 count as none, leaving times unknown.
				double speed = planningSpeed < 10 ? 0 : planningSpeed;
				boolean inAir = iv != null && iv.isInTheAir();
				GeoPoint current = null;
				if (inAir) {
					current = iv.getMarkerCurrent();
					speed = iv.getSpeed();
					// distance to the last fix that is not an airway label
					for (int i = fixes.size() - 1; i >= 0; i--) {
						Fix fix = fixes.get(i);
						if (!fix.isLabel()) {
							DIS_DEST = current.distanceToMiles(new GeoPoint(fix.lat, fix.lon));
							break;
						}
					}
				}
				boolean hasActive = false;
				boolean showLegs = false;
				// showLegs ends true only when no fix is active; with an active segment, legs
				// before its end show no values.
				for (int i = 0; i < fixes.size() && !hasActive; i++) {
					hasActive = fixes.get(i).isActive();
					showLegs = !hasActive;
				}
				if (!inAir && hasActive) {
					// an active segment is only kept while in the air
					deactivateAll();
					// The recursive full pass finds nothing active and carries on normally.
					drawPlan(false);
					return;
				}
				// The status line shows only in the air with a non-empty plan.
				showstatus(inAir && fixes.size() > 0);
				GeoPoint prev = null;
				Location segEnd = null;
				Location nextFix = null;
				Location segStart = null;
				int childIndex = 0;
				int row = 0;
				double totalDist = 0.0;
				double totalTime = 0.0;
				boolean timeUnknown = false;
				int nextRow = 0;
				boolean allWinds = true;
				boolean hidden = false;
				int lastBearing = -1;
				while (row < fixes.size()) {
					Fix fix = fixes.get(row);
					fix.row = row;
					View child;
					if (update) {
						child = coreView.getChildAt(childIndex);
					} else {
						child = inflater.inflate(fix.isLabel() ? R.layout.flightplan_airway
								: R.layout.flightplan_singlerow, null);
					}
					// skip the open inserter row
					if (update && child != null && child.getTag(R.id.TAG_INSERTER) != null) {
						childIndex++;
						child = coreView.getChildAt(childIndex);
					}
					if (child == null) {
						break;
					}
					TextView nameView = (TextView) child.findViewById(R.id.fixname);
					// In update mode each row is reused by position. If a name no longer matches,
					// the rows are out of step with the plan, so a full rebuild is queued and this
					// pass stops. trim() undoes the indent added for types AIRWAYFIX and SARFIX.
					if (update && !fix.name.equals(nameView.getText().toString().trim())) {
						// rows no longer match the plan, rebuild them
						asyncDrawPlan(false);
						return;
					}
					View highlight = adjustEntryRow(child, update, hasActive, !fix.isLabel() ? new PositionListener(fix) : null);
					child.setTag(R.id.TAG_FIX, fix);
					nameView.setText((fix.type != Fix.AIRWAYFIX && fix.type != Fix.SARFIX ? "" : "   ") + fix.name);
					nameView.setTextColor(fix.highlight ? -8911 : Color.CYAN);
					if (!update) {
						ImageView insert = (ImageView) child.findViewById(R.id.insert);
						insert.setOnClickListener(normalInsert);
						// The tag is the plan row, read by normalInsert and normalDrop.
						insert.setTag(Integer.valueOf(row));
						insert.setVisibility(fix.type == Fix.SARFIX ? View.INVISIBLE : View.VISIBLE);
						app.setSelectableBackground(insert);
						ImageView drop = (ImageView) child.findViewById(R.id.drop);
						drop.setOnClickListener(normalDrop);
						drop.setTag(Integer.valueOf(row));
						drop.setVisibility(fix.type == Fix.SARFIX ? View.INVISIBLE : View.VISIBLE);
						app.setSelectableBackground(drop);
					}
					((ImageView) child.findViewById(R.id.segment)).setImageResource(fix.segment);
					boolean noSpeed = false;
					if (!fix.isLabel()) {
						GeoPoint point = new GeoPoint(fix.lat, fix.lon, planningAltFL * 100 * 0.3048);
						// first fix after the active segment that is not right at its end
						if (segEnd != null && nextFix == null) {
							if (fix.type == Fix.DIRECT) {
								segEnd = null;
								segStart = null;
							} else if (new GeoPoint(segEnd).distanceToSeconds(point, (float) speed) > 5.0F) {
								nextFix = point.asLocation();
								nextRow = row;
							}
						}
						if (row > 0 && prev != null) {
							boolean showLeg = showLegs || fix.isActiveEnd();
							int bearing = prev.bearingToMag(point);
							float dist = prev.distanceToMiles(point);
							if (inAir && fix.isActiveEnd()) {
								// On the active leg, bearing and distance are from the aircraft,
								// and XTK and DTK are measured against the leg's great circle.
								GeoPoint track = getBigCirclePoint(current.asLocation(),
										prev.asLocation(), point.asLocation());
								DTK = track.bearingToMagRaw(point);
								XTK = (float) BaseActivity.getMilesFromNM(xtk2raw(current.asLocation(),
										track.asLocation(), point.asLocation()));
								bearing = current.bearingToMag(point);
								BRG_NEXT = bearing;
								dist = current.distanceToMiles(point);
								DIS_NEXT = dist;
								segStart = prev.asLocation();
								segEnd = point.asLocation();
								updateStatusLine(Float.valueOf(dist), DTK, XTK);
								showLegs = true;
							}
							if (showLeg) {
								TextView bearingView = (TextView) child.findViewById(R.id.fixbearing);
								bearingView.setText(String.format("%03d", Integer.valueOf(bearing)));
								bearingView.setTextColor(inAir && fix.isActiveEnd() ? Color.WHITE : Color.CYAN);
								TextView windView = (TextView) child.findViewById(R.id.fixwind);
								// Leg wind from the map view; with none the row shows 000@00 and
								// the no-winds warning appears.
								Winds.Wind wind = iv != null ? iv.getWind(prev, point, true) : null;
								int windDir;
								int windSpeed;
								if (wind != null) {
									GeoPoint windPoint = new GeoPoint(wind.lat, wind.lon, wind.alt * 0.3048);
									// Variable winds keep their direction; others are turned
									// magnetic using the declination at the wind point.
									if (wind.isVariable()) {
										windDir = wind.winddir;
									} else {
										windDir = GeoPoint.normalizeDirectionInt(wind.winddir
												- windPoint.getDeclination());
									}
									windSpeed = (int) Math.round(BaseActivity.getMilesFromNM(wind.windspd));
								} else {
									windDir = 0;
									windSpeed = 0;
								}
								child.setTag(R.id.TAG_WIND, wind);
								windView.setText(String.format("%03d@%02d", Integer.valueOf(windDir),
										Integer.valueOf(windSpeed)));
								allWinds = allWinds && wind != null;
								// direction the wind blows to
								int windTo = GeoPoint.normalizeDirectionInt(windDir + 180);
								float heading;
								if (inAir && fix.isActiveEnd()) {
									heading = iv.getHDG();
								} else {
									// Wind correction: heading = course + asin(ws · sin(course −
									// windTo) / TAS). Example: course 090, wind from 360 at 20
									// (blowing to 180), TAS 120: asin(−20/120) ≈ −9.6°, heading
									// 080.
									heading = bearing + (float) Math.toDegrees(Math.asin(windSpeed
											* Math.sin(Math.toRadians(bearing - windTo))
											/ planningSpeed));
								}
								int headingMag = GeoPoint.normalizeDirectionInt(heading);
								TextView headingView = (TextView) child.findViewById(R.id.fixheading);
								headingView.setText(String.format("%03d", Integer.valueOf(headingMag)));
								headingView.setTextColor(inAir && fix.isActiveEnd() ? Color.WHITE : Color.CYAN);
								// On the ground, ground speed is the wind component along the
								// course plus TAS along it; continuing the example, 0 + cos 10° ×
								// 120 ≈ 118. In the air the measured speed is used.
								double groundSpeed = Math.max(0.0,
										inAir || speed == 0 ? speed
										: (float) Math.cos(Math.toRadians(bearing - windTo))
										* windSpeed + (float) Math.cos(Math.toRadians(bearing - headingMag))
										* planningSpeed);
								noSpeed = groundSpeed == 0.0;
								timeUnknown = timeUnknown || noSpeed;
								// In hours, since distance is divided by a speed per hour.
								double legTime = noSpeed ? 0.0 : dist / groundSpeed;
								TextView speedView = (TextView) child.findViewById(R.id.fixgroundspeed);
								speedView.setText(noSpeed ? "---" : Integer.toString((int) Math.round(groundSpeed)));
								speedView.setTextColor(inAir ? Color.WHITE : Color.CYAN);
								TextView distView = (TextView) child.findViewById(R.id.fixdistance);
								// The leg out of a hidden type DIRECT fix shows no distance or time on
								// the ground, but it still counts toward the totals.
								distView.setText(hidden && !inAir ? "" : d2s(dist));
								distView.setTextColor(inAir && fix.isActiveEnd() ? Color.WHITE : Color.CYAN);
								totalDist += dist;
								totalTime += legTime;
								TextView eteView = (TextView) child.findViewById(R.id.fixete);
								eteView.setText(noSpeed ? "---" : hidden && !inAir ? "" : getTimeString(legTime, totalTime));
								eteView.setTextColor(inAir ? Color.WHITE : Color.CYAN);
								if (inAir && fix.isActiveEnd()) {
									// The status line ETA comes from the active leg's time.
									updateStatusLine(Timer.getOffsetTime(null, legTime));
								}
								// grey out legs that keep the previous bearing
								if (EldaTiaActivity.muteredundant) {
									// Only legs other than the active one are greyed.
									if ((!inAir || !fix.isActiveEnd()) && lastBearing == bearing) {
										((TextView) child.findViewById(R.id.fixbearing)).setTextColor(Color.GRAY);
										((TextView) child.findViewById(R.id.fixname)).setTextColor(Color.GRAY);
									}
									lastBearing = bearing;
								}
							}
						}
						// Type DIRECT fixes are hidden. This flag applies to the leg that follows.
						hidden = fix.type == Fix.DIRECT;
						// Hidden rows still take part in leg and total computations.
						child.setVisibility(hidden ? View.GONE : View.VISIBLE);
						prev = point;
					}
					if (noSpeed && highlight != null) {
						highlight.setBackgroundColor(-1593901056);
					} else {
						app.setSelectableBackground(highlight);
					}
					if (!update) {
						coreView.addView(child);
					}
					row++;
					childIndex++;
				}
				int warningColor = -1593901056;
				// The end-of-plan inserter is added only outside wallpaper mode and when none is
				// open.
				if (currentInserter == null && !app.wallpaper) {
					currentInserter = inserter(true, row);
					coreView.addView(currentInserter);
				}
				// Kept for getPlannedTime and getETE.
				planningTime = totalTime;
				planningDist = totalDist;
				if (containerView != null) {
					TextView distView = (TextView) containerView.findViewById(R.id.totaldistance);
					distView.setText(d2s(totalDist));
					distView.setTextColor(inAir ? Color.WHITE : Color.CYAN);
					TextView timeView = (TextView) containerView.findViewById(R.id.planningtime);
					timeView.setText(getTimeString(totalTime));
					timeView.setTextColor(inAir ? Color.WHITE : Color.CYAN);
					timeView.setBackgroundColor(timeUnknown ? warningColor : Color.TRANSPARENT);
					((TextView) containerView.findViewById(R.id.planningtime_ext))
							.setBackgroundColor(timeUnknown ? warningColor : Color.TRANSPARENT);
					// planning values can't be edited while in the air
					int[] ids = { R.id.planning_speed_value, R.id.planning_alt_value };
					for (int id : ids) {
						EditText text = (EditText) containerView.findViewById(id);
						// Planning speed and altitude are locked in the air.
						text.setEnabled(!inAir);
						text.setTextColor(inAir ? -6710887 : Color.CYAN);
						if (inAir) {
							text.clearFocus();
						}
					}
					containerView.findViewById(R.id.no_winds_aloft).setVisibility(allWinds ? View.GONE : View.VISIBLE);
				}
				// sequence to the next segment when needed
				if (!app.wallpaper && inAir) {
					boolean activated = false;
					if (!hasActive) {
						// With nothing active the nearest leg is activated; otherwise the next leg
						// is taken when shouldSequence agrees. Either change queues a full redraw.
						activated = activateSegment(current.asLocation());
					} else if (nextFix != null && Wallpaper.shouldSequence((int) Math.round(speed),
							iv.getCRS(), current, new GeoPoint(segStart),
							new GeoPoint(segEnd), new GeoPoint(nextFix))) {
						activated = activateSegment(nextRow);
					}
					if (activated) {
						asyncDrawPlan(false);
					}
				}
				if (!update) {
					// Full builds tell the map that the plan changed.
					iv.viewportChanged(true);
				}
			}
		}
	}

	private void updateStatusLine(Calendar eta) {
		updateStatusLine(eta, null, null, null);
	}

	private void updateStatusLine(Float dist, Float dtk, Float xtk) {
		updateStatusLine(null, dist, dtk, xtk);
	}

	/**
	 * Values given as null are left as they are; ETE divides distance by the current speed.
	 */
	private void updateStatusLine(Calendar eta, Float dist, Float dtk, Float xtk) {
		if (statusline != null) {
			if (dist != null) {
				updateItemIfChanged(R.id.dis, d2s(dist.floatValue()));
				updateItemIfChanged(R.id.ete,
						iv != null && iv.isInTheAir()
						? Timer.getFormattedTime(dist.floatValue() / iv.getSpeed(), true) : "__:__");
			}
			if (xtk != null) {
				// Positive XTK gets a left arrow in front, negative a right arrow behind: 1.24
				// shows "←1.2" and −0.36 shows "0.4→".
				float rounded = Math.round(xtk.floatValue() * 10.0F) / 10.0F;
				updateItemIfChanged(R.id.xtk,
						(rounded > 0.0F ? "\u2190" : "") + d2s(Math.abs(rounded))
						+ (rounded < 0.0F ? "\u2192" : ""));
			}
			if (dtk != null) {
				updateItemIfChanged(R.id.dtk,
						String.format("%03d", Integer.valueOf(GeoPoint.normalizeDirectionInt(dtk.floatValue()))));
			}
			if (eta != null) {
				updateItemIfChanged(R.id.eta,
						Timer.getFormattedOffsetTime(eta, 0.0, timeMode != 2, false));
			}
		}
	}

	private void updateItemIfChanged(int id, String text) {
		TextView view = (TextView) statusline.findViewById(id);
		// Compared ignoring case so unchanged text isn't reset.
		if (view != null && !text.equalsIgnoreCase(view.getText().toString())) {
			view.setText(text);
		}
	}

	private String getTimeString(double total) {
		return getTimeString(true, 0.0, total);
	}

	private String getTimeString(double leg, double total) {
		return getTimeString(false, leg, total);
	}

	// Formats a fix time according to the current time mode
	private String getTimeString(boolean cumulative, double legTime, double time) {
		// Mode 0 shows leg times on rows and the cumulative total in the summary; mode 1
		// cumulative times; 2 local clock; 3 UTC.
		switch (timeMode) {
		case 0:
			return Timer.getFormattedTime(cumulative ? time : legTime, false);
		case 1:
			return Timer.getFormattedTime(time, false);
		case 2:
			return Timer.getLocalTime(time);
		case 3:
			return Timer.getZuluTime(time, false);
		default:
			return "__:__";
		}
	}

	public void updateNewWeatherHighlights(Weather weather) {
		// Marks each airport that has new weather, then refreshes the rows in update mode.
		boolean anyNew = false;
		synchronized (fixes) {
			for (Fix fix : fixes) {
				// Only type AIRPORT fixes are matched against weather by name.
				if (fix.type == Fix.AIRPORT) {
					fix.highlight = weather.hasNewWeather(fix.name);
					anyNew |= fix.highlight;
				}
			}
		}
		app.indicateWXreceiving(anyNew);
		asyncDrawPlan(true);
	}

	private void onFixCountChanged() {
		onFixCountChanged(null);
	}

	/**
	 * On a background thread: rebuilds the plan box, reposts the weather notifier for 1 s later,
	 * collects airports along the route, starts procedure lookups and saves the route to
	 * preferences. Locks are taken in the order fixes, planBoundary, planAirports.
	 */
	private void onFixCountChanged(final Runnable onComplete) {
		BaseActivity.backgroundTaskShort(new Thread("Flight Plan Fixes Update") {
			public void run() {
				synchronized (fixes) {
					Boundary corridor;
					synchronized (planBoundary) {
						app.removeCallbacks(flightPlanWeatherNotifier);
						planBoundary.reset();
						for (Fix fix : fixes) {
							if (! fix.isLabel()) {
								planBoundary.north = Math.max(planBoundary.north, fix.lat);
								planBoundary.south = Math.min(planBoundary.south, fix.lat);
								planBoundary.east = Math.max(planBoundary.east, fix.lon);
								planBoundary.west = Math.min(planBoundary.west, fix.lon);
							}
						}
						// The box is widened by the corridor width; an empty plan gives no
						// corridor.
						corridor = planBoundary.isValid() ? planBoundary.extend(weatherCorridorNM) : null;
						app.postDelayed(flightPlanWeatherNotifier, 1000);
					}
					corridorAirports: synchronized (planAirports) {
						planAirports.clear();
						if (corridor == null) {
							// No fix, no corridor: the (empty) plan is still saved below.
							break corridorAirports;
						}
						// Public land airports inside the plan's boundary are candidates for the corridor
						LinkedList<Location> candidates = new LinkedList<Location>();
						Cursor c = null;
						try {
							// Candidates are public land airports, no heliports, inside the
							// widened box.
							c = app.db.query("airports",
									new String[] { "icao", "lat", "lon" },
									"(NOT ident LIKE '%-%') AND (NOT runwaytype LIKE 'WATER%') AND (NOT runway LIKE 'H%') AND (ause='PU') AND (lat >= ?) AND (lat < ?) AND (lon >= ?) AND (lon < ?)",
									new String[] { Double.toString(corridor.south), Double.toString(corridor.north),
											Double.toString(corridor.west), Double.toString(corridor.east) },
									null, null, null);
							while (c.moveToNext()) {
								Location l = new Location(c.getString(c.getColumnIndex("icao")));
								l.setLatitude(c.getFloat(c.getColumnIndex("lat")));
								l.setLongitude(c.getFloat(c.getColumnIndex("lon")));
								candidates.add(l);
							}
						} catch (Exception ex) {
							// If the query fails, planAirports holds only the plan's own type AIRPORT
							// fixes, and onComplete is not run.
							ex.printStackTrace();
							// Fall back to the plan's own airports
							for (Fix fix : fixes) {
								if (fix.type == Fix.AIRPORT) {
									planAirports.add(fix.name);
								}
							}
							return;
						} finally {
							Database.safeCloseCursor(c);
						}
						Log.v("quickweather", "Found " + candidates.size() + " candidate airports.");
						Fix previous = null;
						for (Fix fix : fixes) {
							if (! fix.isLabel()) {
								// Each candidate is tested against every leg; the first fix has no
								// previous, so its test is a circle around it.
								for (Location l : candidates) {
									if (! planAirports.contains(l.getProvider())
											&& isWithinCorridor(l, previous, fix, weatherCorridorNM)) {
										planAirports.add(l.getProvider());
									}
								}
								previous = fix;
							}
						}
						Log.v("quickweather", "Added " + planAirports.size() + " airports.");
					}
					// Each fix is looked up once; checked is set before the background lookup
					// finishes.
					for (Fix fix : fixes) {
						if (! fix.procedures.checked) {
							updateProcedures(fix);
						}
						fix.procedures.checked = true;
					}
					// Stores toString() as the saved route text.
					PreferenceManager.getDefaultSharedPreferences(ctx).edit()
							.putString("fltplan", FlightPlan.this.toString()).commit();
				}
				// Runs only when the work above completed.
				if (onComplete != null) {
					onComplete.run();
				}
			}
		});
	}

	/**
	 * For airports, departure and arrival procedures are matched to routes by the first word of
	 * the procedure name, with their start and end fixes; for other fixes, every route passing
	 * through it is listed.
	 */
	private void updateProcedures(final Fix f) {
		BaseActivity.backgroundTaskShort(new Thread("Update Procedures for " + f.name) {
			public void run() {
				Cursor c = null;
				try {
					if (f.type == Fix.AIRPORT) {
						// Departure and arrival procedures of the airport, with the first and last fix of each route
						c = dbMain.query("(select r.route, r.name, min(p.type) as type, min(f._id) as fix_start_id, max(f._id) as fix_end_id from routes r, (select substr(name, 1, instr(name, ' ') - 1) || '%' || case type when 'DP' then 'DEPARTURE' when 'STAR' then 'ARRIVAL' end || '%' as name, type from procedures where ident = "
								+ DatabaseUtils.sqlEscapeString(f.name)
								+ " and type in ('DP', 'STAR')) p, fixes f where r.name like p.name and r.route = f.route group by r.route, r.name) rt, fixes fs, fixes fe",
								new String[] { "rt.route", "rt.name", "fs.fix as fix_start", "fe.fix as fix_end" },
								"rt.fix_start_id = fs._id and rt.fix_end_id = fe._id", null, null, null,
								"rt.name, fs.fix, fe.fix");
					} else {
						// Routes passing through this fix
						c = dbMain.query("fixes f, routes r",
								new String[] { "r.route", "r.name", "null as fix_start", "null as fix_end" },
								"f.fix=? AND f.route = r.route", new String[] { f.name }, "r.route", null, "r.name");
					}
					while (c.moveToNext()) {
						int route = c.getInt(c.getColumnIndex("route"));
						String name = c.getString(c.getColumnIndex("name"));
						String fixStart = c.getString(c.getColumnIndex("fix_start"));
						String fixEnd = c.getString(c.getColumnIndex("fix_end"));
						RouteInfo info = new RouteInfo(route, name, fixStart, fixEnd);
						// Procedures already listed, or ending at this fix, are skipped.
						if (info.special && (f.procedures.routes.containsKey(route) || isLastFix(f.name, route))) {
							continue;
						}
						f.procedures.routes.put(route, info);
						// types counts how many routes of each type the fix has.
						int count = f.procedures.types.containsKey(info.type)
								? f.procedures.types.get(info.type).intValue() + 1 : 1;
						f.procedures.types.put(info.type, count);
					}
				} catch (Exception ex) {
					warnUpdateDatabase();
				} finally {
					Database.safeCloseCursor(c);
				}
			}
		});
	}

	private boolean isWithinCorridor(Location l, Fix previous, Fix fix, float widthNM) {
		return isWithinCorridor(l, previous != null ? previous.getLocation() : null, fix.getLocation(), widthNM);
	}

	// True if the point is within widthNM of either end of the leg, or alongside the leg within widthNM of it
	public static boolean isWithinCorridor(Location point, Location from, Location to, float widthNM) {
		// Meters to nautical miles
		double distTo = point.distanceTo(to) * 0.000539956803;
		// Example: width 20 NM, a 100 NM leg, a point halfway along and 15 NM off: both end
		// distances are about 52 NM, within the leg length, and |XTK| 15 ≤ 20, so the point is
		// inside.
		boolean within = distTo <= widthNM;
		if (! within && from != null) {
			double distFrom = point.distanceTo(from) * 0.000539956803;
			within = distFrom <= widthNM;
			if (! within) {
				double legLength = from.distanceTo(to) * 0.000539956803;
				within = distFrom <= legLength && distTo <= legLength
						&& Math.abs(xtk2(point, from, to)) <= widthNM;
			}
		}
		return within;
	}

	/**
	 * Zooms to the box of the leg ending at this row, from the previous non-label fix; row 0 or an
	 * out-of-range row returns false.
	 */
	public boolean zoomFlightPlanLeg(int leg) {
		synchronized(fixes) {
			if (leg <= 0 || leg >= fixes.size()) {
				return false;
			}
			Boundary b = new Boundary();
			Fix fix = fixes.get(leg);
			for(int i = leg - 1; i >= 0; i--) {
				Fix previous = fixes.get(i);
				if (! previous.isLabel()) {
					b.north = Math.max(previous.lat, fix.lat);
					b.south = Math.min(previous.lat, fix.lat);
					b.east = Math.max(previous.lon, fix.lon);
					b.west = Math.min(previous.lon, fix.lon);
					return zoomBoundary(b, false);
				}
			}
			return false;
		}
	}

	/**
	 * Restarts a 1 s timer so several requests zoom once.
	 */
	public void zoomFlightPlanDelayed() {
		app.removeCallbacks(planZoomer);
		app.postDelayed(planZoomer, 1000);
	}

	public boolean zoomFlightPlan() {
		synchronized(planBoundary) {
			return planBoundary.isValid() ? this.zoomBoundary(planBoundary, true) : false;
		}
	}

	/**
	 * Centers the map on the box, takes its screen extent (plus the track when useTrack), and
	 * scales so the larger of the width and height ratios fits with 40% margin. Example: 500 of
	 * 1000 px wide and 300 of 800 px high gives max(0.5, 0.375) × 1.4 = 0.7 times the current
	 * scale.
	 */
	private boolean zoomBoundary(Boundary planBoundary, boolean useTrack) {
		boolean success = iv != null;
		if (success) {
			// Following is turned off and restored only when there was nothing to zoom to.
			final boolean follow = iv.getFollow();
			iv.setFollow(false);
			RectF planBounds = null;
			if (planBoundary.isValid()) {
				double planNorth = planBoundary.north;
				double planSouth = planBoundary.south;
				double planEast = planBoundary.east;
				double planWest = planBoundary.west;
				iv.setMapPosition((planNorth + planSouth) / 2, (planEast + planWest) / 2);
				PointF p = iv.locToXY(planNorth, planWest);
				planBounds = new RectF(p.x, p.y, p.x, p.y);
				p = iv.locToXY(planSouth, planEast);
				planBounds.union(p.x, p.y);
			}
			Track track = ((EldaTiaActivity)app).track;
			if (useTrack && track != null) {
				GeoPoint trackStart = track.getFirstPoint();
				if (planBounds == null && trackStart != null)
					iv.setMapPosition(trackStart.lat, trackStart.lon);
				RectF trackBounds = new RectF();
				track.computeBounds(iv, trackBounds);
				if (planBounds == null) {
					planBounds = trackBounds;
				} else {
					planBounds.union(trackBounds);
				}
			}
			success = planBounds != null;
			if (success) {
				GeoPoint p = iv.xyToLoc((planBounds.left + planBounds.right) / 2, (planBounds.top + planBounds.bottom) / 2);
				iv.setMapPosition(p.lat, p.lon);
				float fixSegmentSpace = 1.40f; // Extra space around the edges
				iv.setScale(Math.max((planBounds.right - planBounds.left) / iv.getMyWidth(),
						(planBounds.bottom - planBounds.top) / iv.getMyHeight()) * fixSegmentSpace * iv.getScale());
				iv.redrawNowAsync();
			} else {
				iv.setFollow(follow);
			}
		}
		return success;
	}

	/**
	 * Asks for a corridor width, recomputes the corridor airports with it, then adds them to
	 * QuickWeather, optionally clearing the existing list.
	 */
	public void addAirportsToQuickWeather() {
		final View view = app.inflateThemedView(R.layout.quickweather_add_from_fp, Boolean.TRUE);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.clear_existing_airports);
		final EditText et = (EditText) view.findViewById(R.id.corridor_width);
		et.setText(Integer.toString(weatherCorridorNM));
		((TextView)view.findViewById(R.id.corridor_units)).setText(BaseActivity.getDistanceUnits(true));

		new AlertDialog.Builder(app)
		.setTitle("Add Airports To QuickWeather")
		.setView(view)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// "0" + "25" parses as 25; an empty field gives 0.
					weatherCorridorNM = Integer.parseInt("0" + et.getText().toString());
				} catch (Exception ex) {
					// No change; keep the previous width
				}
				onFixCountChanged(new Runnable() {
					public void run() {
						synchronized(planAirports) {
							QuickWeatherFragment.addAirports(planAirports, cb.isChecked(),
									dbUser, app);
						}
					}
				});
			}
		})
		.create()
		.show();
	}

	/**
	 * Prompts for a name, defaulting to getName(), then saves the route text with the current time
	 * and merges with the server.
	 */
	private void obtainFlightPlanName() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(app);
	    builder.setTitle("Flight Plan Name");

	    final View view = app.inflateThemedView(R.layout.dialog_single_edit, true);
	    final EditText input = (EditText) view.findViewById(android.R.id.edit);
	    input.setText(getName());
	    input.setInputType(InputType.TYPE_CLASS_TEXT);
	    input.selectAll();
	    builder.setView(view);

	    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	String name = input.getText().toString();
	    		// An empty route text is not saved.
	    		String encoding = FlightPlan.this.toString();
	            if (encoding.length() > 0) {
	            	Log.v("XXXXXXXX", "About to try to save flight plan");
	            	try {
	            		dbUser.execSQL("REPLACE INTO flightplans (name,contents,updatetime,deleted) VALUES (?,?,datetime('now'),'0')",
	            				new String[] { name, encoding });
	            		mergeFlightPlansAsync();
	            		app.toast("Saved Plan " + name);
	            	} catch (Exception ex) { ex.printStackTrace(); }
	            }
	        }
	    });

	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.cancel();
	        }
	    });
	    
	    builder.show();
        BaseActivity.focusAndShowKeyboard(app, input);
	}

	/**
	 * Marks each territory whose box a leg touches as required and reports whether any required
	 * one has its preference flag off. A background checker can stop the scan, and a stopped check
	 * returns false; without a checker the map fragment is told the result.
	 */
	public boolean checkRequiredTerritories(ChartChecker.UpdateCheckThread tc) {
		boolean missingSomething = false;
		if (ctx != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			synchronized(fixes) {
				for(StateBoundary tb : StateBoundaries.boundaries) {
					tb.fpRequired = false;
					Fix previous = null;
					for (Fix fix : fixes) {
						if (tc != null && tc.shouldDie) {
							break;
						}
						if (! fix.isLabel()) {
							// The first touching leg settles it for this territory.
							tb.fpRequired = checkBoundaryLineIntersect(tb, previous, fix);
							if (tb.fpRequired) {
								break;
							}
							previous = fix;
						}
					}
					// Only territories whose preference flag is false count toward the result.
					if (! prefs.getBoolean(tb.abbrev, false)) {
						missingSomething |= tb.fpRequired;
					}
				}
			}
		}
		if (tc != null) {
			if (tc.shouldDie) {
				missingSomething = false;
			}
		} else if (app != null && ((EldaTiaActivity)app).mapFragment != null) {
			((EldaTiaActivity)app).mapFragment.notifyExpiredCharts(missingSomething, false);
		}
		return missingSomething;
	}
	
	public void resetRequiredTerritories() {
		for(StateBoundary tb : StateBoundaries.boundaries) {
			tb.fpRequired = false;
		}
		// Also removes the missing-charts notification.
		BaseActivity.killNotification(app, BaseActivity.NID_C_FLTPLN_CHARTS);
	}
	
	// True if either end of the leg lies in the territory, or the leg crosses one of its edges
	private boolean checkBoundaryLineIntersect(Boundary tb, Fix prev, Fix fix) {
		// Two arcminutes of margin
		final double ttb = 0.03333333333333333;
		Boundary tbm = new Boundary(tb.north + ttb, tb.south - ttb, tb.east + ttb, tb.west - ttb);
		// Endpoints are tested against tbm widened by ttb again, four arcminutes in all.
		boolean inTb = (prev != null) && (tbm.west - ttb <= prev.lon && tbm.east + ttb >= prev.lon
				&& tbm.south - ttb <= prev.lat && tbm.north + ttb >= prev.lat) ||
				(fix != null) && (tbm.west - ttb <= fix.lon && tbm.east + ttb >= fix.lon
				&& tbm.south - ttb <= fix.lat && tbm.north + ttb >= fix.lat);
		if (! inTb && prev != null && fix != null) {
			// The leg's own box, padded by ttb, keeps only crossings that lie on the leg itself.
			Boundary rangebox = new Boundary(
					(prev.lat > fix.lat ? prev.lat : fix.lat) + ttb,
					(prev.lat > fix.lat ? fix.lat : prev.lat) - ttb,
					(prev.lon > fix.lon ? prev.lon : fix.lon) + ttb,
					(prev.lon > fix.lon ? fix.lon : prev.lon) - ttb
					);
			// Lines are intersected in the flat lon/lat plane.
			double legDLon = prev.lon - fix.lon;
			double legDLat = prev.lat - fix.lat;
			double legCross = prev.lon * fix.lat - prev.lat * fix.lon;
			// Corners of the territory as lat, lon pairs, closing back on the first one
			double[] boundaries = {
					tbm.north, tbm.east,
					tbm.south, tbm.east,
					tbm.south, tbm.west,
					tbm.north, tbm.west,
					tbm.north, tbm.east };
			// Steps through the four edges, each running from corner i − 2 to corner i.
			for (int i=2; i<boundaries.length && ! inTb; i += 2) {
				double edgeLon1 = boundaries[i - 1];
				double edgeLon2 = boundaries[i + 1];
				double edgeDLon = edgeLon1 - edgeLon2;
				double edgeLat1 = boundaries[i - 2];
				double edgeLat2 = boundaries[i];
				double edgeDLat = edgeLat1 - edgeLat2;
				double denom = edgeDLon * legDLat - edgeDLat * legDLon;
				if (denom != 0) {
					// Intersection of the leg's line with the edge's line
					double edgeCross = edgeLon1 * edgeLat2 - edgeLat1 * edgeLon2;
					double x = (edgeCross * legDLon - edgeDLon * legCross) / denom;
					double y = (edgeCross * legDLat - edgeDLat * legCross) / denom;
					// A crossing counts only when it lies inside both the territory box and the
					// leg box.
					inTb = tbm.west <= x && tbm.east >= x && tbm.south <= y && tbm.north >= y
							&& rangebox.west <= x && rangebox.east >= x
							&& rangebox.south <= y && rangebox.north >= y;
				} else {
					inTb = false;
				}
			}
		}
		return inTb;
	}

}
