/*
 * Fetches weather text, pilot reports, air and sigmet areas, TFRs, lightning, tiled weather maps
 * and GPS positions from one host over plain HTTP, and parses most answers as JSON with org.json.
 * getMetars and getPireps record each requested area as a bounding box, and updateMetars and
 * updatePireps later fetch each box at most once every ten minutes. Freezing level and TAF lookups
 * run on short background threads and post their results through the handler. Nearly every request
 * goes through the inner fetcher, which sends a shared static session cookie and, on a 503 answer,
 * acquires a new cookie and retries once. The layer selector builds a map layer on a background
 * thread, and activate starts a GPS poller that feeds NMEA sentences to a flight data source until
 * deactivate stops it.
 */
package com.eldatia.core.weather;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseFetcher;
import com.eldatia.core.Boundary;
import com.eldatia.core.BoundingBoxes;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.Fetcher;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Map;
import com.eldatia.core.NetworkState;
import com.eldatia.core.R;
import com.eldatia.core.SingleMap;
import com.eldatia.core.SpMercProjMap;
import com.eldatia.core.Util;
import com.eldatia.core.flightdata.BaronFlightDataSource;
import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.layers.RadarLayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Weather data source for Baron's MobileLink device
 *
 */
public class BaronWeather extends Weather{

	String hostname;
	/**
	 * Static, so every instance and every fetcher shares one cookie. It stays null until a 503
	 * answer triggers the first session acquisition, and it holds only the name=value part.
	 */
	private static String sessionCookie;
	/**
	 * Areas requested through getMetars. Each entry's lastFetch is read and set by updateMetars,
	 * and clearMetars replaces the whole set.
	 */
	private BaronBoundaries boxes = new BaronBoundaries();
	// PIREPs keep boxes of their own, so each feed's lastFetch is its own
	private BaronBoundaries pirepBoxes = new BaronBoundaries();
	/**
	 * Replaced whole by updateLightning rather than appended to; getLightning hands out this list.
	 */
	private LinkedList<GeoPoint> lightningStrikes = new LinkedList<GeoPoint>();

	private String logTag = getClass().getSimpleName();


	/**
	 * Marks the source as supporting air and sigmets and selects the layer container resource.
	 */
	public BaronWeather(BaseActivity baseActivity, String hostname, Runnable drawTrafficCb, Database db)
	{
		super(baseActivity , drawTrafficCb, db);
		this.hostname = hostname;
		weatherLayerResource = R.id.xmlayers_container;
		supportsAirSigmets = true;
	}

	@Override
	public LinkedList<Metars.Metar> getMetars(Boundary b)
    {
    	// A box reported as new by add triggers forceUpdates so its area gets fetched; the
    	// returned list still comes from the base class.
    	if (boxes.add(b))
    		forceUpdates();
    	return super.getMetars(b);
    }

    @Override
	public LinkedList<Pirep> getPireps(Boundary b)
    {
    	// Same as getMetars, but against the separate PIREP box set.
    	if (pirepBoxes.add(b))
    		forceUpdates();
    	return super.getPireps(b);
    }

	/**
	 * fetch the ZDI and return it to the given callback
	 * @param lat
	 * @param lon
	 * @param l callback to call with result
	 */
    @Override
    public void getFreezingLevel(final double lat, final double lon, final Weather.FreezingLevelComplete l)
    {
    	// The fetch runs on a short background thread. The callback runs only when at least one
    	// entry parses; on a null download, an empty array or an error it is never called.
    	BaseActivity.backgroundTaskShort( new Thread("Baron Fetch Freezing Levels")
    	{
    		public void run() {
    			// Locale.US keeps the decimal point a '.', so 47.5 is sent as 47.500000 and not
    			// 47,500000.
    			String url = String.format(Locale.US, "http://%s/text/zdi.json?point=%f,%f",
    					hostname, lat, lon);
    	    	BaseFetcher f = new BaronFetcher(url);
    	    	String json = null;
    	    	try {
    	    		json = f.httpDownloadToString();

    	    		if (json == null)
    	    			return;
    	    		Log.v("JONAS", "got json for tdi " + json);

    	    		JSONObject json_result = (JSONObject)new JSONTokener(json).nextValue();
    	    		JSONArray alts = json_result.getJSONArray("zerodegreeisotherm");
    	    		// TODO: should we take a string property of the altitude here?
    	    		if (alts.length() > 0) {
	    	    		// Takes the first entry's integer altitude value, multiplies it by 3.72
	    	    		// and truncates it; a value of 1000 gives 3720.
	    	    		final int altitude =  (int)(((float) ((JSONObject)alts.get(0)).getJSONObject("altitude").getInt("value")) * 3.72);
	    	    		
	    	    		// Posting moves the callback off the fetch thread and onto the handler's
	    	    		// thread.
	    	    		getHandler().post(new Runnable() {

							@Override
							public void run() {
								l.onFreezingLevelComplete(altitude);
							}
	    	    		});
    	    		}
    	    	}
    	    	catch (IOException e) {
    	    		Log.v("EldaTia", String.format("fetch of %s failed: %s", url, e));
    	    	} catch (JSONException e) {
    	    		Log.v("EldaTia", String.format("fetch of %s failed: %s", url, e));
    	    	}
    		}});
    }

    /**
     * fetch this single metar and return it in a list
     */
	@Override
	public Metars.Metar fetchMetar(String id)
	{
    	// Runs synchronously on the caller's thread; the id goes into the query unchanged.
    	String url = String.format("http://%s/text/metar.json?id=%s",
    			hostname, id);
    	Metars.Metar m = null;
    	BaseFetcher f = new BaronFetcher(url);
    	ArrayList<Metars.Metar> wl = new ArrayList<Metars.Metar>();
    	try {
    		String json = f.httpDownloadToString();
    		if (json != null) {
    			// setMetars answers false when any entry carries an "error" key, and the id is
    			// then marked unavailable. A null download leaves m null without marking anything.
    			if (setMetars(json, wl) == false) {
    				metars.unavailable(id);
    			} else {

    				m = cacheMetars(wl, id);
    			}
    		}
    	}
    	catch (Exception e) {
    		// Any exception, JSON errors included, is only logged, and null is returned.
    		Log.v("EldaTia", String.format("fetch of %s failed: %s", url, e));
    	}

    	return m;
    }

	// Note:  all the objects in the set have a lastFetch time so that they can be refreshed
	// independently.
	@Override
	public void updatePireps()
	{
		ArrayList<Pirep> wl = new ArrayList<Pirep>();

		// Boxes fetched within the last 600000 ms (ten minutes) are skipped. With now = 1,000,000,
		// the cutoff is 400,000, so a box with lastFetch 500,000 is skipped and one with 300,000
		// is fetched.
		long now = SystemClock.elapsedRealtime();
		long nextFetch = now - 600000L;

		pirepBoxes.timeout(600000);

		for (BoundingBoxes.BoundaryInfo b : pirepBoxes.boundaries) {
			if (b.lastFetch > nextFetch) //TODO: How's this inconsistent with other types?
				continue;
			try {
				updatePireps(b.b, wl);
				// lastFetch moves only after a fetch that doesn't throw, so a failing box is tried
				// again on the next call.
				b.lastFetch = SystemClock.elapsedRealtime();
				// Any box that succeeds clears the shared error notification, even if an earlier
				// box in the same loop set it.
				BaseActivity.killNotification(baseActivity, BaseActivity.NID_E_PIREP);
			} catch (IOException e) {
				BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_PIREP, e);
			} catch (JSONException e) {
				BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_PIREP, e);
			}
		}
		// New reports are added only after every due box is tried, each keyed by its own location.
		for (Pirep p : wl) {
			pireps.add(p.location, p);
		}

	}

	@Override
	public void updateMetars()
	{
		ArrayList<Metars.Metar> wl = new ArrayList<Metars.Metar>();

		ArrayList<Winds.Wind> wwl = new ArrayList<Winds.Wind>();

		long now = SystemClock.elapsedRealtime();
		long nextFetch = now - 600000L;

		boxes.timeout(600000);

		// Same ten-minute skip as updatePireps. NID_E_METAR is cleared after each box that
		// succeeds.
		for (BoundingBoxes.BoundaryInfo b : boxes.boundaries) {
			if (b.lastFetch > nextFetch)
				continue;
			try {
				updateMetars(b.b, wl);
				// Set only after a successful fetch, as in updatePireps.
				b.lastFetch = SystemClock.elapsedRealtime();
				BaseActivity.killNotification(baseActivity, BaseActivity.NID_E_METAR);
			} catch (IOException e) {
				BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_METAR, e);
			} catch (JSONException e) {
				BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_METAR, e);
			}
		}

		// Lightning is fetched once per call, independent of the boxes, and reports through its
		// own notification, NID_E_LIGHTNING.
		try {
			updateLightning();
			BaseActivity.killNotification(baseActivity, BaseActivity.NID_E_LIGHTNING);
		} catch (IOException e) {
			BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_LIGHTNING, e);
		} catch (JSONException e) {
			BaseActivity.showNotification(baseActivity, BaseActivity.NID_E_LIGHTNING, e);
		}

		// Caches every METAR gathered from all boxes fetched in this call at once.
		cacheMetars(wl);
		winds.setWinds(wwl);



	}

	/**
	 * Fetches the wind profile at one point and appends one Wind per altitude entry to wl, all
	 * tagged with locationId.
	 */
	private void getLocWinds(String locationId, double globalLat, double globalLon, Collection<Winds.Wind> wl) {


    	Log.v("JONAS", "getting winds for " + locationId);
    	String url = String.format(Locale.US, "http://%s/text/winds.json?point=%.6f,%.6f",
    			hostname, globalLat , globalLon);
    	BaseFetcher f = new BaronFetcher(url);

    	String json = null;
    	try {
    		json= f.httpDownloadToString();
    		if (json == null)
    			return;

    		JSONObject json_result = (JSONObject)new JSONTokener(json).nextValue();

    		JSONArray winds = json_result.getJSONArray("winds");

    		for (int i=0; i < winds.length(); i++) {
    			JSONObject info = winds.getJSONObject(i);
    			int alt = info.getJSONObject("altitude").getInt("value"); // TODO: check units

    			double u = info.getJSONObject("u").getDouble("value"); // various units (knots or mps)
    			double v = info.getJSONObject("v").getDouble("value");

    			// Speed is the length of the (u, v) vector, truncated, in whatever unit the answer
    			// uses; u = 6, v = 8 gives 10.
    			double speed  =  Math.sqrt(u * u + v * v);
    			// atan2(u, v) measures the angle from the v axis toward the u axis. Converted to
    			// whole degrees it lies in -180..180: u = 0, v = 10 gives 0, and u = 10, v = 0
    			// gives 90.
    			double direct =  Math.atan2(u, v);

    			Winds.Wind w = new Winds.Wind(locationId, globalLat, globalLon, alt, (int)(180 * direct/Math.PI), (int)speed);
    			wl.add(w);
    		}
    	}
    	catch (IOException e) {
    	} catch (JSONException e) {
    		Log.v("EldaTia", "failed to parse XM winds " + e);
    	}
	}

	private void updateMetars(Boundary bounds, ArrayList<Metars.Metar> wl) throws IOException, JSONException
	{
		// The box goes out as south,west,north,east with one decimal each, so a south edge of
		// 47.26 is sent as 47.3.
		String url = String.format(Locale.US, "http://%s/text/metar.json?bb=%.1f,%.1f,%.1f,%.1f",
				hostname, bounds.south, bounds.west, bounds.north, bounds.east);
		BaseFetcher f = new BaronFetcher(url);

		String res = f.httpDownloadToString();
		// A null download adds nothing and throws nothing, so the caller still stamps the box as
		// fetched.
		if (res == null)
			return;
		// The boolean result is not checked here; entries parsed before an error entry remain in
		// wl.
		setMetars(res, wl);
	}

	private void updatePireps(Boundary bounds, ArrayList<Pirep> new_pireps) throws IOException, JSONException
	{
		String url = String.format(Locale.US, "http://%s/text/pirep.json?bb=%.1f,%.1f,%.1f,%.1f",
				hostname, bounds.south, bounds.west, bounds.north, bounds.east);
		BaseFetcher f = new BaronFetcher(url);

		String res = f.httpDownloadToString();
		if (res == null)
			return;
		JSONObject json_result = (JSONObject)new JSONTokener(res).nextValue();

		JSONArray pireps = json_result.getJSONArray("pireps");
		for (int i=0; i < pireps.length(); i++) {
			JSONObject plist = pireps.getJSONObject(i);

			String p = plist.getString("code");
			// Each report is parsed from its raw code with the database. Reports whose location
			// can't be resolved are logged and left out.
			Pirep pirep = new Pirep(p, db);
			if (pirep.location != null)
				new_pireps.add(pirep);
			else
				Log.v("EldaTia/BaronWeather", "unknown location for pirep " + p);

		}

	}
	

	private void updateLightning() throws IOException, JSONException {
		String url = String.format("http://%s/text/lightning.json", hostname);
		BaseFetcher f = new BaronFetcher(url);

		String res = f.httpDownloadToString();
		LinkedList<GeoPoint> new_strikes = new LinkedList<GeoPoint>();
		// A null download returns before touching lightningStrikes, so the previous strikes stay.
		if (res == null) 
			return;

		JSONObject json_result = (JSONObject)new JSONTokener(res).nextValue();

		JSONArray strikes = json_result.getJSONArray("lightning");
		for (int i = 0; i < strikes.length(); i++) {
			// TODO: time to age-off a light strike?
			JSONArray loc  = strikes.getJSONObject(i).getJSONArray("coordinates"); // in deg lon,lat
			// Coordinates arrive as lon,lat, so index 1 is passed first as latitude.
			GeoPoint gp = new GeoPoint(loc.getDouble(1), loc.getDouble(0));
			new_strikes.add(gp);

		}

		// The list is swapped only after the whole array parses, so a parse error keeps the old
		// strikes.
		lightningStrikes = new_strikes;
	}


	
	/*
	 * parse a metar json result into a data structure
	 */
	private boolean setMetars(String res, ArrayList<Metars.Metar> wl) throws JSONException
	{
		// Expects {"metars":[...]}, where each entry has code, station_id and
		// location.geometry.coordinates whose first element is [lon, lat].
		JSONObject json_result = (JSONObject)new JSONTokener(res).nextValue();
		JSONArray metars = json_result.getJSONArray("metars");

		for (int i=0; i < metars.length(); i++) {
			JSONObject m = (JSONObject)metars.get(i);
			// Returns false at the first error entry; entries before it are already in wl.
			if (m.has("error"))
				return false;
			Metars.Metar met = new Metars.Metar(m.getString("code"));
			met.airport = m.getString("station_id");

			JSONArray pos = m.getJSONObject("location").getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);

			met.lon = pos.getDouble(0);
			met.lat = pos.getDouble(1);
			wl.add(met);
		}
		return true;
	}


	/**
	 * Download air sigmets from the json, update our air sigmets each time
	 * @throws IOException
	 * @throws JSONException
	 */
	@Override
	public void updateAirSigmets() throws IOException, JSONException {
		// Each pair holds a URL and the name of the array in its answer.
		String[][] airsigs = {{String.format("http://%s/text/airmet.json", hostname), "airmets"},
				{String.format("http://%s/text/sigmet.json", hostname), "sigmets"}};

		boolean isSigmet;
		int category;
		LinkedList<AIRSIGMET> current_asigs = new LinkedList<AIRSIGMET>();

		for (String[] asig: airsigs) {
			String uri = asig[0];
			String type = asig[1];

			BaseFetcher f = new BaronFetcher(uri);
			String res = f.httpDownloadToString();
			// A failed download leaves out that kind only; the other is still fetched
			if (res == null)
				continue;

			JSONObject json_result = (JSONObject)new JSONTokener(res).nextValue();
			JSONArray sigs = json_result.getJSONArray(type);

			for (int i = 0; i < sigs.length(); i++) {
				JSONObject sig = (JSONObject)sigs.get(i);

				String text = sig.getString("code");
				// The kind comes from the array name; only "airmets" yields false.
				isSigmet = !type.equals("airmets");

				if (isSigmet) {

					// Substrings are checked in order and the first match wins, so a text holding
					// both CONVECTIVE and TURB gets category 2.
					if (text.contains("CONVECTIVE"))
						category = 2;
					else if (text.contains("ICG"))
						category = 1;
					else if (text.contains("TURB"))
						category = 4;
					else if (text.contains(" DS ") || text.contains(" VA ") || text.contains(" SS "))
						category = 32;
					else
						category = 8;
				} else {

					// AIRMET categories come from the type field: Tango gives 4, Zulu gives 1, and
					// Sierra or any other value gives 8.
					String cat = sig.getString("type");
					if (cat.equals("Tango"))
						category = 4;
					else if (cat.equals("Zulu"))
						category = 1;
					else if (cat.equals("Sierra"))
						category = 8;
					else
						category = 8;
				}

				JSONObject shape = sig.getJSONObject("shape").getJSONObject("geometry");

				// Only Polygon shapes become entries; other geometry types are dropped.
				if (shape.getString("type").equals("Polygon")) {
					JSONArray polygon = shape.getJSONArray("coordinates");
					// Each coordinates element is read directly as a [lon, lat] point.
					Location[] newPoly = new Location[polygon.length()];
					for (int j = 0; j < polygon.length(); j++) {
						JSONArray thisPoint = polygon.getJSONArray(j); // in deg lon,lat
						newPoly[j] = new Location("baron-airsigmet");
						newPoly[j].setLongitude(thisPoint.getDouble(0));
						newPoly[j].setLatitude(thisPoint.getDouble(1));
					}

					current_asigs.add(new AIRSIGMET(category, isSigmet, newPoly, text));
				}
			}

		}
		// Sorted by AIRSIGMET's own ordering, then the whole list replaces the previous one.
		Collections.sort(current_asigs);
		airSigMets = current_asigs;

	}

	
	@Override
	public void updateMaps() {
		// avMap is set only by setWeatherLayer, so nothing happens until a layer has been chosen.
		if (avMap == null || weatherLayer == null)
			return;
		
		RadarLayer cw = (RadarLayer) weatherLayer;
		Map currentmaps = cw.getMap();
		if (currentmaps == null)
			return;
		
		// The first chart's type serves as both the TMS path and the title for the new fetch.
		String type = currentmaps.charts.get(0).type;

		SpMercProjMap current = (SpMercProjMap) currentmaps.charts.get(0);

		Map newmaps = parseToMap(avMap, type, type);
		if (newmaps == null)
			return;

		SpMercProjMap newmap = (SpMercProjMap) newmaps.charts.get(0);
		// A changed timestamp clears the radar and every chart's panels and gives each chart the
		// new timestamp, so tiles reload on the next draw.
		if (newmap.timeStamp != current.timeStamp ) {
			cw.resetRadar();
			for (SingleMap m: currentmaps.charts) {
				m.deletePanels();
				((SpMercProjMap)m).timeStamp = newmap.timeStamp;
			}
			refreshMap();
		}
	}


	@Override
	protected void setUpdates() {
		super.setUpdates(true);
	}
	
	
	@Override
	public void setupLayerSelector(final EldaTiaActivity avMap, final ImageViewer iv, View layerView, View layerSelectView)
	{
		super.setupLayerSelector(avMap, iv, layerView, layerSelectView);


		Spinner spinner = (Spinner) layerSelectView.findViewById(R.id.layer_xm);
		// Resets the selector to its first item each time the panel is set up.
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Clears the message box's radar state before any layer switch.
				iv.msgBox.setNexrad(null); //clear METAR boxes

				String sel = null;
				try {
					// The label is read from the selected view; any exception leaves sel null,
					// which is treated like "None".
					sel = ((TextView)view).getText().toString();
				} catch (Exception e) { };

				
				if (sel == null || sel.equals("None")) {
					weatherLayer = null;
					iv.redrawNowAsync();
				} else if (sel.equals("NEXRAD"))  {
					// Arguments are the TMS type path, a title for messages, decel and the layer
					// alpha.
					setWeatherLayer(avMap, iv, "radar", "NEXRAD", 4, 119);
				} else if (sel.equals("Satellite Mosaic"))  {
					setWeatherLayer(avMap, iv, "satellitemosaic", "Satellite Mosaic", 4, 176);
				} else if (sel.equals("Echo Tops"))  {
					setWeatherLayer(avMap, iv, "echotops", "Echo Tops", 4, 176);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});

		CheckBox cb = (CheckBox)layerSelectView.findViewById(R.id.xmlightning);
		// Shows the current lightning setting; toggling it writes straight back.
		cb.setChecked(getShowLightning());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{ 
				setShowLightning(isChecked); 
			} 
		});


	}

	/**
	 * parse TMS xml to a map object.  need the other-than-standard fetcher
	 * 
	 * TODO: implement interface for onElement
	 * 
	 */
	private Map parseToMap(final EldaTiaActivity avMap, final String type, String title) {

		Map m = null;
		// Fetches the TMS description for the type from the host's /tms/ path.
		final String url = String.format("http://%s/tms/%s", hostname, type);
		BaseFetcher f = new BaronFetcher(url);
		try {
			String res = f.httpDownloadToString();
			if (res == null) {
				avMap.toast("No " + title + " weather map is currently available from MobileLink.");
				return null;
			}

			// The factory makes every chart a BaronMap, so its tiles are fetched with the session
			// cookie.
			m = BaronMap.parseTmsXml(avMap, type, res, new SpMercProjMap.CreateMap() {
				@Override
				public SpMercProjMap create(EldaTiaActivity avMap, int resource, long ts) {
					return new BaronMap(avMap, resource, ts);
				}
			});

			// Everything is local for this map source
			for (SingleMap  sm: m.charts) {
				// Marks every chart as not requiring internet access.
				sm.setRequiresInternet(false);
			}

		} catch (Exception e) {
			Log.v("EldaTia", "failed to parse " + url + ":" + e);
			e.printStackTrace();
		}
		return m;
	}

	/**
	 * Set by setWeatherLayer and read by updateMaps.
	 */
	private EldaTiaActivity avMap;
	/**
	 * fetch the radar map and create a new WeatherLayer for it
	 */
	private void setWeatherLayer(final EldaTiaActivity avMap, final ImageViewer iv, final String type, final String title,
			final int decel, final int alpha) {

		this.avMap = avMap;
		
		// The layer is built on the caller's thread; its map is fetched on a background thread,
		// and the layer becomes weatherLayer only if that parse succeeds.
		final RadarLayer weather = new BaronWeatherLayer(iv, iv.getScreenScale(), alpha, avMap.getResources());
		Thread t = new NewWeatherLayer(avMap, iv, type, title, weather);

		BaseActivity.backgroundTaskShort(t);
	}

	/**
	 * Vertical position of the logo; its x position is fixed at 5.
	 */
	private static int logooffset = 5;
	@Override
	public void setupMapLayer(EldaTiaActivity avMap, ImageViewer iv) {
		// Starts with no layer; a layer appears only through the selector.
		weatherLayer = null;
	}

	class BaronWeatherLayer extends RadarLayer {

		private Resources res;

		public BaronWeatherLayer(ImageViewer iv, double scale, int alpha, Resources res) {
			super(iv, scale, alpha);
			this.res = res;
		}
		/**
		 * Builds the status line, a notification state and the logo overlay after each draw.
		 */
		protected void	drawComplete(boolean success, Canvas c, double scale, Rect scrRect, int missing) {
			String status;
			if (NetworkState.active()) {
				status = "downloading ..";
			} else
				status = "no connection";

			if (success)
				status = "age " + ((System.currentTimeMillis() / 1000) - ((SpMercProjMap)chart).timeStamp) /60 + " min";
			// Flags the notification only when a draw failed while the network is active.
			updateNotification((success==false && NetworkState.active()), "Baron");

			updateNexradInfo(status);

			// TODO: actually, we should really look at screen density here
			if (EldaTiaActivity.isLargeScreen()) {
				// Decoded once into the static field; the size variant chosen on first decode is
				// kept afterward.
				if (baronLogo == null)
					baronLogo = Util.decodeBitmapResource(res, R.drawable.baron_logo_standard);
			} else {
				if (baronLogo == null)
					baronLogo = Util.decodeBitmapResource(res, R.drawable.baron_logo_compact);
			}

			if (baronLogo != null) {
				c.drawBitmap(baronLogo, 5, logooffset, null);
			}

		}
		/**
		 * Automatic refreshes are disabled
		 */
		@Override
		public void refresh()
		{
			// The layer never refreshes itself; new imagery arrives when updateMaps sees a new
			// timestamp.
			return;
		}

	}
	
	/**
	 * Shared across instances, filled lazily by drawComplete.
	 */
	private static Bitmap baronLogo;

	/**
	 * A custom class to get map tiles.
	 */
	class BaronMap extends SpMercProjMap {

		public BaronMap(EldaTiaActivity avMap, int xmls_res, long ts) {
			super(avMap, xmls_res, ts);
			// Every tile URL goes through BaronFetcher with the index URL;
			// attemptLocalInternetFilename is ignored.
			setGetNewFetcher(new SingleMap.GetFetcher() {
				@Override
				public BaseFetcher getNewFetcher(String url, boolean attemptLocalInternetFilename, String indexUrl) {
					return new BaronFetcher(url, indexUrl);
				}
			});
		}
	}

	/**
	 * A custom fetcher to optionally handle the authorization for the http fetch
	 */
	class BaronFetcher extends BaseFetcher implements BaseFetcher.BadResponse
	{
		@Override
		public BaseFetcher.HttpStreamInfo badResponse(HttpResponse rsp, BaseFetcher f) {

			// Only a 503 starts session acquisition; other codes are logged, and null is returned.
			if (rsp.getStatusLine().getStatusCode() != 503) {
		    	Log.v("EldaTia", String.format("Baron MobileLink download of %s failed with code %d", f.getUrl(), rsp.getStatusLine().getStatusCode()));
		    	return null;
		    }

    		String url = String.format("http://%s/session/acquire", hostname);
        	// Uses Fetcher rather than this class, so this handler is not attached to the
        	// acquisition request.
        	BaseFetcher f2 = new Fetcher(url, false);
        	HttpResponse r2;
			try {
				r2 = f2.rawResponse(null);
			} catch (IOException e) {
				Log.v("EldaTia", String.format("IOexception trying to acquire mobilelink session: %s", e));
				return null;
			}

			Log.v("JONAS", "status " + r2.getStatusLine());

        	// Without a Set-Cookie header, all headers are logged and null is returned.
        	Header h  = r2.getFirstHeader("Set-Cookie");
        	if (h == null) {
        		Header[] hl = r2.getAllHeaders();
        		for (Header hh : hl)
        			Log.v("JONAS", "got header " + hh.getName() + hh.getValue());
        		return null;
        	}

    		String cookie = h.getValue();

    		Log.v("JONAS", "cookie header received");
    		// keep only the name=value part of the cookie
    		int end = cookie.indexOf(';');
        	// Keeps text before the first ';', so "sid=abc; Path=/" becomes "sid=abc". The field
        	// is static, so later fetchers send it too.
        	sessionCookie = end >= 0 ? cookie.substring(0, end) : cookie;

        	Log.v("JONAS", "session cookie set");

        	try {
        		// re-try the http fetch with the session
        		BaseFetcher fetch = new BaronFetcher(f.getUrl(), false);
        		return fetch.rawHttpInputStream();
        	} catch (IOException e) {
        		Log.v("EldaTia", String.format("Refetch of %s with new cookie failed: %s", f.getUrl(), e));
        		return null;
        	}
		}

		/**
		 * The bad-response handler is attached only when handleBadResponse is true. All the shorter
		 * constructors pass true except the one taking a boolean.
		 */
		public BaronFetcher(String url, String indexFile, boolean handleBadResponse) {
			super(url, true, indexFile);
			if (handleBadResponse)
				setBadResponseHandler(this);
		}

		public BaronFetcher(String url, String indexFile) {
			this(url, indexFile, true);
		}

		public BaronFetcher(String url) {
			this(url, null, true);
		}

		public BaronFetcher(String url, boolean handleBadResponse) {
			this(url, null, handleBadResponse);
		}

		@Override
		public String getCookie() {
			// Returns the shared cookie, null before any acquisition.
			return sessionCookie;
		}
	}

	/**
	 * A boundary object that also has a "last update" time
	 *
	 */
	static private class BaronBoundaries extends BoundingBoxes<Object> {

		@Override
		public Object populateBox(Boundary boundary) {
			// nothing to do since data is already populated
			return null;
		}
	}

	@Override
	protected void clearMetars() {
		// Forgets every METAR area; areas come back only when getMetars adds them again. The PIREP
		// boxes are untouched.
		metars.reset();
		boxes = new BaronBoundaries();
	}	
	
	@Override
	protected void updateTfrs()
	{
		// TODO: other regions?
		String url = String.format("http://%s/text/tfr.xml", hostname);
		BaseFetcher f = new BaronFetcher(url);
		try {
			// Download errors other than running out of space are ignored.
			f.httpDownload(tfrFile);
		} catch (IOException e) {
			if (EldaTiaActivity.isOutOfSpace(e))
				BaseActivity.handleOutOfSpace(logTag);
		}

		// Loads whatever file exists, which may come from an earlier successful download.
		if (tfrFile.exists())
			loadTfrs(baseActivity, tfrFile);
	}

	@Override
	public void getTaf(final String id, final Weather.TafComplete t) {

    	// IO and JSON errors are only logged, and the callback is not called for them.
    	BaseActivity.backgroundTaskShort( new Thread("Baron Fetch TAF")
    	{
    		public void run() {
    			String url = String.format("http://%s/text/taf.json?id=%s",
    					hostname, id);
    	    	BaseFetcher f = new BaronFetcher(url);
    	    	try {
    	    		String json = f.httpDownloadToString();
    	    		// A failed download, or no TAF for the airport, answers null. Only the first TAF
    	    		// is used.
    	    		if (json == null) {
    	    			completeTaf(null, t);
    	    			return;
    	    		}
    	    		JSONObject json_result = (JSONObject)new JSONTokener(json).nextValue();
    	    		JSONArray tafs = json_result.getJSONArray("tafs");
    	    		if (tafs.length() > 0) {
	    	    		final Tafs.Taf taf =  new Tafs.Taf(((JSONObject)tafs.get(0)).getString("code"));
	
	    	    		// Posted so the callback runs on the handler's thread.
	    	    		getHandler().post(new Runnable() {
	    	    						
								@Override
								public void run() {
									t.onTafComplete(taf);
								}
	    	    		});
    	    		} else
    	    			completeTaf(null, t);
    	    	}
    	    	catch (IOException e) {
    	    		Log.v("EldaTia", String.format("fetch of %s failed: %s", url, e));
    	    	} catch (JSONException e) {
    	    		Log.v("EldaTia", String.format("json parse of %s failed: %s", url, e));
    	    	}
    		}});
	}

	private class GPSThread extends Thread {
		/**
		 * Volatile so the stop flag set by deactivate is seen by the polling loop.
		 */
		volatile boolean stop;
		/**
		 * Seconds to sleep between polls.
		 */
		int interval = 1;

		// Flight data source
		BaronFlightDataSource fds;


		public GPSThread() {
			super("MobileLink GPS");
		}

		/**
		 * Polls the device GPS and feeds its NMEA sentences to the flight data source
		 */
		public void run () {

			while (!stop) {

				String url = String.format("http://%s/radio/gps.json", hostname);
				BaseFetcher f = new Fetcher(url, false);
				try {
					String json = f.httpDownloadToString();
					try {
						JSONObject gps = (JSONObject)new JSONTokener(json).nextValue();
						// "No Fix" slows polling to 5 s; any other quality polls every second and
						// forwards the sentences.
						if (gps.getString("quality").equals("No Fix"))
							interval = 5;  // TODO: make this into a property
						else {
							interval = 1;
							// gdl90 TODO: attitude

							// Setup flight data source
							JSONArray code = gps.getJSONArray("code");

							// The data source is created and registered at the first fix, then
							// kept; choose lets the manager pick among sources.
							if (fds == null) {
								fds = new BaronFlightDataSource(baseActivity);
								FlightDataManager.registerDataSource(fds);
								FlightDataManager.choose();
							}

							// Each element of the code array is copied as one NMEA sentence.
							String[] nmea = new String[code.length()];
							for(int i = 0 ; i < code.length() ; i++){
								nmea[i] = code.getString(i);
							}
							fds.nmeaData(nmea);
						}
					} catch (JSONException e) {
						// Parse errors and non-object answers slow polling to 15 s without
						// stopping it.
						interval = 15;
					} catch (NullPointerException e) {
						// Give up
						stop = true;
					} catch (ClassCastException e) {
						interval = 15;
					}
				} catch (IOException e) {
					// Take down the flight data source
					if (fds != null) {
						// An IO error drops the source and unregisters it by the name "ML GPS";
						// the interval is left as it was.
						fds = null;
						FlightDataManager.unregisterDataSource("ML GPS");
						FlightDataManager.choose();
					}
				}

				try {
					// An interrupt only cuts the sleep short; the loop ends only through stop.
					Thread.sleep(interval*1000);
				} catch (InterruptedException e) {
					;
				}
			}
		}
	}

	/**
	 * Last poller started by activate, stopped by deactivate.
	 */
	private GPSThread gpsThread;
	@Override
	public synchronized void activate() {
		// Each call starts a new GPS thread; deactivate stops it.
		gpsThread = BaseActivity.backgroundTaskLong(new GPSThread());
		super.activate();
	}

	@Override
	public synchronized void deactivate() {
		// Sets stop, so the poller exits after its current sleep, and unregisters its data source
		// if it registered one.
		super.deactivate();
		if (gpsThread != null) {
			gpsThread.stop = true;
			// Take down the flight data source with the poller
			if (gpsThread.fds != null) {
				FlightDataManager.unregisterDataSource("ML GPS");
				FlightDataManager.choose();
			}
		}
	}

	@Override
	public LinkedList<GeoPoint> getLightning() { return lightningStrikes; }

	@Override
	public void updateFromCache() {

	}

	/**
	 * Background thread that fetches and parses the map, attaches it to the prepared layer, resets
	 * the radar and installs the layer. refreshMap runs whether or not the parse succeeded.
	 */
	private class NewWeatherLayer extends Thread {
		public NewWeatherLayer(final EldaTiaActivity avMap, final ImageViewer iv, final String type, final String title, final RadarLayer weather) {
			super(
					new Runnable() {
						public void run() {
							Map m = parseToMap(avMap, type, title);
							if (m != null) {
								weather.setMap(m);
								weather.resetRadar();
								weatherLayer = weather;
							}
							refreshMap();
						}},
						"BaronLayerSetup for " + type);
		}

	}
}
