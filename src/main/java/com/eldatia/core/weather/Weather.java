/*
 * Manages aviation weather for the app. It downloads METARs, TAFs, PIREPs, AIR/SIGMETs, winds
 * aloft, TFRs and NOTAMs through the shared file cache, keeps them in memory stores, and answers
 * lookups from map and airport screens. Bulk feeds are refreshed by a WeatherUpdateThread that
 * runs only while some weather layer or TFRs are on, after a CacheOnlyUpdateThread has loaded what
 * is already cached; each feed update holds the file cache lock and swaps in a freshly parsed set.
 * Single-airport requests check the stores first, fetch in a background task when needed, and post
 * results to callbacks on the activity's handler. Wind at a point is interpolated lazily by a
 * WindEstimatorThread and cached by location.
 */
package com.eldatia.core.weather;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseActivity.AirportBasics;
import com.eldatia.core.Boundary;
import com.eldatia.core.Coordinates;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.Fetcher;
import com.eldatia.core.FileCache;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Map;
import com.eldatia.core.NetworkState;
import com.eldatia.core.R;
import com.eldatia.core.layers.WeatherLayer;
import com.eldatia.core.weather.Metars.Metar;
import com.eldatia.core.weather.Tafs.Taf;
import com.eldatia.core.weather.Winds.Wind;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Weather {
	private static final String ELDATIA_AVWX_BASE = "https://aviationweather.gov/cgi-bin/data/dataserver.php?requestType=retrieve&";
	private static final String ELDATIA_BCAWS_BASE = "https://bcaws.aviationweather.gov/adds/dataserver_current/httpparam?";
	/**
	 * Thirty minutes in milliseconds (30 * 60 * 1000 = 1,800,000); the alternate server is probed
	 * at most once per such window.
	 */
	private static final long BCAWS_CHECK_BLACKOUT = 30 * 60 * 1000;

	/**
	 * Static, so all Weather instances share one probe result; it starts false, so the first base
	 * URL is used until a probe succeeds.
	 */
	private static Boolean bcawsAvailable = false;
	private static long bcawsLastCheck = 0;

	// Return a prefix or base URL for the GOV weather data
	public static String getUrlGovWxBase() {
		// May run a network probe on the calling thread when the blackout window has passed, so
		// callers that build request URLs run off the main thread.
		return Weather.isBcawsAvailable()?ELDATIA_BCAWS_BASE:ELDATIA_AVWX_BASE;
	}

	public static boolean isBcawsAvailable() {
		updateBcawsAvailable(System.currentTimeMillis());
		return bcawsAvailable;
	}

	/**
	 * Skips the probe while offline or inside the blackout. The timestamp is stored before
	 * probing, so a failed probe also waits a full window before the next try.
	 */
	private static void updateBcawsAvailable(long now) {
		// Have we waited long enough for re-check
		if( !NetworkState.internet() || now - bcawsLastCheck < BCAWS_CHECK_BLACKOUT ) return;
		// Update the blackout timer
		bcawsLastCheck = now;
		bcawsAvailable = Fetcher.isUrlAvailable(ELDATIA_BCAWS_BASE, 2000);
	}


	/**
	 * These feed URLs are resolved against the app's own server by BaseActivity.getEldaTiaFullUrl,
	 * not against the government base.
	 */
	public static String getUrlAirSigmets() {  return BaseActivity.getEldaTiaFullUrl("/ss/rs/airsigmetsgz.php"); }
	public static String getUrlPireps() { return BaseActivity.getEldaTiaFullUrl("/ss/pireps.gz"); }
	public static String getUrlMetars() { return BaseActivity.getEldaTiaFullUrl("/ss/rs/metarsgz.php"); }
	/**
	 * Builds a CSV query for METARs along a flight path, asking for the most recent report per
	 * station within two hours. The caller's path string is appended after the fixed first value
	 * of the flightPath parameter.
	 */
	public static String getUrlMetarsAlternate(String flightPath) {
			return getUrlGovWxBase()
					+ "dataSource=metars&requestType=retrieve&format=csv&flightPath=57.5;" + flightPath
					+ "&mostRecentForEachStation=constraint&fields=station_id,latitude,longitude,raw_text&hoursBeforeNow=2";
	}
	public static String getUrlTfrs() {
		return BaseActivity.getEldaTiaFullUrl("/ss/tfrs.xml.gz");
	}
	public static String getUrlNotams() {
		return BaseActivity.getEldaTiaFullUrl("/ss/notams.cgi");
	}

	/**
	 * Bit flags combined in metarsMask; each is a distinct power of two so any mix can be turned
	 * on and off on its own.
	 */
	public static final int LOAD_METARS_SHOW = 1;
	public static final int LOAD_METARS_ALT = 2;
	public static final int LOAD_METARS_BARO = 4;

	public static final int WX_SEEN_DELAY = 10;

	/**
	 * Indexes into areas; each constant must stay at the same position as its name in that array.
	 */
	private final static int DFW = 0;
	private final static int MIA = 1;
	private final static int BOS = 2;
	private final static int CHI = 3;
	private final static int SLC = 4;
	private final static int SFO = 5;
	private final static int HAW = 6;

	private static String[] areas = { "ftworth", "miami", "boston", "chicago", "saltlakecity", "sanfrancisco", "hawaii" };

	/**
	 * Per-state lookup data: the two-letter abbreviation, an area index into areas and a map tile
	 * path returned by closestTFR.
	 */
	private static class StateInfo {
		public String abbr;
		public int area;
		public String tile;

		public StateInfo(String abbr, int area, String tile) {
			this.abbr = abbr;
			this.area = area;
			this.tile = tile;
		}
	}

	/**
	 * Keyed by the upper-case full state name, which is what getStateInfo tries first.
	 */
	private static HashMap<String, StateInfo> afmap;

	static {
		// Filled once when the class loads and only read afterwards.
		afmap = new HashMap<String, StateInfo>();
		// South West Central
		afmap.put("TEXAS", new StateInfo("TX", DFW, "tfr_map_ims/tiles/ew/scale2/tile_2_2.jpg"));
		afmap.put("OKLAHOMA", new StateInfo("OK", DFW, "tfr_map_ims/tiles/ew/scale3/tile_3_3.jpg"));
		afmap.put("LOUISIANA", new StateInfo("LA", DFW, "tfr_map_ims/tiles/ns/scale3/tile_3_4.jpg"));
		afmap.put("ARKANSAS", new StateInfo("AR", DFW, "tfr_map_ims/tiles/reg/scale3/tile_3_3.jpg"));
		// South East Central
		afmap.put("TENNESSEE", new StateInfo("TN", DFW, "tfr_map_ims/tiles/ew/scale3/tile_4_3.jpg"));
		afmap.put("MISSISSIPPI", new StateInfo("MS", DFW, "tfr_map_ims/tiles/ns/scale3/tile_3_4.jpg"));
		afmap.put("ALABAMA", new StateInfo("AL", DFW, "tfr_map_ims/tiles/cc/scale3/tile_4_4.jpg"));
		// South East
		afmap.put("FLORIDA", new StateInfo("FL", MIA, "tfr_map_ims/tiles/ew/scale3/tile_4_4.jpg"));
		afmap.put("GEORGIA", new StateInfo("GA", MIA, "tfr_map_ims/tiles/ew/scale3/tile_4_3.jpg"));
		afmap.put("SOUTH CAROLINA", new StateInfo("SC", MIA, "tfr_map_ims/tiles/reg/scale3/tile_4_3.jpg"));
		afmap.put("NORTH CAROLINA", new StateInfo("NC", MIA, "tfr_map_ims/tiles/reg/scale3/tile_4_3.jpg"));
		// North East
		afmap.put("MAINE", new StateInfo("ME", BOS, "tfr_map_ims/tiles/cc/scale3/tile_5_2.jpg"));
		afmap.put("NEW HAMPSHIRE", new StateInfo("NH", BOS, "tfr_map_ims/tiles/ns/scale4/tile_8_3.jpg"));
		afmap.put("VERMONT", new StateInfo("VT", BOS, "tfr_map_ims/tiles/ns/scale4/tile_8_3.jpg"));
		afmap.put("MASSACHUSETTS", new StateInfo("MA", BOS, "tfr_map_ims/tiles/reg/scale4/tile_8_3.jpg"));
		afmap.put("RHODE ISLAND", new StateInfo("RI", BOS, "tfr_map_ims/tiles/cc/scale5/tile_16_6.jpg"));
		afmap.put("CONNECTICUT", new StateInfo("CT", BOS, "tfr_map_ims/tiles/reg/scale4/tile_8_3.jpg"));
		afmap.put("NEW YORK", new StateInfo("NY", BOS, "tfr_map_ims/tiles/ns/scale3/tile_4_2.jpg"));
		afmap.put("NEW JERSEY", new StateInfo("NJ", BOS, "tfr_map_ims/tiles/cc/scale4/tile_8_4.jpg"));
		afmap.put("PENNSYLVANIA", new StateInfo("PA", BOS, "tfr_map_ims/tiles/reg/scale3/tile_4_2.jpg"));
		// Mid East
		afmap.put("OHIO", new StateInfo("OH", BOS, "tfr_map_ims/tiles/ew/scale3/tile_4_2.jpg"));
		afmap.put("WEST VIRGINIA", new StateInfo("WV", BOS, "tfr_map_ims/tiles/cc/scale3/tile_4_3.jpg"));
		afmap.put("MARYLAND", new StateInfo("MD", BOS, "tfr_map_ims/tiles/ew/scale4/tile_8_4.jpg"));
		afmap.put("DIST. OF COLUMBIA", new StateInfo("DC", BOS, "tfr_map_ims/tiles/reg/scale6/tile_28_15.jpg"));
		afmap.put("DELAWARE", new StateInfo("DE", BOS, "tfr_map_ims/tiles/ew/scale4/tile_8_4.jpg"));
		afmap.put("VIRGINIA", new StateInfo("VA", BOS, "tfr_map_ims/tiles/ns/scale3/tile_4_3.jpg"));
		// North Central
		afmap.put("NORTH DAKOTA", new StateInfo("ND", CHI, "tfr_map_ims/tiles/cc/scale3/tile_3_2.jpg"));
		afmap.put("SOUTH DAKOTA", new StateInfo("SD", CHI, "tfr_map_ims/tiles/ew/scale3/tile_3_2.jpg"));
		afmap.put("NEBRASKA", new StateInfo("NE", CHI, "tfr_map_ims/tiles/ew/scale3/tile_3_2.jpg"));
		afmap.put("KANSAS", new StateInfo("KS", CHI, "tfr_map_ims/tiles/cc/scale3/tile_3_3.jpg"));
		afmap.put("MINNESOTA", new StateInfo("MN", CHI, "tfr_map_ims/tiles/ns/scale3/tile_3_2.jpg"));
		afmap.put("IOWA", new StateInfo("IA", CHI, "tfr_map_ims/tiles/reg/scale3/tile_3_2.jpg"));
		afmap.put("MISSOURI", new StateInfo("MO", CHI, "tfr_map_ims/tiles/ns/scale3/tile_3_3.jpg"));
		afmap.put("WISCONSIN", new StateInfo("WI", CHI, "tfr_map_ims/tiles/ns/scale3/tile_3_2.jpg"));
		afmap.put("MICHIGAN", new StateInfo("MI", CHI, "tfr_map_ims/tiles/ew/scale3/tile_4_2.jpg"));
		afmap.put("ILLINOIS", new StateInfo("IL", CHI, "tfr_map_ims/tiles/ns/scale3/tile_3_3.jpg"));
		afmap.put("INDIANA", new StateInfo("IN", CHI, "tfr_map_ims/tiles/reg/scale4/tile_6_4.jpg"));
		afmap.put("KENTUCKY", new StateInfo("KY", CHI, "tfr_map_ims/tiles/cc/scale3/tile_4_3.jpg"));
		// North West Central
		afmap.put("IDAHO", new StateInfo("ID", SLC, "tfr_map_ims/tiles/cc/scale3/tile_2_2.jpg"));
		afmap.put("MONTANA", new StateInfo("MT", SLC, "tfr_map_ims/tiles/ns/scale3/tile_2_2.jpg"));
		afmap.put("WYOMING", new StateInfo("WY", SLC, "tfr_map_ims/tiles/reg/scale3/tile_2_2.jpg"));
		afmap.put("NEVADA", new StateInfo("NV", SLC, "tfr_map_ims/tiles/reg/scale3/tile_1_2.jpg"));
		// Mid West
		afmap.put("UTAH", new StateInfo("UT", SLC, "tfr_map_ims/tiles/cc/scale3/tile_2_3.jpg"));
		afmap.put("COLORADO", new StateInfo("CO", SLC, "tfr_map_ims/tiles/ns/scale3/tile_2_3.jpg"));
		afmap.put("ARIZONA", new StateInfo("AZ", SLC, "tfr_map_ims/tiles/ew/scale3/tile_2_3.jpg"));
		afmap.put("NEW MEXICO", new StateInfo("NM", SLC, "tfr_map_ims/tiles/reg/scale3/tile_2_3.jpg"));
		// North West
		afmap.put("WASHINGTON", new StateInfo("WA", SFO, "tfr_map_ims/tiles/reg/scale3/tile_1_1.jpg"));
		afmap.put("OREGON", new StateInfo("OR", SFO, "tfr_map_ims/tiles/ns/scale3/tile_1_2.jpg"));
		// South West
		afmap.put("CALIFORNIA", new StateInfo("CA", SFO, "tfr_map_ims/tiles/cc/scale2/tile_1_2.jpg"));

		// Hawaii
		afmap.put("HAWAII", new StateInfo("HI", HAW, "tfr_map_ims/hawaii_tiles/reg/scale1/overview.jpg"));
	}

	/**
	 * Display switches; together with tfrs they decide in setUpdates whether the background update
	 * thread runs.
	 */
	private boolean showRadar = false;
	private boolean loopRadar = false;
	private boolean showPireps = false;
	private boolean showLightning = false;
	private int metarsMask = 0;
	/**
	 * -1 means winds off, 0 means surface winds taken from METARs, and a positive value is the
	 * winds-aloft altitude in feet that getWinds filters on.
	 */
	private int showWindsAlt = -1;
	private int airSigmetMask = 0;

	public int weatherLayerResource = -1;
	/**
	 * Whether this is set when a cache-only load starts decides, in updateFromCacheIfNeeded,
	 * whether a later call must load from cache again.
	 */
	public WeatherLayer weatherLayer;

	protected Database db;
	protected ImageViewer iv = null;
	/**
	 * Finished wind estimates keyed by getLocKey strings; every access locks this map, since the
	 * estimator thread writes it while callers of getWind read it.
	 */
	private TreeMap<String, Wind> wndEstimatesCache = new TreeMap<String, Wind>();
	/**
	 * Scratch maps used only by the estimator thread, keyed by distance in meters, so firstKey is
	 * the nearest sample and lastKey the farthest.
	 */
	private TreeMap<Double, Wind> wndSamplesBelow = new TreeMap<Double, Wind>();
	private TreeMap<Double, Wind> wndSamplesAbove = new TreeMap<Double, Wind>();
	/**
	 * NOTAM lists per airport; the map is locked while a list is looked up or created, and each
	 * list is locked while it is read or extended.
	 */
	private HashMap<String, LinkedList<NOTAM>> notams = new HashMap<String, LinkedList<NOTAM>>();
	private String flightPlanPath;
	private Boundary flightPlanBoundary;

	protected Metars metars = new Metars();
	protected boolean supportsAirSigmets = false;
	protected Winds winds = new Winds();
	protected LocationData<Pirep> pireps = new LocationData<Pirep>();
	protected LinkedList<AIRSIGMET> airSigMets = new LinkedList<AIRSIGMET>();
	protected Tafs tafs = new Tafs();
	protected TfrSet tfrs;

	/**
	 * Map an airport ICAO to the station whose report is used for it; a station known to report
	 * maps to itself, and an airport without reports maps to the nearest one found by the radius
	 * fetch.
	 */
	protected HashMap<String,String> icao2taf = new HashMap<String, String>();
	protected HashMap<String,String> icao2metar = new HashMap<String, String>();

	protected String logTag = getClass().getSimpleName();

	private WeatherUpdateThread updateThread;
	/**
	 * Hours of history asked for in the per-airport METAR and TAF queries.
	 */
	private final int historyHours = 12;
	/**
	 * A concurrent queue because getWind callers add requests while the estimator thread drains
	 * it.
	 */
	private Queue<WindEstimateRequest> windEstimatorQueue = new ConcurrentLinkedQueue<WindEstimateRequest>();
	private WindEstimatorThread windEstimatorThread = null;

	/**
	 * Working copy of the TFR file in the app directory; updateTfrs copies the cached download
	 * here and loadTfrs parses it.
	 */
	protected File tfrFile;
	protected BaseActivity baseActivity;

	/**
	 * Supplied by the owner and run by refreshMap after data changes; it may be null.
	 */
	private Runnable refreshMap;

	private CacheOnlyUpdateThread cacheUpdateThread = null;
	/**
	 * Set by the cache-only thread when it finishes, or directly by updateFromCacheIfNeeded when
	 * no new load is needed.
	 */
	private boolean cacheUpdateDone = false;

	/**
	 * Probes the alternate server once at construction so the first requests already use the
	 * chosen base.
	 */
	public Weather(BaseActivity baseActivity, Runnable refreshMap, Database db) {
		this.baseActivity = baseActivity;
		this.db = db;
		tfrFile = new File(baseActivity.paths.dir, "tfr.xml");
		this.refreshMap = refreshMap;
		Weather.updateBcawsAvailable(System.currentTimeMillis());
	}

	/**
	 * Joins only the visible AIR/SIGMETs, turning each ';' into a line break and leaving a blank
	 * line between entries; an empty list gives an empty string.
	 */
	public String getAirSigmetText() {
		StringBuilder sb = new StringBuilder();
		if (airSigMets != null) {
			for (AIRSIGMET sigmet : airSigMets) {
				if (sigmet.visible) {
					sb.append(sigmet.text.replace(';', '\n'));
					sb.append("\n\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Blank or null text gives null, so failed or empty fetches never reach the store.
	 */
	protected Tafs.Taf cacheTaf(final String raw) {
		if (raw == null || raw.trim().isEmpty()) return null;
		return cacheTaf(new Tafs.Taf(raw.trim()));
	}

	/**
	 * Stores the TAF under its airport, replacing any earlier one, then redraws the map.
	 */
	protected Tafs.Taf cacheTaf(Tafs.Taf taf) {
		if (taf == null || taf.raw.trim().isEmpty()) return null;
		tafs.put(taf.airport, taf);
		refreshMap();
		return taf;
	}

	public LinkedList<Metar> getMetars(Boundary bounds) {
		return metars.getForBoundary(bounds);
	}

	/**
	 * Blank or null text gives null, so an empty fetch result is never stored.
	 */
	protected Metar cacheMetar(final String raw) {
		if (raw == null || raw.trim().isEmpty()) return null;
		return cacheMetar(new Metar(raw.trim()));
	}

	/**
	 * Adds airport position, priority and altitude before storing, then returns whatever the store
	 * now holds for that airport rather than the argument itself.
	 */
	protected Metar cacheMetar(Metar metar) {
		if (metar == null || metar.raw.trim().isEmpty()) return null;
		metars.updateMetar(supplementMetarData(metar));
		metar = metars.getMetar(metar.airport);
		refreshMap();
		return metar;
	}

	protected void cacheMetars(ArrayList<Metar> metarList) {
		cacheMetars(metarList, false, null);
	}

	protected void cacheMetars(ArrayList<Metar> metarList, boolean clear) {
		cacheMetars(metarList, clear, null);
	}

	protected Metar cacheMetars(ArrayList<Metar> metarList, String icao) {
		return cacheMetars(metarList, false, icao);
	}
	/**
	 * With clear set the store is replaced by the new list, otherwise the new reports are merged
	 * in; the report for icao is returned only when one is given.
	 */
	protected Metar cacheMetars(ArrayList<Metar> metarList, boolean clear, String icao) {
		metarList = supplementMetarData(metarList);
		if (clear) {
			metars.setMetars(metarList);
		} else {
			metars.updateMetars(metarList);
		}
		return icao != null?metars.getMetar(icao):null;
	}

	/**
	 * Looks up all airports in one batch call. Reports whose airport is not found are dropped, and
	 * a null or empty lookup yields an empty list.
	 */
	protected ArrayList<Metar> supplementMetarData(ArrayList<Metar> metarList) {
		HashSet<String> icaos = new HashSet<String>();
		ArrayList <Metar> newMetarList = new ArrayList<>();
		for (int i = 0; i < metarList.size(); i++) {
			icaos.add(metarList.get(i).airport);
		}
		HashMap<String, BaseActivity.AirportBasics> airportBasics = baseActivity.getAirportBasics(icaos);
		if (airportBasics != null && airportBasics.size() > 0) {
			for (Metar metar : metarList) {
				if (airportBasics.containsKey(metar.airport)) {
					newMetarList.add(supplementMetarData(metar, airportBasics.get(metar.airport), icao2metar));
				}
			}
		}
		return newMetarList;
	}

	/**
	 * Skips the lookup when the report already carries valid supplemental data; otherwise a report
	 * for an unknown airport comes back null.
	 */
	protected Metar supplementMetarData(Metar metar) {
		if (metar == null || metar.isValidSupplementalData()) return metar;
		BaseActivity.AirportBasics airportBasics = baseActivity.getAirportBasics(metar.airport);
		return supplementMetarData(metar, airportBasics, icao2metar);
	}

	/**
	 * Copies the airport's position, priority and altitude into the report and registers the
	 * reporting airport as its own source in icaoMap if it has no entry yet. Returns null when the
	 * airport is unknown.
	 */
	protected static Metar supplementMetarData(Metar metar, BaseActivity.AirportBasics airportBasics, HashMap<String,String> icaoMap) {
		if (airportBasics == null) return null;
		metar.lat = airportBasics.lat;
		metar.lon = airportBasics.lon;
		metar.priority = airportBasics.priority;
		metar.alt = airportBasics.alt;
		if (icaoMap != null) {
			if (!icaoMap.containsKey(metar.airport)) {
				icaoMap.put(metar.airport, metar.airport);
			}
		}
		return metar;
	}

	public LinkedList<Pirep> getPireps(Boundary bounds) {
		return pireps.getForBoundary(bounds);
	}

	/**
	 * Callback interfaces; every result is delivered on the activity's handler, and a null result
	 * means nothing could be found or fetched.
	 */
	public static interface MetarComplete {
		void onMetarComplete(Metar metar);
	}

	public static interface MetarHistoryComplete {
		void onMetarHistoryComplete(String history);
	}

	public static interface TafComplete {
		void onTafComplete(Taf taf);
	}

	public  static interface FreezingLevelComplete {
		void onFreezingLevelComplete(int altFt);
	}

	public  static interface AreaForecastComplete {
		void onAreaForecastComplete(Spannable forecast);
	}

	/**
	 * A cached report is delivered at once and the fetch then only refreshes the store; the
	 * callback is kept for the background result only when nothing was cached. Offline with
	 * nothing cached, it is called with null right away.
	 */
	public void getMetar(final AirportBasics airport, final double radius, final MetarComplete onComplete) {
		final String metarIcao = icao2metar.get(airport.icao);
		Metar metar = metars.getMetar(metarIcao);
		if (metar != null) completeMetar(metar, onComplete);
		final MetarComplete onCompleteRetain = metar == null ? onComplete : null;

		if (NetworkState.internet()) {
			BaseActivity.backgroundTaskShort(new Thread("Fetch METAR by coordinates") {
				public void run() {
					// A known source station is fetched directly; otherwise the nearest station
					// within radius is searched, which also records the mapping for the next call.
					if (metarIcao != null) {
						completeMetar(fetchMetar(metarIcao), onCompleteRetain);
					} else {
						completeMetar(fetchMetar(airport, radius), onCompleteRetain);
					}
				}
			});
		} else {
			if (onCompleteRetain != null) onCompleteRetain.onMetarComplete(null);
		}
	}

	/**
	 * Fetches when nothing is cached, even offline, or when online and the cached report is stale.
	 * With a cached report the callback fires once, with the cached value.
	 */
	public void getMetar(final String ICAO, final MetarComplete onComplete) {
		Metar metar = metars.getMetar(ICAO);
		if (metar != null) completeMetar(metar, onComplete);
		final MetarComplete onCompleteRetain =	 (metar == null) ? onComplete : null;

		if (metar == null || NetworkState.internet() && metar.getMetarParser().isStale()) {
			BaseActivity.backgroundTaskShort(new Thread("Fetch METAR by ICAO") {
				public void run() {
					completeMetar(fetchMetar(ICAO), onCompleteRetain);
				}
			});
		} else {
			if (onCompleteRetain != null) onCompleteRetain.onMetarComplete(null);
		}
	}

	/**
	 * History is only fetched for airports already known in icao2metar and while online; otherwise
	 * a non-null callback gets null at once.
	 */
	public void getMetarHistory(final String icao, final MetarHistoryComplete onComplete) {
		if ((icao2metar.get(icao) != null) && NetworkState.internet()) {
			BaseActivity.backgroundTaskShort(new Thread("Fetch METAR History") {
				public void run() {
					final String textHistoryMetars = fetchMetarHistory(icao);
					getHandler().post(new Runnable() {
						public void run() {
							onComplete.onMetarHistoryComplete(textHistoryMetars);
						}
					});
				}
			});
		} else {
			if (onComplete != null) onComplete.onMetarHistoryComplete(null);
		}
	}


	/**
	 * Same flow as the coordinate METAR lookup: the cached TAF is delivered first and the callback
	 * is kept for the fetch only when none was cached.
	 */
	public void getTaf(final AirportBasics airport, final double radius, final TafComplete onComplete) {
		final String tafIcao = icao2taf.get(airport.icao);
		Taf taf = tafs.get(tafIcao);
		if (taf != null) completeTaf(taf, onComplete);
		final TafComplete onCompleteRetain =	 (taf == null) ? onComplete : null;

		if (NetworkState.internet()) {
			BaseActivity.backgroundTaskShort(new Thread("Fetch TAF by coordinates") {
				public void run() {
					if (tafIcao != null) {
						completeTaf(fetchTaf(tafIcao), onCompleteRetain);
					} else {
						completeTaf(fetchTaf(airport, radius), onCompleteRetain);
					}
				}
			});
		} else {
			if (onCompleteRetain != null) onCompleteRetain.onTafComplete(null);
		}
	}

	/**
	 * Fetches when nothing is cached or when online and the cached TAF is stale, mirroring the
	 * ICAO METAR lookup.
	 */
	public void getTaf(final String icao, final TafComplete onComplete) {

		Taf taf = tafs.get(icao);
		if (taf != null) completeTaf(taf, onComplete);
		final TafComplete onCompleteRetain =	 (taf == null) ? onComplete : null;

		if (taf == null || NetworkState.internet() && taf.getTafParser().isStale()) {
			BaseActivity.backgroundTaskShort(new Thread("Fetch TAF by ICAO") {
				public void run() {
					completeTaf(fetchTaf(icao), onCompleteRetain);
				}
			});
		} else {
			if (onCompleteRetain != null) onCompleteRetain.onTafComplete(null);
		}
	}

	/**
	 * Posts -1 to the callback on the handler for any position; no lookup is made here.
	 */
	public void getFreezingLevel(double latitude, double longitude, FreezingLevelComplete onComplete) {
		final int freezingLevelFt = -1;
		final FreezingLevelComplete onCompleteRetain = onComplete;
		getHandler().post(new Runnable() {
			public void run() {
				onCompleteRetain.onFreezingLevelComplete(freezingLevelFt);
			}
		});
	}


	/**
	 * Fetches in a background task and always posts the result, which may be null, on the handler.
	 */
	public void getAreaForecast(final String icao, final AreaForecastComplete onComplete) {
		BaseActivity.backgroundTaskShort(new Thread("Fetch Area Forecast") {
			public void run() {
				final  Spannable forecast = fetchAreaForecast(icao);
				getHandler().post(new Runnable() {
					public void run() {
						onComplete.onAreaForecastComplete(forecast);
					}
				});
			}
		});
	}

	/**
	 * Returns null when the airport is unknown or its state has no forecast area. The page is read
	 * through the file cache, and only text inside pre blocks is kept.
	 */
	protected Spannable fetchAreaForecast(final String icao) {
		final AirportBasics airportBasics = baseActivity.getAirportBasics(icao);
		if (airportBasics == null) return null;

		final String area = closestAreaForecast(airportBasics.location);
		String stateAbbr = stateAbbreviation(airportBasics.location);

		if (area == null) return null;

		final String url = "https://aviationweather.gov/products/fa/" + area;

		Spannable result = null;
		FileCache.CacheFileStream stream = BaseActivity.fileCache.getCacheBackedHttpUrlStream(url);
		if (stream != null) {
			// Locking the cached file keeps other readers of the same cache file from reading it
			// while it is parsed here.
			synchronized (stream.file) {
				BufferedReader br = new BufferedReader(new InputStreamReader(stream), 8192);

				try {
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					String line;
					boolean withinPre = false;
					boolean highlightNext = false;
					boolean mentionedTargetArea = false;
					int highlightStart = 0;

					while ((line = br.readLine()) != null) {
						// Lines inside a pre block keep their indentation; outside they are
						// trimmed so a tag with leading spaces is still found.
						if (!withinPre) line = line.trim();
						if (line.toLowerCase().startsWith("<pre>")) {
							// Keeps any text that follows the opening tag on the same line.
							ssb.append(line.substring(5) + "\n");
							withinPre = true;
						} else if (line.toLowerCase().startsWith("</pre>")) {
							ssb.append("\n");
							withinPre = false;
						} else if (withinPre) {
							// A line of "." or "...." closes a section. If that section's header
							// named the airport's state, everything from the header to here is
							// made bold; the next line is then treated as a new header.
							if (line.equals(".") || line.equals("....")) {
								if (mentionedTargetArea) {
									ssb.setSpan(new StyleSpan(Typeface.BOLD), highlightStart,
											ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								highlightNext = true;
								mentionedTargetArea = false;
							} else if (highlightNext) {
								// Headers starting with SEE or SYNOPSIS never start a highlight.
								// For others the header is split on spaces and matched exactly
								// against the abbreviation, so "OK TX" matches "TX" but "TX/OK"
								// does not.
								if (!line.startsWith("SEE") && !line.startsWith("SYNOPSIS")) {
									highlightStart = ssb.length();
									String[] tokens = line.split(" ");
									if (stateAbbr != null) {
										for (int i = 0; i < tokens.length; i++)
											if (stateAbbr.equals(tokens[i])) mentionedTargetArea = true;
									}
								}
								highlightNext = false;
							}

							ssb.append(line + "\n");
						}
					}

					// An empty page gives null rather than an empty text.
					if (ssb.length() > 0) result = ssb;

				} catch (Exception e) {
					e.printStackTrace();
					BaseActivity.fileCache.deleteCache(url);
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Maps a location such as "AUSTIN, TEXAS" to the forecast area name through the state's area
	 * index; unknown states give null.
	 */
	public static String closestAreaForecast(String location) {
		StateInfo state = getStateInfo(location);
		String result = null;
		if (state != null) {
			result = areas[state.area];
		}
		return result;
	}

	/**
	 * Returns the map tile path for the location's state, or null when the state is unknown.
	 */
	public static String closestTFR(String location) {
		StateInfo state = getStateInfo(location);
		String result = null;
		if (state != null) {
			result = state.tile;
		}
		return result;
	}

	private String stateAbbreviation(String location) {
		StateInfo state = getStateInfo(location);
		String result = null;
		if (state != null) {
			result = state.abbr;
		}
		return result;
	}

	/**
	 * The location must split on ", " into exactly two parts. "AUSTIN, TEXAS" is found by name,
	 * "AUSTIN, TX" falls back to a scan of abbreviations, and "A, B, C" gives null.
	 */
	private static StateInfo getStateInfo(String location) {
		if (location != null) {
			String tokens[] = location.split(", ");
			if (tokens.length == 2) {
				String stateName = tokens[1].trim().toUpperCase();
				StateInfo state = afmap.get(stateName);
				if (state == null) {
					for (String key : afmap.keySet()) {
						if (afmap.get(key).abbr.equalsIgnoreCase(stateName)) {
							state = afmap.get(key);
							break;
						}
					}
				}
				return state;
			}
		}
		return null;
	}

	/**
	 * NOTAMs already stored for the airport are copied under the list lock and posted without a
	 * network call. Otherwise they are downloaded once; the callback is posted only when at least
	 * one NOTAM was read, so a failed download never calls it.
	 */
	public void getNotams(final String navaid, final NotamsComplete onComplete) {
		final LinkedList<NOTAM> db_notams = notams.get(navaid);
		if (db_notams != null) {
			synchronized (db_notams) {
				final ArrayList<NOTAM> result = new ArrayList<NOTAM>(db_notams.size());
				for (NOTAM notam : db_notams) {
					result.add(notam);
				}
				getHandler().post(new Runnable() {
					public void run() {
						onComplete.onNotamsComplete(result);
					}
				});
			}
		} else {
			BaseActivity.backgroundTaskShort(new  Thread("Fetch NOTAMs") {
				public void run() {
					final LinkedList<NOTAM> result = new LinkedList<NOTAM>();
					final String url = getUrlNotams() + "?icao=" + navaid;
					final FileCache.CacheFileStream stream =
							BaseActivity.fileCache.getCacheBackedHttpUrlStream(url, true, baseActivity, false);

					if (stream != null) {
						synchronized (stream.file) {
							BufferedReader br = new BufferedReader(new InputStreamReader(stream));
							String l;
							String text = "";
							try {
								// A line of "-" separates NOTAMs; text is built with a leading
								// line break per line, and blank entries are dropped.
								while ((l = br.readLine()) != null) {
									// On a login page the collected NOTAMs are discarded and the
									// loop stops. The login notice left in text is then stored
									// below as the only NOTAM for the airport.
									if (l.contains("loginform")) {
										text = "Login required for data access.\n";
										result.clear();
										break;
									} else if ("-".equals(l)) {
										if (!text.trim().isEmpty()) {
											NOTAM notam = new NOTAM(navaid, text);
											result.add(notam);
											addNOTAM(navaid, notam);
										}
										text = "";
									} else {
										text = text + "\n" + l;
									}
								}

								if (!text.trim().isEmpty()) {
									NOTAM notam = new NOTAM(navaid, text);
									result.add(notam);
									addNOTAM(navaid, notam);
								}

								if (result.size() > 0) {
									getHandler().post(new Runnable() {
										public void run() {
											onComplete.onNotamsComplete(result);
										}
									});
								}

								Log.v(logTag, "Downloaded " + result.size() + " NOTAMs");
							} catch (Exception e) {
								// A read failure asks the file cache to delete this URL's entry
								// and posts no callback.
								BaseActivity.fileCache.deleteCache(url);
								Log.w(logTag, "Cannot update NOTAMs");
							} finally {
								try {
									br.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Returns null instead of an empty string when no line matched the airport.
	 */
	protected String fetchMetarHistory(final String icao) {
		String text = fetchTafMetarItems(Weather.getUrlGovWxBase()
				+ "dataSource=metars&requestType=retrieve&format=csv"
				+ "&fields=raw_text"
				+ "&hoursBeforeNow=" + historyHours
				+ "&stationString=" + icao, icao);
		if (text != null && text.isEmpty()) text = null;
		return text;
	}

	/**
	 * Asks for the most recent report within historyHours and stores it; an empty result stores
	 * nothing and returns null.
	 */
	protected Metar fetchMetar(final String icao) {
		String metarData = fetchTafMetarItems(Weather.getUrlGovWxBase()
				+ "dataSource=metars&requestType=retrieve&format=csv"
				+ "&fields=raw_text&"
				+ "hoursBeforeNow=" + historyHours
				+ "&mostRecent=true"
				+ "&stationString=" + icao, icao);
		return cacheMetar(metarData);
	}

	/**
	 * Picks the nearest reporting station within radius, breaking distance ties by the younger
	 * report. A line whose airport is unknown or unparsable throws and is skipped by the empty
	 * catch.
	 */
	protected Metar fetchMetar(final AirportBasics airport, final double radius) {
		String metarData = fetchTafMetarItems(Weather.getUrlGovWxBase()
				+ "dataSource=metars&requestType=retrieve&format=csv"
				+ "&fields=raw_text"
				+ "&hoursBeforeNow=3"
				+ "&radialDistance=" + radius + ";" + airport.lon + "," + airport.lat, null);
		String[] metarLines = metarData == null ? new String[0] : metarData.split("\n");

		Metar result = null;
		Metar metar = null;
		double best_dist = -1;
		int best_metar_age = Integer.MAX_VALUE;
		GeoPoint apCoord = new GeoPoint(airport.lat, airport.lon);

		for (String l : metarLines) {
			if (!l.isEmpty()) {
				try {
					metar = new Metar(l.trim());
					AirportBasics metarAirport = baseActivity.getAirportBasics(metar.airport);
					GeoPoint metarCoord = new GeoPoint(metarAirport.lat, metarAirport.lon);
					double dist = apCoord.distanceToM(metarCoord);
					int metar_age = metar.getMetarParser().getAge();
					if (best_dist < 0 || best_dist > dist || (best_dist == dist
							&& metar_age < best_metar_age)) {
						result = metar;
						best_dist = dist;
						best_metar_age = metar_age;
					}

					// Every station that is best so far is recorded as reporting for itself.
					if (!icao2metar.containsKey(result.airport)) {
						icao2metar.put(result.airport, result.airport);
					}
				} catch (Exception e) {
				}
			}
		}

		// When the nearest station differs from the requested airport and the airport has no
		// mapping yet, the airport is mapped to that station so later lookups fetch it by ICAO.
		if (result != null && !result.airport.equals(airport.icao) &&
				!icao2metar.containsKey(airport.icao)) {
				icao2metar.put(airport.icao, result.airport);
		}
		return cacheMetar(result);
	}

	/**
	 * Asks for the most recent TAF within historyHours and stores it; an empty result returns
	 * null.
	 */
	protected Taf fetchTaf(final String icao) {
		String tafData = fetchTafMetarItems(Weather.getUrlGovWxBase()
				+ "dataSource=tafs&requestType=retrieve&format=csv"
				+ "&fields=raw_text&"
				+ "hoursBeforeNow=" + historyHours
				+ "&mostRecent=true"
				+ "&stationString=" + icao, icao);
		return cacheTaf(tafData);
	}

	/**
	 * Same nearest-station search as the METAR version, with the choice stored in icao2taf.
	 */
	protected Taf fetchTaf(final AirportBasics airport, final double radius) {
		String tafData = fetchTafMetarItems(Weather.getUrlGovWxBase()
				+ "dataSource=tafs&requestType=retrieve&format=csv"
				+ "&fields=raw_text"
				+ "&hoursBeforeNow=3"
				+ "&radialDistance=" + radius + ";" + airport.lon + "," + airport.lat, null);
		String[] tafLines = tafData == null ? new String[0] : tafData.split("\n");

		Taf result = null;
		Taf taf = null;
		double best_dist = -1;
		int best_taf_age = Integer.MAX_VALUE;
		GeoPoint apCoord = new GeoPoint(airport.lat, airport.lon);

		for (String l : tafLines) {
			if (!l.isEmpty()) {
				try {
					taf = new Taf(l.trim());
					AirportBasics tafAirport = baseActivity.getAirportBasics(taf.airport);
					GeoPoint tafCoord = new GeoPoint(tafAirport.lat, tafAirport.lon);
					double dist = apCoord.distanceToM(tafCoord);
					int taf_age = taf.getTafParser().getAge();
					if (best_dist < 0 || best_dist > dist || (best_dist == dist
							&& taf_age < best_taf_age)) {
						result = taf;
						best_dist = dist;
						best_taf_age = taf_age;
					}

					if (!icao2taf.containsKey(result.airport)) {
						icao2taf.put(result.airport, result.airport);
					}
				} catch (Exception e) {
				}
			}
		}
		if (result != null && !result.airport.equals(airport.icao) &&
				!icao2taf.containsKey(airport.icao)) {
			icao2taf.put(airport.icao, result.airport);
		}
		return cacheTaf(result);
	}

	/**
	 * Returns the matching lines joined by line breaks, an empty string when none match, and null
	 * when no stream opens or reading fails.
	 */
	private String fetchTafMetarItems(final String url, String icao) {
		String content = null;
		FileCache.CacheFileStream stream =
				BaseActivity.fileCache.getCacheBackedHttpUrlStream(url);
		if (stream != null) {
			synchronized (stream.file) {
				BufferedReader br = new BufferedReader(new InputStreamReader(stream), 8192);
				try {
					StringBuilder sb = new StringBuilder();
					String l;
					int lineNo = 0;
					while ((l = br.readLine()) != null) {
						// The first six lines, numbered 0 to 5, are always skipped; after that a
						// line is kept when no icao filter is given or when it contains the icao
						// anywhere.
						if (lineNo > 5 && (icao == null || l.contains(icao))) {
							if (sb.length() > 0) {
								sb.append("\n");
							}
							// Cuts each kept line at its first comma, so "KXYZ 121853Z ...,,"
							// keeps only "KXYZ 121853Z ...".
							l = l.replaceAll(",.*$", "");
							sb.append(l.trim());
						}
						lineNo++;
					}
					content = sb.toString();
				} catch (Exception e) {
					e.printStackTrace();
					BaseActivity.fileCache.deleteCache(url);
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} // synchronized(stream.file)
		}

		return content;
	}

	/**
	 * At a positive altitude returns winds-aloft samples at exactly that altitude inside bounds;
	 * at 0 returns surface winds taken from METARs in bounds; at -1, the off state, returns an
	 * empty list.
	 */
	public LinkedList<Wind> getWinds(Boundary bounds) {
		LinkedList<Wind> filteredWinds = new LinkedList<Winds.Wind>();
		int alt = getWindAltitude();
		if (alt > 0 && winds != null) {
			Collection<Wind> winds = this.winds.getWinds();
			for (Wind wind : winds) {
				if (wind != null && wind.alt == alt && bounds.containsPoint(wind.lat, wind.lon)) {
					filteredWinds.add(wind);
				}
			}
		} else if (alt == 0) {
			LinkedList<Metar> metarList = getMetars(bounds);
			for (Metar metar : metarList) {
				if (metar.getWind() != null) {
					filteredWinds.add(metar.getWind());
				}
			}
		}
		return filteredWinds;
	}
	/**
	 * Estimates the wind for a leg at the midpoint between its ends.
	 */
	public Wind getWind(GeoPoint start, GeoPoint end, boolean weightToDestination) {
		GeoPoint midPoint = GeoPoint.getMidPoint(start, end);
		return getWind(midPoint, weightToDestination);
	}
	/**
	 * Returns a cached estimate or null. On a miss with positive altitude it queues a request and
	 * starts the estimator thread if none runs, so a later call for the same exact location can
	 * find the result.
	 */
	public Wind getWind(final GeoPoint location, boolean weightToDestination) {
		String locKey = getLocKey(location);
		Wind result = null;
		if (locKey != null) {
			synchronized (wndEstimatesCache) {
				result = wndEstimatesCache.get(locKey);
			}
			if (result == null && location.alt > 0) {
				windEstimatorQueue.offer(new WindEstimateRequest(locKey, location, weightToDestination));
				if (windEstimatorThread == null) {
					windEstimatorThread = BaseActivity.backgroundTaskLong(new WindEstimatorThread());
				}
			}
		}
		return result;
	}

	/**
	 * One queued estimate: the cache key, the location, and the weightToDestination flag, which
	 * decides whether several samples may be blended.
	 */
	private class WindEstimateRequest {
		String key;
		GeoPoint loc;
		boolean estimate;

		WindEstimateRequest(String key, GeoPoint loc, boolean estimate) {
			this.key = key;
			this.loc = loc;
			this.estimate = estimate;
		}
	}

	/**
	 * Uses the exact coordinate doubles, so only a request for an identical position and altitude
	 * reuses an estimate.
	 */
	private String getLocKey(GeoPoint loc) {
		if (loc == null) return null;
		return Double.toString(loc.lat) + "," + Double.toString(loc.lon) + "," + Double.toString((loc.alt));
	}

	/**
	 * Runs until exit is set, draining the request queue and then sleeping one second between
	 * passes.
	 */
	private class WindEstimatorThread extends Thread {
		public volatile boolean exit = false;

		public WindEstimatorThread() {
			super("Wind Estimator Thread");
		}

		@Override
		public void run() {
			super.run();

			do {
				Collection<Wind> wnds = winds == null ? null : winds.getWinds();
				// Without any winds-aloft samples pending requests are dropped, and the next
				// getWind call for the same location queues it again.
				if (wnds == null || wnds.size() == 0) windEstimatorQueue.clear();

				WindEstimateRequest rq;
				while ((rq = windEstimatorQueue.poll()) != null) {
					Wind est = null;
					synchronized (wndEstimatesCache) {
						// A location estimated while waiting in the queue is skipped.
						if (wndEstimatesCache.containsKey(rq.key)) {
							continue;
						}
					}

					wndSamplesBelow.clear();
					wndSamplesAbove.clear();
					// Sentinels in meters, well outside any real altitude, so the first sample on
					// each side always wins; they also mark an empty side in the threshold checks
					// below.
					double samplesBelowMaxAlt = -100000;
					double samplesAboveMinAlt = 100000;
					final int MAX_WIND_SAMPLES_PER_SIDE = 3;
					final double MAX_WIND_SAMPLES_RANGE_NM = 100;
					int maxSamplesPerSide = MAX_WIND_SAMPLES_PER_SIDE;

					for (Wind t : wnds) {
						// Sample altitudes are in feet and turned into meters, the unit of the
						// request altitude.
						double t_alt = t.alt * 0.3048;
						// A sample further in altitude from the target than the best level already
						// found on its side is ignored.
						if (t_alt < samplesBelowMaxAlt || t_alt > samplesAboveMinAlt) continue;
						GeoPoint tgp = new GeoPoint(t.lat, t.lon, t_alt);
						// Location.distanceTo gives meters, so the range check compares against
						// 100 NM = 185,200 m and the close check against 5 NM = 9,260 m.
						Double dist = (double) rq.loc.asLocation().distanceTo(tgp.asLocation());
						if (dist <= MAX_WIND_SAMPLES_RANGE_NM * 1852) { // convert naut miles to meters
							// Once a sample is within 5nm (or no estimate is wanted), keep a single sample per side
							if (!rq.estimate || dist <= 5 * 1852) maxSamplesPerSide = 1;
							// A closer altitude level clears the side before adding, so each side
							// keeps only samples from the single nearest level, at most
							// maxSamplesPerSide of them, with the farthest dropped first.
							if (t_alt <= rq.loc.alt) {
								if (t_alt > samplesBelowMaxAlt) {
									wndSamplesBelow.clear();
								}
								wndSamplesBelow.put(dist, t);
								samplesBelowMaxAlt = t_alt;
								while (wndSamplesBelow.size() > maxSamplesPerSide) {
									wndSamplesBelow.remove(wndSamplesBelow.lastKey());
								}
							} else if (t_alt > rq.loc.alt) {
								if (t_alt < samplesAboveMinAlt) {
									wndSamplesAbove.clear();
								}
								wndSamplesAbove.put(dist, t);
								samplesAboveMinAlt = t_alt;
								while (wndSamplesAbove.size() > maxSamplesPerSide) {
									wndSamplesAbove.remove(wndSamplesAbove.lastKey());
								}
							}
						}
					}

					// If we have alt+/-510ft then use that
					final double ALT_THRESH_FT = 510;
					// A side within 510 ft (155.4 m) of the target wins and the other side is
					// cleared, the lower side checked first. Without the estimate flag, the side
					// nearer in altitude is kept even when both are farther away.
					if (rq.loc.alt - samplesBelowMaxAlt <= ALT_THRESH_FT * 0.3048
							|| (!rq.estimate && rq.loc.alt - samplesBelowMaxAlt <= samplesAboveMinAlt - rq.loc.alt)) {
						wndSamplesAbove.clear();
					} else if (samplesAboveMinAlt - rq.loc.alt <= ALT_THRESH_FT * 0.3048
							|| (!rq.estimate && rq.loc.alt - samplesBelowMaxAlt > samplesAboveMinAlt - rq.loc.alt)) {
						wndSamplesBelow.clear();
					}

					// If we have only one sample, use it
					int totalSamples = wndSamplesBelow.size() + wndSamplesAbove.size();
					// A single sample is cached as it is, with no interpolation.
					if (totalSamples == 1) {
						if (wndSamplesBelow.size() > 0) {
							est = wndSamplesBelow.get(wndSamplesBelow.firstKey());
						} else {
							est = wndSamplesAbove.get(wndSamplesAbove.firstKey());
						}
						// Otherwise, run the estimation algorithm
					} else if (totalSamples > 1) {
						double weightBelow = 1;
						double weightAbove = 1;
						// With both sides present, each side gets a share by how near its level is
						// to the target. Example with one sample each at 3000 ft and 6000 ft and a
						// target of 4000 ft: below gets 2 * 2000 / 3000 = 1.33, above 2 * 1000 /
						// 3000 = 0.67.
						if (wndSamplesBelow.size() > 0 && wndSamplesAbove.size() > 0) {
							// Adjust the weights according to the distance
							double interpolationIntervalAlt = samplesAboveMinAlt - samplesBelowMaxAlt;
							double ratioToAbove = (samplesAboveMinAlt - rq.loc.alt) * totalSamples / interpolationIntervalAlt;
							weightBelow = ratioToAbove / wndSamplesBelow.size();
							double ratioToBelow = totalSamples * (rq.loc.alt - samplesBelowMaxAlt) / interpolationIntervalAlt;
							weightAbove = ratioToBelow / wndSamplesAbove.size();
						}

						// Pull out of the map the belows and weight them according to the distance from the target
						double wndX = 0;
						double wndY = 0;
						// Within both sides, nearer samples weigh more through 1 - dist /
						// totalDist. With equal distances each ratio is 0.5, and dividing by
						// totalSamples - 1 = 1 gives 67% for below and 33% for above in the
						// example.
						double totalDist = 0;
						// Add up the total distance: we will normalize the weights
						for (HashMap.Entry<Double, Wind> w : wndSamplesBelow.entrySet()) {
							totalDist += w.getKey();
						}
						for (HashMap.Entry<Double, Wind> w : wndSamplesAbove.entrySet()) {
							totalDist += w.getKey();
						}
						String sources = "";
						for (HashMap.Entry<Double, Wind> w : wndSamplesBelow.entrySet()) {
							double distRatio = 1 - w.getKey() / totalDist;
							Wind t = w.getValue();
							double totalWeight = weightBelow * distRatio / (totalSamples - 1);
							// Direction is turned from compass degrees into a math angle, so wind
							// is summed as x and y vector parts; 270 at 20 knots becomes x = -20,
							// y = 0.
							double angle = Math.toRadians(90 - t.winddir);
							wndX += t.windspd * totalWeight * Math.cos(angle);
							wndY += t.windspd * totalWeight * Math.sin(angle);
							// Each source line records the station, altitude, wind and its weight
							// in percent for the estimate's note.
							sources += String.format("\n%s  %5dft  %03d@%02d  %d%%",
									t.airport, t.alt, t.winddir, t.windspd, (int) Math.round(100 * totalWeight));
						}
						for (HashMap.Entry<Double, Wind> w : wndSamplesAbove.entrySet()) {
							double distRatio = 1 - w.getKey() / totalDist;
							Wind t = w.getValue();
							double totalWeight = weightAbove * distRatio / (totalSamples - 1);
							double angle = Math.toRadians(90 - t.winddir);
							wndX += t.windspd * totalWeight * Math.cos(angle);
							wndY += t.windspd * totalWeight * Math.sin(angle);
							sources += String.format("\n%s  %5dft  %03d@%02d  %d%%",
									t.airport, t.alt, t.winddir, t.windspd, (int) Math.round(100 * totalWeight));
						}
						int ftAlt = (int) Math.round(rq.loc.alt * 3.280839895);
						// Turns the summed vector back into a compass direction; x = -20, y = 0
						// gives 90 - 180 = -90 before normalizeDirectionInt.
						int dir = GeoPoint.normalizeDirectionInt(90 - (float) Math.toDegrees(Math.atan2(wndY, wndX)));
						int spd = Math.round((float) Math.sqrt(wndX * wndX + wndY * wndY));
						est = new Wind("Estimated", rq.loc.lat, rq.loc.lon, ftAlt, dir, spd);
						est.note = String.format("%dft  %03d@%02d  (%s)\n%s",
								ftAlt, dir, spd, Coordinates.coords2str(rq.loc.lat, rq.loc.lon), sources);
					}

					// No sample in range leaves est null, so nothing is cached and later calls
					// queue the location again.
					if (est != null) {
						synchronized (wndEstimatesCache) {
							wndEstimatesCache.put(rq.key, est);
						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			} while (!exit);
		}
	}

	/**
	 * The background fetch reads flightPlanPath when it runs, so a later call before it starts
	 * makes it use the newer path. Failures are ignored, leaving the current METARs.
	 */
	public void setFlightPlan(final String flightPath, Boundary flightPlanBoundary) {
		flightPlanPath = flightPath;
		this.flightPlanBoundary = flightPlanBoundary;

		if (flightPath != null && !flightPath.isEmpty()) {
			BaseActivity.backgroundTaskImmediate(new Thread("Update Metars For Flight Plan Thread") {
				@Override
				public void run() {
					try {
						updateMetars(flightPlanPath);
						refreshMap();
						baseActivity.updateNewWeatherHighlights();
					} catch (Exception e) {

					}
				}
			});
		}
	}

	/**
	 * Normally loads the bulk feed; with alternateBulkMetarsTest set it only loads along a
	 * non-empty flight plan.
	 */
	protected void updateMetars() throws Exception {
		if (!baseActivity.alternateBulkMetarsTest) {
			updateMetars(null);
		} else {
			if (flightPlanPath != null && !flightPlanPath.isEmpty()) {
				updateMetars(flightPlanPath);
			}
		}
	}
	/**
	 * Lines are read until one matches a count such as "42" or "42 results"; later lines are
	 * parsed as METARs and merged into the store. A count of 0 is treated the same as no count,
	 * which with a bulk download and a flight plan falls back to the flight-plan feed.
	 */
	private void updateMetars(String flightPath) throws Exception {
		int nexpected = 0;
		boolean downloading_flight_plan_metars = flightPath != null;

		final FileCache.CacheFileStream stream = downloading_flight_plan_metars ?
				BaseActivity.fileCache.getCacheBackedHttpUrlStream(getUrlMetarsAlternate(flightPath)) :
				BaseActivity.fileCache.getCacheBackedHttpUrlStream(getUrlMetars(), true, baseActivity, true);


		if (stream != null) {
			synchronized (stream.file) {
				BufferedReader br = new BufferedReader(new InputStreamReader(stream));

				try {
					Pattern pattern = Pattern.compile("^(\\d+)( results)?$");
					Matcher matcher;

					// if number of records was specified separately at the beginning
					while (nexpected == 0) {
						String s = br.readLine();
						if (s == null) break;

						matcher = pattern.matcher(s);
						if (matcher.find()) {
							nexpected = Integer.parseInt(matcher.group(1));
						}
					}

					// there will be more lines
					if (nexpected > 0) {
						ArrayList<Metar> metarList = new ArrayList<>();

						String s;
						while ((s = br.readLine()) != null) {
							// The parser is told which feed the line comes from; lines it cannot
							// parse give null and are skipped.
							Metar metar = Metars.Metar.parse(s, downloading_flight_plan_metars);
							if (metar != null) {
								metarList.add(metar);
							}
						}

						cacheMetars(metarList);

						if (downloading_flight_plan_metars && baseActivity.alternateBulkMetarsTest) {
							baseActivity.toast("Downloaded " + metarList.size() + " metars for flight plan");
						}
						Log.v(logTag, "Downloaded " + metarList.size() + " METARs" +
								(downloading_flight_plan_metars ? " (flight plan)" : ""));
					} else if (!downloading_flight_plan_metars && flightPlanPath != null && !flightPlanPath.isEmpty()) {
						updateMetars(flightPlanPath);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Ignore at this stage, not a big deal if we object to a METARs file.
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.w(logTag, "Cannot update METARs");
		}
	}

	/**
	 * Builds a new set and swaps it in whole, so readers see either the old or the new PIREPs.
	 * Reports without a location are dropped, and a failed read keeps the old set.
	 */
	protected void updatePireps() throws Exception {
		final FileCache.CacheFileStream stream =
				BaseActivity.fileCache.getCacheBackedHttpUrlStream(getUrlPireps(), true, baseActivity, true);
		if (stream != null) {
			synchronized (stream.file) {
				BufferedReader br = new BufferedReader(new InputStreamReader(stream));

				try {
					String s;
					LocationData<Pirep> ndb = new LocationData<Pirep>();

					while ((s = br.readLine()) != null) {
						Pirep p = new Pirep(s, db);
						if (p.location != null)
							ndb.add(p.location, p);
					}

					pireps = ndb;
					Log.v(logTag, "Downloaded " + ndb.size() + " PIREPs");
				} catch (Exception e) {
					e.printStackTrace();
					// Ignore at this stage, not a big deal if we object to a PIREPs file.
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.w(logTag, "Cannot update PIREPs");
		}
	}

	/**
	 * Identical lines are parsed once, and only entries with a positive type are kept. The sorted
	 * list is swapped in while holding this object's lock; a failed read keeps the old list.
	 */
	protected void updateAirSigmets() throws Exception {
		final FileCache.CacheFileStream stream = BaseActivity.fileCache.getCacheBackedHttpUrlStream(getUrlAirSigmets(),
				true, baseActivity, false);

		if (stream != null) {
			synchronized (stream.file) {
				BufferedReader br = new BufferedReader(new InputStreamReader(stream));

				try {
					LinkedList<AIRSIGMET> ndb = new LinkedList<AIRSIGMET>();
					HashSet<String> dupes = new HashSet<String>();
					String s;

					while ((s = br.readLine()) != null) {
						if (dupes.contains(s)) {
							continue;
						}
						AIRSIGMET a = new AIRSIGMET(s);
						if (a.type > 0) {
							ndb.add(a);
							dupes.add(s);
						}
					}

					Log.v(logTag, "Downloaded " + ndb.size() + " AIR/SIGMETs");
					synchronized (this) {
						Collections.sort(ndb);
						airSigMets = ndb;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Ignore at this stage, not a big deal if we object to an AIR/SIGMETs file.
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.w(logTag, "Cannot update AIR/SIGMETs");
		}
	}

	/**
	 * Estimates built from the previous samples are cleared after each update, so getWind
	 * recomputes them from the new data.
	 */
	public void updateWinds() throws Exception {
		winds.update();
		clearWindEstimatesCache();
	}

	protected void clearWindEstimatesCache() {
		synchronized (wndEstimatesCache) {
			wndEstimatesCache.clear();
		}
	}

	/**
	 * Only TAFs are cleared here; METARs are cleared by clearMetars.
	 */
	public void clearCache() {
		tafs.clear();
	}

	protected void clearMetars() {
		metars.reset();
	}

	/**
	 * Opens the cached stream only to make sure the file cache holds the feed, then closes it. The
	 * cached file is copied to tfrFile when the stream reports raw or no copy exists yet, and only
	 * when it is not empty; the copy then takes the cache's modification time.
	 */
	protected void updateTfrs() {
		final String urlTfrs = Weather.getUrlTfrs();
		final FileCache.CacheFileStream stream =
				BaseActivity.fileCache.getCacheBackedHttpUrlStream(urlTfrs, true, baseActivity, true);
		if (stream != null) {
			synchronized (stream.file) {
				try {
					stream.close();
				} catch (IOException e) {
					// Ignore
				} finally {
					if ((stream.raw || !tfrFile.exists()) && stream.file.length() > 0) {
						if (BaseActivity.copyFile(stream.file, tfrFile)) {
							tfrFile.setLastModified(BaseActivity.fileCache.getLastModified(urlTfrs));
						}
					}
				}
			}
		}
		// Whatever copy exists is parsed, even when this run downloaded nothing.
		if (tfrFile.exists()) {
			loadTfrs(baseActivity, tfrFile);
		}
	}

	/**
	 * Stops both background threads; a later getWind starts a fresh estimator.
	 */
	public void deactivate() {
		disableUpdates();
		// the wind estimator ends too; the next getWind starts a new one
		if (windEstimatorThread != null)
			windEstimatorThread.exit = true;
		windEstimatorThread = null;
	}

	/**
	 * Loads from cache first if needed, then lets the subclass decide whether to start updates.
	 */
	public void activate() {
		updateFromCacheIfNeeded(false);
		setUpdates();
	}

	public abstract void setupMapLayer(final EldaTiaActivity window, final ImageViewer map);

	/**
	 * Shows the AIR/SIGMET option only when the subclass supports it, and keeps the map for later
	 * use.
	 */
	public void setupLayerSelector(final EldaTiaActivity window, final ImageViewer map, View mapLayerSelector, View mapVectorOverlaySelector) {
		mapLayerSelector.findViewById(R.id.airsigmets_container).setVisibility(supportsAirSigmets ? View.VISIBLE : View.GONE);
		iv = map;
	}

	/**
	 * Live update loop. Each feed update holds the file cache lock on its own, so other users of
	 * the cache can run between feeds, and a failed feed only shows its own notification.
	 */
	class WeatherUpdateThread extends Thread {
		public Object wakeUp = new Object();
		public volatile boolean exit = false;
		public volatile boolean forceUpdate = false;

		public WeatherUpdateThread() {
			super("Live Weather Update");
		}

		/**
		 * Waits up to sec seconds; disableUpdates and wakeUpUpdatesIfNeeded notify wakeUp to end
		 * the wait early.
		 */
		private void suspend(int sec) {
			synchronized (wakeUp) {
				try {
					wakeUp.wait(1000 * sec);
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Waits, checking each second, until the cache-only load has finished so both do not read
		 * the feeds at once, and until its suspension of fetching is lifted (the resume is posted to
		 * the main thread), so the first pass fetches.
		 */
		public void run() {
			// a finished load's resume may have been dropped with its activity's posts
			if (cacheUpdateThread == null || cacheUpdateThread.getState() == State.TERMINATED)
				BaseActivity.fileCache.resumeNormalConnection(getHandler());
			while (cacheUpdateThread != null && cacheUpdateThread.getState() != State.TERMINATED
					|| BaseActivity.fileCache.isConnectionSuspended()) {
				suspend(1);
				if (exit) return;
			}

			// Zero makes the first pass always update.
			long lastFetchMetarsPireps = 0;
			final long UPDATE_FREQ_SEC = 5 * 60;

			do {
				BaseActivity.fileCache.resumeNormalConnection(getHandler());
				long timeSec = System.currentTimeMillis() / 1000;
				// A pass runs at least every 60 s, so an update starts on the first pass after 300
				// s have passed; with a last fetch at t = 1000 s, the pass at 1300 s waits and the
				// one at 1360 s updates.
				boolean update = forceUpdate || (timeSec - lastFetchMetarsPireps > UPDATE_FREQ_SEC);

				if (update) {
					forceUpdate = false;

					if (NetworkState.active()) {
						synchronized (BaseActivity.fileCache) {
							try {
								updateMetars();
								BaseActivity.killNotification(baseActivity, BaseActivity.NID_E_METAR);
							} catch (Exception e) {
								BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_METAR, e);
							}
						}

						synchronized (BaseActivity.fileCache) {
							try {
								updatePireps();
								BaseActivity.killNotification(baseActivity, BaseActivity.NID_E_PIREP);
							} catch (Exception e) {
								BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_PIREP, e);
							}
						}

						synchronized (BaseActivity.fileCache) {
							try {
								updateWinds();
								BaseActivity.killNotification(baseActivity, BaseActivity.NID_E_WIND);
							} catch (Exception e) {
								BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_WIND, e);
							}
						}

						synchronized (BaseActivity.fileCache) {
							try {
								updateAirSigmets();
								BaseActivity.killNotification(baseActivity, BaseActivity.NID_E_AIRMET);
							} catch (Exception e) {
								BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_AIRMET, e);
							}
						}

						baseActivity.updateNewWeatherHighlights();
					}

					// TFRs are handled even offline, since updateTfrs also parses the copy already
					// on disk.
					synchronized (BaseActivity.fileCache) {
						try {
							updateTfrs();
							BaseActivity.killNotification(baseActivity, BaseActivity.NID_E_TFR_GENERIC);
						} catch (Exception e) {
							BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_TFR_GENERIC, e);
						}

						// The timer is reset after TFRs, whether or not the network was active.
						lastFetchMetarsPireps = timeSec;
					}
				}

				refreshMap();

				// Map images and the weather layer are refreshed on every pass while online, not
				// only every five minutes.
				if (NetworkState.active()) {

					synchronized (BaseActivity.fileCache) {
						try {
							updateMaps();
							BaseActivity.killNotification(baseActivity, BaseActivity.NID_E_WEATHER_MAP);
						} catch (Exception e) {
							BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_WEATHER_MAP, e);
						}
					}

					if (weatherLayer != null) {
						weatherLayer.refresh();
					}
				}

				suspend(60);
			} while (!exit);
		}
	}

	/**
	 * Each subclass decides here whether updates should run, usually through setUpdates(boolean).
	 */
	protected abstract void setUpdates();

	public void updateMaps() throws Exception {
	}

	public void setCookieAvailable(boolean cookieAvailable) {
	}

	/**
	 * Updates run when forced or while any weather layer or TFRs are on; otherwise the thread is
	 * stopped.
	 */
	protected void setUpdates(boolean forced) {
		if (forced
				|| airSigmetMask != 0
				|| metarsMask != 0
				|| showPireps
				|| showWindsAlt > 0
				|| showLightning
				|| tfrs != null) {
			enableUpdates();
		} else {
			disableUpdates();
		}
	}

	/**
	 * Stopping before restarting makes the new thread do a full first pass at once.
	 */
	public void forceUpdates() {
		disableUpdates();
		setUpdates();
	}

	/**
	 * Synchronized so two callers cannot start two update threads; a cache-only load is started
	 * first if one is needed.
	 */
	public synchronized void enableUpdates() {
		if (updateThread == null) {
			updateFromCacheIfNeeded(false);
			updateThread = BaseActivity.backgroundTaskLong(new WeatherUpdateThread());
		}
	}

	/**
	 * Sets exit, wakes the thread from its wait so it ends promptly, and drops the reference so
	 * the next enable starts a new one.
	 */
	public synchronized void disableUpdates() {
		if (updateThread != null) {
			updateThread.exit = true;
			synchronized (updateThread.wakeUp) {
				updateThread.wakeUp.notify();
			}
			updateThread = null;
		}
	}

	private class CacheOnlyUpdateThread extends Thread {
		/**
		 * Records whether a weather layer existed when this load started, which decides in
		 * updateFromCacheIfNeeded whether another load is needed.
		 */
		public boolean wlUpdated;

		CacheOnlyUpdateThread(boolean wlUpdated) {
			super("Cache Weather Update");
			this.wlUpdated = wlUpdated;
		}

		public void run() {
			updateFromCache();
			cacheUpdateDone = true;
		}
	}

	/**
	 * A report for an unknown airport is delivered as null. Nothing is posted when no callback is
	 * given.
	 */
	protected void completeMetar(final Metar metar, final MetarComplete onComplete) {
		final Metar m = supplementMetarData(metar);
		if (onComplete != null) {
			getHandler().post(new Runnable() {
				public void run() {
					onComplete.onMetarComplete(m);
				}
			});
		}
	}

	protected void completeTaf(final Taf taf, final TafComplete onComplete) {
		if (onComplete != null) {
			getHandler().post(new Runnable() {
				public void run() {
					onComplete.onTafComplete(taf);
				}
			});
		}
	}

	/**
	 * All callbacks are posted to the activity's handler.
	 */
	public Handler getHandler() {
		return baseActivity.getHandler();
	}

	/**
	 * Starts or stops updates as the switches demand; when forced and the thread runs, the next
	 * pass updates at once instead of waiting out its timer.
	 */
	protected synchronized void wakeUpUpdatesIfNeeded(boolean forced) {
		setUpdates();
		if (updateThread != null && forced) {
			updateThread.forceUpdate = true;
			synchronized (updateThread.wakeUp) {
				updateThread.wakeUp.notify();
			}
		}
	}

	/**
	 * Adds or removes flags: with SHOW = 1 and ALT = 2, turning both on gives 3 and then turning
	 * SHOW off leaves 2. At 0 the stored METARs are cleared; an update is forced only when METARs
	 * are wanted and none are stored.
	 */
	public void setLoadMetars(int showTypes, boolean onOff) {
		if (onOff) {
			metarsMask |= showTypes;
		} else {
			metarsMask &= ~showTypes;
		}

		if (metarsMask == 0) {
			clearMetars();
		}
		wakeUpUpdatesIfNeeded(metarsMask != 0 && metars.getCount() == 0);
	}

	/**
	 * Surface winds come from METARs, so moving to or from 0 turns the ALT METAR flag on or off.
	 * An update is forced when a winds-aloft level is chosen and no samples are loaded.
	 */
	public void setWindAltitude(int alt) {
		if (showWindsAlt != alt) {
			if (showWindsAlt == 0 || alt == 0) {
				setLoadMetars(LOAD_METARS_ALT, alt == 0);
			}
			showWindsAlt = alt;
			wakeUpUpdatesIfNeeded(alt > 0 && winds.getWinds().size() == 0);
		}
	}

	public boolean getShowMetars() {
		return (metarsMask & LOAD_METARS_SHOW) > 0;
	}

	public void setShowMetars(boolean showMetars) {
		setLoadMetars(LOAD_METARS_SHOW, showMetars);
	}

	public boolean getShowPireps() {
		return showPireps;
	}

	public boolean getShowLightning() {
		return showLightning;
	}

	public int getAirSigmetMask() {
		return airSigmetMask;
	}

	public LinkedList<AIRSIGMET> getAirSigmets() {
		return airSigMets;
	}

	/**
	 * A mask of 0 empties the list; a non-zero mask with an empty list forces an update.
	 */
	public void setAirSigmetMask(int airSigmetMask) {
		this.airSigmetMask = airSigmetMask;
		if (airSigmetMask == 0) {
			airSigMets.clear();
		}
		wakeUpUpdatesIfNeeded(this.airSigmetMask != 0 && airSigMets.size() == 0);
	}

	/**
	 * Turning PIREPs off empties the store; turning them on with none stored forces an update.
	 */
	public void setShowPireps(boolean showPireps) {
		this.showPireps = showPireps;
		if (!showPireps) {
			pireps.reset();
		}
		wakeUpUpdatesIfNeeded(this.showPireps && pireps.size() == 0);
	}

	public void setShowLightning(boolean showLightning) {
		this.showLightning = showLightning;
		setUpdates();
	}

	/**
	 * Returns null here, meaning no lightning data.
	 */
	public LinkedList<GeoPoint> getLightning() {
		return null;
	}

	public boolean getShowRadar() {
		return showRadar;
	}

	public void setRadarMap(Map radarMap) {
	}

	public boolean getLoopRadar() {
		return loopRadar;
	}

	public void setShowRadar(boolean showRadar) {
		this.showRadar = showRadar;
		setUpdates();
	}

	/**
	 * Called whenever loopRadar changes.
	 */
	public void syncLoopRadar() {
		/*  Hook for derived classes; loopRadar decides whether to show a single frame or a loop. */
	}

	public void setLoopRadar(boolean loopRadar) {
		this.loopRadar = loopRadar;
		syncLoopRadar();
	}

	public int getWindAltitude() {
		return showWindsAlt;
	}

	public TfrSet getTfrs() {
		return tfrs;
	}

	/**
	 * Each setter may start or stop the update thread, so loading preferences can begin fetching;
	 * the keys match those written by savePrefs.
	 */
	public void loadPrefs(SharedPreferences prefs) {
		setAirSigmetMask(prefs.getInt("airsigmets", 0));
		setShowMetars(prefs.getBoolean("showmetars", false));
		setShowPireps(prefs.getBoolean("showpireps", false));
		setWindAltitude(prefs.getInt("showwinds", 0));
		setShowRadar(prefs.getBoolean("radar", false));
		setLoopRadar(prefs.getBoolean("radar_loop", false));
	}

	public void savePrefs(SharedPreferences.Editor editor) {
		editor.putBoolean("showmetars", getShowMetars());
		editor.putBoolean("showpireps", getShowPireps());
		editor.putInt("showwinds", getWindAltitude());
		editor.putInt("airsigmets", getAirSigmetMask());
		editor.putBoolean("radar", getShowRadar());
		editor.putBoolean("radar_loop", getLoopRadar());
	}

	/**
	 * A null tfrs means TFRs are off, so nothing is parsed. A set with a different modification
	 * time replaces the current one; otherwise only its timestamp is copied over.
	 */
	protected void loadTfrs(BaseActivity window, File file) {
		// tfrs is null while TFRs are off (disableTfrs)
		if (tfrs == null) return;
		TfrSet ntfrs = TfrSet.parseTfrXml(window, file);

		// if there are new TFRs at all
		boolean newData = ntfrs != null
				&& ((tfrs == null) || (ntfrs.tsModified != tfrs.tsModified));

		// if completely new TFRs
		if (newData) {
			tfrs = ntfrs;
		} else if (ntfrs != null && tfrs != null) {
			// just update the timestamp
			tfrs.tsTimestamp = ntfrs.tsTimestamp;
		}

		// The log uses tfrs, which is non-null here because of the early return.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
		Log.v(logTag, (newData ? "Downloaded " : "No new data, keeping ") + tfrs.size()
				+ " TFRs. Data current as of " + sdf.format(tfrs.tsModified));
	}

	/**
	 * Setting tfrs to null both turns TFRs off and stops loadTfrs from parsing.
	 */
	public void disableTfrs() {
		tfrs = null;
		setUpdates();
	}

	/**
	 * An empty set marks TFRs as on so loadTfrs will fill it, and forces an update while it is
	 * empty.
	 */
	public void enableTfrs() {
		if (tfrs == null) {
			tfrs = new TfrSet();
		}
		wakeUpUpdatesIfNeeded(tfrs.size() == 0);
	}

	public static interface NotamsComplete {
		void onNotamsComplete(Collection<NOTAM> notams);
	}

	public void addNOTAM(String icao, String text) {
		addNOTAM(icao, new NOTAM(icao, text));
	}

	/**
	 * The list is created under the map lock and then extended under its own lock. A NOTAM whose
	 * text matches one already stored is ignored; a new one triggers postNewWeatherHighlights.
	 */
	public void addNOTAM(String icao, NOTAM notam) {
		LinkedList<NOTAM> l = null;

		synchronized (notams) {
			l = notams.get(icao);
			if (l == null) {
				l = new LinkedList<NOTAM>();
				notams.put(icao, l);
			}
		}

		synchronized (l) {
			for (NOTAM n : l) {
				if (n.text.equals(notam.text)) {
					return;
				}
			}
			l.add(notam);
			baseActivity.postNewWeatherHighlights();
		}
	}

	/**
	 * True when the airport's METAR or any of its stored NOTAMs reports itself as new.
	 */
	public boolean hasNewWeather(String icao) {
		Metar metar;
		if ((metar = metars.getMetar(icao)) != null && metar.isNew()) return true;

		LinkedList<NOTAM> l = null;
		synchronized (notams) {
			l = notams.get(icao);
		}

		if (l != null) {
			synchronized (l) {
				for (NOTAM n : l) {
					if (n.isNew()) return true;
				}
			}
		}

		return false;
	}

	/**
	 * No new load is needed when forced, or when an earlier load ran with a weather layer, or ran
	 * without one and there still is none. Otherwise a load starts, for example when the first
	 * load ran before the weather layer existed.
	 */
	public void updateFromCacheIfNeeded(boolean force){
		cacheUpdateDone = force || (cacheUpdateThread != null &&
				(cacheUpdateThread.wlUpdated || weatherLayer == null));
		if( !cacheUpdateDone ) {
			cacheUpdateThread = BaseActivity.backgroundTaskLong( new CacheOnlyUpdateThread(weatherLayer != null) );
		}
	}

	/**
	 * Fetching is suspended for the whole pass so every update below reads only from the cache;
	 * any failure stops the remaining steps, and the connection is resumed in all cases.
	 */
	protected void updateFromCache() {
		synchronized (BaseActivity.fileCache) {
			try {
				BaseActivity.fileCache.suspendConnection(getHandler(), true);

				updateMetars();
				updatePireps();
				updateWinds();
				updateAirSigmets();
				updateTfrs();
				updateMaps();
			} catch (Exception ex) {
			} finally {
				BaseActivity.fileCache.resumeNormalConnection(getHandler());
			}
		}
		refreshMap();
	}

	public void refreshMap() {
		if (refreshMap != null) {
			refreshMap.run();
		}
	}

	/**
	 * True once a cache-only load has finished or was judged unnecessary.
	 */
	public boolean isUpdateFromCacheDone() {
		return cacheUpdateDone;
	}

	public void setDatabase(Database db) {
		this.db = db;
	}
}
