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

public class FlightPlan {
	private final int corridorNM;
	private static final double goldenRatio = (Math.sqrt(5)+1)/2;
	public static class FixType {
		int value;
		String name;
		int icon;
		private FixType (int v, String t, int i) {
			value = v;
			name = t;
			icon = i;
		}
	};
	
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
		// If no entry matches, the loop has already run to the end and found the value-20 entry,
		// e.g. findFix(99) returns index 12, COORDN-FIX.
		int def = 0;
		for (int i=0; i<fixTypes.length; i++) {
			if (fixTypes[i].value == value) return fixTypes[i];
			if (fixTypes[i].value == 20) def = i;
		}
		return fixTypes[def];
	}
	
	private class RedrawPlan implements Runnable {
		private boolean updateOnly;
		RedrawPlan(boolean updateOnly) {
			this.updateOnly = updateOnly;
		}
		@Override
		public void run() {
			drawPlan(updateOnly);
		}
	}
    
    private static class SavedFlightPlan implements Comparable<SavedFlightPlan> {
    	String contents;
    	String updatetime;
		private String name;
    	boolean deleted;
    	public String getName() {
			// An unnamed plan shows and sorts by its contents, so compareTo orders named and
			// unnamed plans together.
			if (name==null || name.equals(""))
				return contents;
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		@Override
    	public String toString() {
    		return getName();
    	}
		@Override
		public int compareTo(SavedFlightPlan another) {
			return getName().compareTo(another.getName());
		}
    }

    private static ArrayList<SavedFlightPlan> nondeletedplans = new ArrayList<SavedFlightPlan>();
    private static ArrayList<SavedFlightPlan> allplans = new ArrayList<SavedFlightPlan>();
  
    private static class CookieWatcher implements AuthFetcher.OnCookieChanged {
    	PathManager paths = null;
		public CookieWatcher(PathManager paths) {
			this.paths = paths;
		}
		@Override
		public void onCookieChanged() {
			// A changed cookie reruns the static init with the same path manager.
			FlightPlan.init(paths);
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
			RouteMenuMaker maker = new RouteMenuMaker(fix, type);
			app.post(new ContextMenuBuilder(maker));
			return true;
		}
	}

	enum RouteType {
		ARRIVAL,
		DEPARTURE,
		TRANSITION,
		AIRWAY,
		ROUTE,
		MISC,
		UNKNOWN
	}

	private static final int MENU_VIA = 0;
	/**
	 * Pi/10800 converts nautical miles to radians, one nautical mile being one arc minute.
	 */
	private static final double PIover10800 = 0.0002908882086657216;
	public static final String RTE_DIRECT = "DCT";
	private static final String VIA = "via ";
	private static final String wptSeparators = "; ";
	private static final double xtkTolerance = 0.01;
	private static final String[] artccs = {"ZSE", "ZOA", "ZLC", "ZDV", "ZLA", "ZAB", "ZFW", "ZHU", "ZAU", "ZMP", "ZKC",
		"ZME", "ZTL", "ZJX", "ZMA", "ZDC", "ZID", "ZOB", "ZNY", "ZBW", "ZHN", "ZSU", "ZAN", "ZUA"};
	private static SQLiteDatabase dbMain = null;
	private static SQLiteDatabase dbUser = null;
	static Fixes fixes = new Fixes();
	private static CookieWatcher cookieWatcher = null;
	private String[] availableRoutes;
	private WeatherUpdaterBulk bulkWeatherUpdate;
	private LinearLayout coreView;
	private LayoutInflater inflater = null;
	private ImageViewer iv;
	private PlanSetterThread planSetterThread;
	private View statusline;
	private ArrayAdapter<String> waypointSuggestAdapter;
	private View containerView = null;
	private ProgressBar progressBar = null;
	private ViewGroup parentGroup = null;
	private View currentInserter = null;
	private BaseActivity app = null;
	private Context ctx = null;
	private boolean summaryMode = true;
	private int statusLineFontSize = 16;
	private Typeface fpEntryFont = null;
	private int fpEntryFontSize = 0;
	private String[] timeModeLabels = {"ETE (leg)", "ETE (cum)", "ETA (dev)", "ETA (zulu)"};
	private CodePerformanceTimer drawTimer = new CodePerformanceTimer();
	public int timeMode = 0;
	public int planningSpeed = 120;
	public int planningAltFL = 43;
	private double planningTime = 0.0;
	private double planningDist = 0.0;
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
			if (bulkWeatherUpdate != null) {
				HashSet<String> airports = new HashSet<String>();
				// The airport set is built under the fixes lock so it matches one consistent plan.
				synchronized (fixes) {
					for (int i=0; i<fixes.size(); i++) {
						// Type 1 fixes are the ones treated as airports, the same ones that get
						// detail and weather menu items.
						if (fixes.get(i).type == 1) {
							airports.add(fixes.get(i).name);
						}
					}
				}
				// The running update is stopped before starting again with the current airport
				// set.
				bulkWeatherUpdate.stopWeatherUpdate();
				bulkWeatherUpdate.startWeatherUpdate(airports);
				// After a successful restart the next refresh is 15 minutes (900000 ms) away;
				// until a bulk updater exists it retries every minute.
				delay = 900000L;
			} else {
				delay = 60000L;
			}
			app.postDelayed(this, delay);
		}
	};
	private boolean statusshowing = false;
	private String dest = null;
	private int viapos = -1;
	private MenuItem.OnMenuItemClickListener vialistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == MENU_VIA) {
				String title = item.getTitle().toString();
				if (title.equals("DIRECT")) {
					addAirportOrFix(dest, viapos);
				} else {
					// The title minus the "via " prefix is joined to the destination, e.g. "via
					// V23" with dest "ABC" gives "V23.ABC".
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
			MenuItem item = menu.add(0, MENU_VIA, 0, "DIRECT");
			item.setOnMenuItemClickListener(vialistener);
			// availableRoutes must be set before this menu opens; DIRECT is always the first item.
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
			// The tag holds the row index, and the inserter is placed at that index in the layout
			// four parents up, so this depends on the row's view nesting.
			int row = (Integer) view.getTag();
			currentInserter = inserter(false, row);
			((LinearLayout) view.getParent().getParent().getParent().getParent())
				.addView(currentInserter, row);
		}
	};
	private View.OnClickListener normalDrop = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int row = (Integer) view.getTag();
			// The fix is dropped before the count change is signalled, and only then is the plan
			// fully recalculated.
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
	private TableRow.LayoutParams svParams = new TableRow.LayoutParams(0, -1, 1.0F);
	private Runnable clearSuggestAdapter = new Runnable() {
		@Override
		public void run() {
			// Clearing happens under the adapter lock and notifies only when something was
			// removed.
			synchronized (waypointSuggestAdapter) {
				if (waypointSuggestAdapter.getCount() > 0) {
					waypointSuggestAdapter.clear();
					waypointSuggestAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	private ForegroundColorSpan fixFirstError = new ForegroundColorSpan(0xFFFF0000);
	private String cachedPlannedDeparture = null;
	private String cachedPlannedArrival = null;
	private HashMap<String, RouteInfo> routeInfoLookupCache = new HashMap<String, RouteInfo>();
	private HashMap<Integer, Fix[]> routeWaypointsLookupCache = new HashMap<Integer, Fix[]>();

	// context menu item ids carry the plan row in their upper 16 bits
	private MenuItem.OnMenuItemClickListener directtolistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Every menu item is added with id fix.row << 16, so the shift recovers the row; rows
			// up to 32767 keep the id positive.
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
				// The row was captured when the menu was built, so a row no longer in the plan is
				// ignored rather than read past the end.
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
			deleteDirects();
			drawPlan(false);
			return true;
		}
	};
	private MenuItem.OnMenuItemClickListener zoomleglistener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int row = item.getItemId() >> 16;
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
			// Each search pattern enables a different set of fields (legs, length, spacing).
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
			Button button = sarad.getButton(AlertDialog.BUTTON_POSITIVE);
			// OK is enabled only while addSar, called with true, accepts the current input.
			button.setEnabled(addSar((Integer) sardialog.getTag(), true));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	private TextWatcher sarwatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			// Every text edit revalidates the dialog so OK tracks the input.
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
			View parent = (View) view.getParent().getParent();
			Fix fix = (Fix) parent.getTag(R.id.TAG_FIX);
			Winds.Wind wind = (Winds.Wind) parent.getTag(R.id.TAG_WIND);
			// The same shifted row goes into every item id here so each listener can find its fix
			// without holding a reference.
			MenuItem item = menu.add(0, fix.row << 16, 0, "Go Direct To " + fix.name);
			GeoPoint markerCurrent = iv.getMarkerCurrent();
			// Going direct needs a current position marker; without one the item is shown but
			// disabled.
			item.setEnabled(markerCurrent != null);
			item.setIcon(R.drawable.directto_menu);
			item.setOnMenuItemClickListener(directtolistener);
			// Row 0 has no leg leading to it, so activate and zoom are offered only from row 1 on.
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
			if (fix.type == 1) {
				MenuItem detailItem = menu.add(0, fix.row << 16, 0, fix.name + " Airport Details");
				detailItem.setIcon(R.drawable.airportdetail);
				detailItem.setOnMenuItemClickListener(detaillistener);
				MenuItem weatherItem = menu.add(0, fix.row << 16, 0, fix.name + " Airport Weather");
				weatherItem.setIcon(R.drawable.ib_weather_states);
				weatherItem.setOnMenuItemClickListener(weatherlistener);
				// Weather needs the network, so the item is disabled while offline.
				if (!NetworkState.active()) {
					weatherItem.setEnabled(false);
				}
			}
			if (EldaTiaActivity.showsar) {
				MenuItem sarItem = menu.add(0, fix.row << 16, 0, "Search/Rescue ...");
				sarItem.setIcon(android.R.drawable.ic_menu_help);
				sarItem.setOnMenuItemClickListener(sarlistener);
			}
			// One submenu entry per route type the fix has procedures for, e.g. ARRIVAL gives a
			// title built from "ARRIVAL" plus "s ...".
			for (RouteType type : fix.procedures.types.keySet()) {
				String title = Util.trimAndCapitalize(type.name()) + "s ...";
				menu.add(0, fix.row << 16, 0, title)
					.setOnMenuItemClickListener(new OnRouteTypeMenuItemClickListener(fix, type));
			}
		}
	};
	/**
	 * Prebuilt runnables: one only updates the drawn plan, the other recalculates it.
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
					if (getNonLabelCount() > 0) {
						StringBuilder builder = new StringBuilder();
						for (int i=0; i<fixes.size(); i++) {
							Fix fix = fixes.get(i);
							if (!fix.isLabel()) {
								// Entries are separated by semicolons with none before the first.
								if (builder.length() > 0) {
									builder.append(";");
								}
								// Four-character idents not starting with a digit go by name;
								// every other fix goes as lon,lat rounded to 0.01 degree, e.g.
								// -122.3456, 47.6062 becomes "-122.35,47.61".
								if (fix.type == 1 && fix.name.length() == 4 && !Character.isDigit(fix.name.charAt(0))) {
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
						// A plan holding only labels sends a null route, which still passes the
						// boundary.
						route = null;
					}
					weatherSource.setFlightPlan(route, planBoundary);
				}
			}
		}
	};
	private Boundary planBoundary = new Boundary();
	private HashSet<String> planAirports = new HashSet<String>();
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
		// Null is returned as null; with no parentheses and no space, lastIndexOf gives -1 and the
		// name is returned whole.
		if (name != null) {
			int start = name.indexOf("(");
			int end = name.indexOf(")");
			// Without a well-formed pair of parentheses the last space-separated word is used,
			// e.g. "Jet Route J80" gives "J80", while "Victor (V23)" gives "V23".
			if (start < 0 || end < start) {
				start = name.lastIndexOf(" ");
				end = name.length();
			}
			// A "(" or space at index 0 leaves start at 0, so such a name is returned unchanged.
			if (start > 0) {
				start++;
				name = name.substring(start, end);
			}
		}
		return name;
	}

	public void initFlightPlanView() {
        setupFlightPlanView();
        // The view is set up first so the first draw has something to draw into.
        asyncDrawPlan(true);
	}

	public void setStatusLineFontSize(int size) {
		statusLineFontSize = size;
		// The status line is set up again so the new size takes effect at once.
		setupStatusLine(statusline);
	}

}
