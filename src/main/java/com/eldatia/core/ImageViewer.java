/*
 * Draws the moving map and serves as the projection for every layer. Latitude and longitude map to
 * screen pixels by an equirectangular projection around the centre, which is the own ship in
 * follow mode and the stored position otherwise; the result is then turned by the map rotation
 * about the view's middle. Flight data arrives through a listener and is posted to the UI thread,
 * where it moves the marker and the track. Any change of position, scale or follow mode notifies
 * all layers and asks for a redraw, and touches pan, zoom and rotate the map.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;
import com.eldatia.core.layers.AbstractMapLayer;
import com.eldatia.core.layers.AirSigmetLayer;
import com.eldatia.core.layers.DisplayLayer;
import com.eldatia.core.layers.DrawLayer;
import com.eldatia.core.layers.ObstaclesLayer;
import com.eldatia.core.layers.RingsLayer;
import com.eldatia.core.layers.TfrLayer;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Pirep;
import com.eldatia.core.weather.Tfr;
import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The moving-map view: charts, layers, flight plan and own ship; the layers' projection.
 */
public class ImageViewer extends View implements DisplayLayer.LayerProjection {
	/** Columns of the airports table that getRunway reads. */
	public static final String[] rwyFields = {"ident", "icao", "runway", "runwayname", "runwaytype", "runwaylen", "runwaywidth", "mag", "lat", "lon", "alt"};

	/** One runway end, as read from the airports table (alt in metres). */
	public static class Runway {
		public String ident, icao, runway, runwayname, runwaytype;
		public int len, width, mag;
		public double lat, lon, alt;
	}

	/** Statute miles per degree of latitude. */
	private static final double MILES_PER_DEG = 60 * 1.150779448;
	/** Ground speed in knots from which the aircraft counts as flying. */
	private static final double FLYING_SPEED_KT = 30;

	/**
	 * Null when the context is not an EldaTiaActivity; then no flight data is registered, and
	 * weather and airport lookups yield null.
	 */
	public EldaTiaActivity app;
	/** The context, null until the view is set up. */
	public Context ctx;
	/** The map's status box, or null. */
	public MessageBox msgBox;

	public final RingsLayer ringsLayer;
	public final DrawLayer drawLayer;
	private final TfrLayer tfrLayer;
	private final ObstaclesLayer obstaclesLayer;
	private final AirSigmetLayer airSigmetLayer;
	private final AbstractMapLayer chartLayer;

	/** Map scale: statute miles per 24 dp, the milesPerInch of Map.findMap; bigger is zoomed out. */
	private double scale = 1.0;
	private double centerLat = 39.8, centerLon = -98.6;
	/**
	 * savedFollow is the value restoreFollow() goes back to; only setFollowTemp makes it differ
	 * from follow.
	 */
	private boolean follow = true, savedFollow = true;
	private final Rotation rotation = new Rotation(0);
	private FlightDataSource.FlightData flightData;
	private GeoPoint marker;
	private FlightPlan.Fix selectedFix;

	private final Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG), activePaint, trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shipPaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint trafficPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The newest report of each traffic target, by its address. */
	private final HashMap<Integer, GDL90.OtherTrafficReport> traffic = new HashMap<Integer, GDL90.OtherTrafficReport>();
	private Bitmap pirepBitmap;

	// touch state: the last points of one or two fingers
	private float lastX, lastY, lastDist, lastAngle;
	/**
	 * Pointer count of the previous event, set to 0 after a finger is lifted so the next move is
	 * not compared with it.
	 */
	private int lastCount;

	private final FlightDataSource.FlightDataListener dataListener = new FlightDataSource.FlightDataListener() {
		// Nothing to do until the first position arrives through onFlightDataChanged.
		public void onFlightDataAvailable() {
		}

		public void onFlightDataUnavailable() {
			// Clearing the data removes the marker, so the own ship disappears and the centre
			// falls back to the stored position.
			onFlightDataChanged(null);
		}

		public void onFlightDataChanged(final FlightDataSource.FlightData fd) {
			// Posting keeps every change of flightData and marker on the UI thread, whatever
			// thread the source calls from.
			post(new Runnable() {
				public void run() {
					setFlightData(fd);
				}
			});
		}
	};

	private final ComponentCallbacks2 memoryCallbacks = new ComponentCallbacks2() {
		public void onTrimMemory(int level) {
			// RUNNING_LOW and every stronger trim level are handled like onLowMemory.
			if (level >= TRIM_MEMORY_RUNNING_LOW)
				onLowMemory();
		}

		public void onConfigurationChanged(Configuration c) {
		}

		public void onLowMemory() {
			// Each layer, plus the weather layer when it is a DisplayLayer, gets the chance to
			// free memory; nothing is redrawn here.
			for (DisplayLayer layer : new DisplayLayer[] {chartLayer, ringsLayer, tfrLayer, obstaclesLayer, drawLayer, airSigmetLayer})
				layer.reduceMemory();
			Weather w = getWeather();
			if (w != null && w.weatherLayer instanceof DisplayLayer)
				((DisplayLayer)w.weatherLayer).reduceMemory();
		}
	};

	public ImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		if (context instanceof EldaTiaActivity)
			app = (EldaTiaActivity)context;
		double s = getScreenScale();
		chartLayer = new AbstractMapLayer(this, s) {};
		ringsLayer = new RingsLayer(this, s);
		tfrLayer = new TfrLayer(this, s);
		obstaclesLayer = new ObstaclesLayer(app, this, s);
		drawLayer = new DrawLayer(this, s);
		airSigmetLayer = new AirSigmetLayer(this, s);
		routePaint.setStyle(Paint.Style.STROKE);
		routePaint.setStrokeWidth(S(4));
		routePaint.setColor(0xc00000ff);
		// Copying routePaint gives the active leg the same stroke style and width; only the colour
		// differs.
		activePaint = new Paint(routePaint);
		activePaint.setColor(0xffff00ff);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(S(3));
		trackPaint.setColor(0xc0008000);
		shipPaint.setColor(0xff2040ff);
		trafficPaint.setColor(0xffff8000);
		textPaint.setTextSize(S(13));
		textPaint.setFakeBoldText(true);
	}

	/** Reads one runway from a cursor over rwyFields. */
	public static Runway getRunway(Cursor c) {
		// Column indices follow the order of rwyFields, so the query must select exactly those
		// columns in that order.
		Runway r = new Runway();
		r.ident = c.getString(0);
		r.icao = c.getString(1);
		r.runway = c.getString(2);
		r.runwayname = c.getString(3);
		r.runwaytype = c.getString(4);
		r.len = c.getInt(5);
		r.width = c.getInt(6);
		r.mag = c.getInt(7);
		r.lat = c.getDouble(8);
		r.lon = c.getDouble(9);
		r.alt = c.getDouble(10) * 0.3048; // feet in the table
		return r;
	}

	public int S(int size) {
		return S((double)size);
	}

	public int S(double size) {
		// Converts dp to pixels, rounding to nearest: S(4) at a density of 2.625 is 10.5, which
		// rounds to 11.
		return (int)Math.round(size * getScreenScale());
	}

	public double getScreenScale() {
		return getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (app != null) {
			LinearLayout tools = app.findViewById(R.id.scribble_tools);
			if (tools != null)
				drawLayer.setTools(tools);
			// Paired with the unregistration in onDetachedFromWindow, so a detached view no longer
			// gets positions.
			FlightDataManager.registerDataListener(app, dataListener);
		}
		getContext().registerComponentCallbacks(memoryCallbacks);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (app != null)
			FlightDataManager.unregisterDataListener(app, dataListener);
		getContext().unregisterComponentCallbacks(memoryCallbacks);
		super.onDetachedFromWindow();
	}

	private Weather getWeather() {
		return app != null ? app.getWeatherSource() : null;
	}

	/** A new position from the flight data: own ship, track and, in follow mode, the map. */
	private void setFlightData(FlightDataSource.FlightData fd) {
		flightData = fd;
		// The marker's altitude is fd.ALT, or 0 when it is missing.
		marker = (fd == null || fd.LOC == null) ? null
			: new GeoPoint(fd.LOC.getLatitude(), fd.LOC.getLongitude(), fd.ALT != null ? fd.ALT : 0);
		// flightData and marker are set first because isInTheAir reads them; a track point is
		// added only at FLYING_SPEED_KT or more.
		if (marker != null && app != null && app.track != null && isInTheAir())
			app.track.add(marker);
		viewportChanged(true);
	}

	// projection: an equirectangular view around the centre, scaled by cos(centre latitude)

	private double pixelsPerDegLat() {
		// Screen pixels per degree of latitude: 69.05 statute miles per degree, with 24 dp per
		// scale miles. At density 2 and scale 1 this is 69.05 * 48, about 3314 px.
		return MILES_PER_DEG * 24 * getScreenScale() / scale;
	}

	private double pixelsPerDegLon(GeoPoint c) {
		// Longitude degrees shrink with the cosine of the centre latitude, so at 45 degrees 3314
		// px becomes about 2344 px. The centre's value is used for the whole view.
		return pixelsPerDegLat() * Math.cos(Math.toRadians(c.lat));
	}

	@Override
	public PointF locToXY(double lat, double lon) {
		PointF p = locToNonrotatedXY(lat, lon);
		// Rotates the point about the view's middle in screen coordinates, where y grows downward.
		// At 90 degrees, a point 100 px right of the middle lands 100 px below it.
		double a = Math.toRadians(rotation.degrees), cx = getWidth() / 2.0, cy = getHeight() / 2.0;
		double dx = p.x - cx, dy = p.y - cy;
		return new PointF((float)(cx + dx * Math.cos(a) - dy * Math.sin(a)), (float)(cy + dx * Math.sin(a) + dy * Math.cos(a)));
	}

	@Override
	public PointF locToAbsXY(double lat, double lon) {
		GeoPoint c = getCenterLocation();
		// Pixel position measured from 180 W and 90 N, using the longitude scale of the current
		// centre latitude.
		return new PointF((float)((lon + 180) * pixelsPerDegLon(c)), (float)((90 - lat) * pixelsPerDegLat()));
	}

	@Override
	public PointF locToNonrotatedXY(double lat, double lon) {
		GeoPoint c = getCenterLocation();
		return new PointF((float)(getWidth() / 2.0 + (lon - c.lon) * pixelsPerDegLon(c)), (float)(getHeight() / 2.0 + (c.lat - lat) * pixelsPerDegLat()));
	}

	public GeoPoint xyToLoc(float x, float y) {
		GeoPoint c = getCenterLocation();
		double a = Math.toRadians(rotation.degrees), dx = x - getWidth() / 2.0, dy = y - getHeight() / 2.0;
		// Undoes the rotation of locToXY with the opposite angle before turning pixels back into
		// degrees, so xyToLoc(locToXY(p)) gives p again.
		double nx = dx * Math.cos(a) + dy * Math.sin(a), ny = -dx * Math.sin(a) + dy * Math.cos(a);
		return new GeoPoint(c.lat - ny / pixelsPerDegLat(), c.lon + nx / pixelsPerDegLon(c));
	}

	@Override
	public Boundary getLatLonBoundary() {
		Boundary b = new Boundary();
		for (int corner = 0; corner < 4; corner++) {
			// Bit 0 of corner picks the right edge and bit 1 the bottom edge. All four corners are
			// used because under rotation any of them can be the extreme one.
			GeoPoint p = xyToLoc((corner & 1) * getWidth(), (corner >> 1) * getHeight());
			b.north = Math.max(b.north, p.lat);
			b.south = Math.min(b.south, p.lat);
			b.east = Math.max(b.east, p.lon);
			b.west = Math.min(b.west, p.lon);
		}
		return b;
	}

	/** The own ship in follow mode, else the chosen position. */
	@Override
	public GeoPoint getCenterLocation() {
		// Read once into a local, so the test and the returned value agree even if setFlightData
		// replaces the marker between them.
		GeoPoint m = marker;
		return follow && m != null ? m : new GeoPoint(centerLat, centerLon);
	}

	@Override
	public Rotation getMapRotation() {
		return rotation;
	}

	@Override
	public int getMyWidth() {
		return getWidth();
	}

	public int getMyHeight() {
		return getHeight();
	}

	/** The horizontal pan offset in pixels. */
	public float getXPos() {
		// Absolute x of the centre minus half the width, i.e. the absolute x at the view's left
		// edge before rotation.
		return locToAbsXY(0, getCenterLocation().lon).x - getWidth() / 2f;
	}

	/** The vertical pan offset in pixels. */
	public float getYPos() {
		return locToAbsXY(getCenterLocation().lat, 0).y - getHeight() / 2f;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		// Clamped to 0.05 through 500 statute miles per 24 dp, so pinch zooming can neither reach
		// zero nor grow without bound.
		this.scale = Math.max(0.05, Math.min(scale, 500));
		viewportChanged(true);
	}

	public void setMapPosition(double lat, double lon) {
		centerLat = lat;
		centerLon = lon;
		viewportChanged(true);
	}

	public boolean getFollow() {
		return follow;
	}

	public void setFollow(boolean follow) {
		// leaving follow mode keeps the map where the own ship was
		if (this.follow && !follow) {
			GeoPoint c = getCenterLocation();
			centerLat = c.lat;
			centerLon = c.lon;
		}
		// Setting savedFollow here too means a permanent change also replaces any temporary one
		// pending in restoreFollow.
		this.follow = savedFollow = follow;
		viewportChanged(true);
	}

	/** Turns follow mode on or off until restoreFollow(). */
	public void setFollowTemp(boolean follow) {
		// setFollow overwrites savedFollow, so the old value is put back afterwards. After two
		// calls before restoreFollow, the second's saved value wins: starting from true,
		// setFollowTemp(false) twice restores false.
		boolean saved = this.follow;
		setFollow(follow);
		savedFollow = saved;
	}

	public void restoreFollow() {
		setFollow(savedFollow);
	}

	public void viewportChanged(boolean redraw) {
		// Each layer is told first, then the weather-dependent ones get the current weather, and
		// only then is a redraw asked for, so the next onDraw sees updated layers.
		for (DisplayLayer layer : new DisplayLayer[] {chartLayer, ringsLayer, tfrLayer, obstaclesLayer, drawLayer, airSigmetLayer})
			layer.viewportChanged();
		Weather w = getWeather();
		if (w != null) {
			airSigmetLayer.viewportChanged(w);
			if (w.weatherLayer != null)
				w.weatherLayer.viewportChanged(w);
		}
		if (redraw)
			postDraw();
	}

	public void redrawNowAsync() {
		postInvalidate();
	}

	/** Asks for a redraw; callable from any thread. */
	@Override
	public void postDraw() {
		postInvalidate();
	}

	/** The current own-ship position, or null. */
	public GeoPoint getMarkerCurrent() {
		return marker;
	}

	public Location getGPSLocation() {
		FlightDataSource.FlightData fd = flightData;
		return fd != null ? fd.LOC : null;
	}

	public boolean isInTheAir() {
		return marker != null && getSpeedKT() >= FLYING_SPEED_KT;
	}

	/** Ground speed in the user's units. */
	public double getSpeed() {
		return BaseActivity.getMilesFromNM(getSpeedKT());
	}

	public double getSpeedKT() {
		FlightDataSource.FlightData fd = flightData;
		if (fd == null || fd.LOC == null)
			return 0;
		// Ground speed from the data source is preferred over the fix's speed. Both are taken as
		// m/s and multiplied into knots, so 15.4 m/s is about 30 kt, the flying threshold.
		return (fd.GS != null ? fd.GS : fd.LOC.getSpeed()) * 1.94384449244;
	}

	/** Course in degrees; 0 or less when unknown. */
	public int getCRS() {
		Location loc = getGPSLocation();
		// -1 when there is no location, or when the location has no bearing.
		return loc != null && loc.hasBearing() ? GeoPoint.normalizeDirectionInt(loc.getBearing()) : -1;
	}

	/** Magnetic heading; the magnetic course stands in for it. */
	public float getHDG() {
		FlightDataSource.FlightData fd = flightData;
		// A magnetic course from the data source wins; otherwise the true course is corrected by
		// the marker's declination.
		if (fd != null && fd.magCRS != null)
			return fd.magCRS.floatValue();
		int crs = getCRS();
		return crs > 0 && marker != null ? GeoPoint.normalizeDirectionFloat(crs - marker.getDeclination()) : 0;
	}

	/** Altitude in feet; 0 when unknown. */
	public double getAltitude() {
		FlightDataSource.FlightData fd = flightData;
		// ALT is in metres, converted here to feet.
		return fd != null && fd.ALT != null ? fd.ALT * 3.280839895 : 0;
	}

	public Winds.Wind getWind(GeoPoint start, GeoPoint end, boolean weight) {
		Weather w = getWeather();
		return w != null ? w.getWind(start, end, weight) : null;
	}

	/** The airport nearest to the position, within about a degree, or null. */
	public String closestAirportIcao(double lat, double lon) {
		Cursor c = null;
		try {
			String la = Double.toString(lat), lo = Double.toString(lon);
			// A box of one degree each way narrows the search. Rows are then ordered by squared
			// distance in degrees, not scaled by latitude, and idents containing a hyphen are
			// skipped.
			c = app.db.rawQuery("select icao from airports where ident not like '%-%' and lat between ? and ? and lon between ? and ?"
				+ " order by (lat - ?) * (lat - ?) + (lon - ?) * (lon - ?) limit 1",
				new String[] {Double.toString(lat - 1), Double.toString(lat + 1), Double.toString(lon - 1), Double.toString(lon + 1), la, la, lo, lo});
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			// Any failure, including a missing app or database, yields null.
			return null;
		} finally {
			Database.safeCloseCursor(c);
		}
	}

	public void resetTrack() {
		if (app != null && app.track != null)
			app.track.reset();
		postDraw();
	}

	/** Shows a fix of the flight plan, marked, in the middle of the map. */
	public void selectFix(FlightPlan.Fix fix) {
		selectedFix = fix;
		// In follow mode, while a marker exists, the map stays on the own ship and only the fix
		// mark changes.
		setMapPosition(fix.lat, fix.lon);
	}

	/** The charts shown: the first enabled type of the catalogue other than the radar. */
	private Map getMap() {
		if (app == null || app.mapFragment == null || app.mapFragment.maps == null)
			return null;
		for (Map m : app.mapFragment.maps) {
			// The first enabled non-radar type in catalogue order wins; null when none is enabled
			// or the fragment's list is missing.
			if (!m.type.equals("nexrad") && ChartChecker.isChartEnabled(PreferenceManager.getDefaultSharedPreferences(app), m.type))
				return m;
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		GeoPoint c = getCenterLocation();
		Map map = getMap();
		// The chart is looked up anew every frame for the current centre and scale.
		chartLayer.setChart(map != null ? map.findMap(c.lat, c.lon, scale, false) : null);
		chartLayer.draw(canvas, scale);
		drawRoute(canvas);
		if (app != null && app.track != null)
			app.track.draw(canvas, this, trackPaint);
		Weather w = getWeather();
		if (w != null) {
			if (w.weatherLayer != null)
				w.weatherLayer.draw(canvas, scale, w);
			airSigmetLayer.draw(canvas, scale, w);
			if (w.getTfrs() != null) {
				tfrLayer.setWeather(w);
				tfrLayer.draw(canvas, scale);
			}
			drawWeather(canvas, w);
		}
		obstaclesLayer.draw(canvas, scale);
		ringsLayer.draw(canvas, scale);
		drawLayer.draw(canvas, scale);
		drawTraffic(canvas);
		drawOwnShip(canvas);
	}

	/** A traffic report (ADS-B); the target shows until a minute after its last report. */
	public void reportTraffic(GDL90.OtherTrafficReport t) {
		synchronized (traffic) {
			// A newer report for the same address replaces the old one; the lock keeps this from
			// overlapping drawTraffic's iteration.
			traffic.put(t.address, t);
		}
		postDraw();
	}

	private void drawTraffic(Canvas canvas) {
		// Targets whose last report is more than 60 s old are dropped while drawing.
		long stale = System.currentTimeMillis() - 60000;
		synchronized (traffic) {
			for (Iterator<GDL90.OtherTrafficReport> i = traffic.values().iterator(); i.hasNext(); ) {
				GDL90.OtherTrafficReport t = i.next();
				if (t.time < stale) {
					// Removing through the iterator deletes inside this loop without a
					// ConcurrentModificationException.
					i.remove();
					continue;
				}
				PointF p = locToXY(t.lat, t.lon);
				drawArrow(canvas, p, t.track, trafficPaint);
				textPaint.setColor(trafficPaint.getColor());
				// The label is the callsign and the altitude in feet, each left out when unknown.
				canvas.drawText((t.callsign != null ? t.callsign + " " : "") + (t.alt != Integer.MIN_VALUE ? t.alt + " ft" : ""), p.x + S(12), p.y, textPaint);
			}
		}
	}

	/** An arrow at p along the true course crs. */
	private void drawArrow(Canvas canvas, PointF p, float crs, Paint paint) {
		Path arrow = new Path();
		// The arrow is built pointing up, with its tip 16 dp ahead of p.
		arrow.moveTo(0, -S(16));
		arrow.lineTo(S(10), S(12));
		arrow.lineTo(0, S(6));
		arrow.lineTo(-S(10), S(12));
		arrow.close();
		canvas.save();
		canvas.translate(p.x, p.y);
		// Adding the map rotation turns a true course into a screen direction, matching locToXY.
		canvas.rotate(crs + rotation.degrees);
		canvas.drawPath(arrow, paint);
		canvas.restore();
	}

	/** The flight plan's legs, the active one in magenta, and its fix names. */
	private void drawRoute(Canvas canvas) {
		// Locks the shared fix list so it cannot change while both passes read it.
		synchronized (FlightPlan.fixes) {
			PointF prev = null;
			for (FlightPlan.Fix fix : FlightPlan.fixes) {
				if (fix.isLabel())
					continue;
				PointF p = locToXY(fix.lat, fix.lon);
				if (prev != null)
					canvas.drawLine(prev.x, prev.y, p.x, p.y, fix.isActive() ? activePaint : routePaint);
				prev = p;
			}
			for (FlightPlan.Fix fix : FlightPlan.fixes) {
				// Label fixes get no leg and no mark; DIRECT fixes get a leg but no mark.
				if (fix.isLabel() || fix.type == FlightPlan.Fix.DIRECT)
					continue;
				PointF p = locToXY(fix.lat, fix.lon);
				textPaint.setColor(fix.highlight ? Color.RED : 0xff000080);
				// The selected fix gets a dot of 8 dp instead of 4.
				canvas.drawCircle(p.x, p.y, S(fix == selectedFix ? 8 : 4), textPaint);
				canvas.drawText(fix.name, p.x + S(6), p.y - S(6), textPaint);
			}
		}
	}

	/** METARs, PIREPs and wind barbs of the weather source, when it shows them. */
	private void drawWeather(Canvas canvas, Weather w) {
		Boundary b = getLatLonBoundary();
		textPaint.setColor(0xff006000);
		if (w.getShowMetars()) {
			for (Metars.Metar m : w.getMetars(b)) {
				PointF p = locToXY(m.lat, m.lon);
				canvas.drawCircle(p.x, p.y, S(5), textPaint);
				canvas.drawText(m.airport, p.x + S(7), p.y + S(4), textPaint);
			}
		}
		if (w.getShowPireps()) {
			// Decoded once and kept for later frames.
			if (pirepBitmap == null)
				pirepBitmap = Util.decodeBitmapResource(getResources(), R.drawable.pirep);
			for (Pirep pirep : w.getPireps(b)) {
				PointF p = locToXY(pirep.location.lat, pirep.location.lon);
				canvas.drawBitmap(pirepBitmap, p.x - pirepBitmap.getWidth() / 2f, p.y - pirepBitmap.getHeight() / 2f, null);
			}
		}
		if (w.getShowLightning()) {
			textPaint.setColor(Color.YELLOW);
			for (GeoPoint g : w.getLightning()) {
				PointF p = locToXY(g.lat, g.lon);
				canvas.drawCircle(p.x, p.y, S(3), textPaint);
			}
		}
		Matrix m = new Matrix();
		for (Winds.Wind wind : w.getWinds(b)) {
			PointF p = locToXY(wind.lat, wind.lon);
			// the barb is built pointing west
			m.setRotate(wind.winddir - 270 + rotation.degrees, p.x, p.y);
			wind.draw(canvas, p.x, p.y, m);
		}
	}

	/** The own ship: an arrow along the course, or a dot when the course is unknown. */
	private void drawOwnShip(Canvas canvas) {
		GeoPoint m = marker;
		if (m == null)
			return;
		PointF p = locToXY(m.lat, m.lon);
		int crs = getCRS();
		if (crs <= 0) {
			canvas.drawCircle(p.x, p.y, S(8), shipPaint);
			return;
		}
		drawArrow(canvas, p, crs, shipPaint);
	}

	/** Pans with one finger, zooms and rotates with two; the draw layer gets the touches first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the draw layer handles end here, so pan and zoom never act on a stroke being
		// drawn.
		if (drawLayer.handleMotion(event, 0))
			return true;
		int count = event.getPointerCount();
		float x = event.getX(0), y = event.getY(0);
		float dist = 0, angle = 0;
		if (count > 1) {
			float dx = event.getX(1) - x, dy = event.getY(1) - y;
			dist = (float)Math.hypot(dx, dy);
			angle = (float)Math.toDegrees(Math.atan2(dy, dx));
		}
		// A move only counts against an event with the same number of fingers, so adding or
		// lifting a finger never makes the map jump.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == lastCount) {
			if (count == 1 && (x != lastX || y != lastY)) {
				// The new centre is the point at the middle minus the finger's movement. A 20 px
				// drag to the right centres on the place 20 px left of the middle, so the map
				// follows the finger under any rotation.
				GeoPoint c = xyToLoc(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY));
				// Follow mode is left first; otherwise the centre stays on the own ship and the
				// new position is ignored.
				setFollow(false);
				setMapPosition(c.lat, c.lon);
			} else if (count > 1 && dist > 0 && lastDist > 0) {
				rotation.degrees = GeoPoint.normalizeDirectionFloat(rotation.degrees + angle - lastAngle);
				// Spreading the fingers from 100 to 200 px halves scale and zooms in; the distance
				// checks keep the division away from zero.
				setScale(scale * lastDist / dist);
			}
		}
		// a finger lifted leaves the others as the next move's start
		lastCount = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_UP ? 0 : count;
		lastX = x;
		lastY = y;
		lastDist = dist;
		lastAngle = angle;
		gestures.onTouchEvent(event);
		return true;
	}

	/**
	 * Field initialisers run after the View constructor, so getContext() is already set here.
	 */
	private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			showInfo(e.getX(), e.getY());
		}
	});

	/** The TFRs in force at a pressed point, the text of the PIREPs marked there and of the AIR/SIGMETs shown. */
	private void showInfo(float x, float y) {
		Weather w = getWeather();
		if (w == null)
			return;
		GeoPoint p = xyToLoc(x, y);
		StringBuilder info = new StringBuilder();
		if (w.getTfrs() != null) {
			// Only TFRs in force at the pressed point are listed, as activeTfrs decides with the
			// scale and this projection.
			for (Tfr t : w.getTfrs().activeTfrs(p.lat, p.lon, scale, this))
				info.append(String.format("TFR %s (%s) %s - %s\n%s\n\n", t.name, t.type, t.minAlt, t.maxAlt, t.comment));
		}
		if (w.getShowPireps()) {
			for (Pirep pirep : w.getPireps(getLatLonBoundary())) {
				PointF m = locToXY(pirep.location.lat, pirep.location.lon);
				// A PIREP counts when its symbol lies within 16 dp of the press.
				if (Math.hypot(m.x - x, m.y - y) < S(16))
					info.append(pirep.text).append("\n\n");
			}
		}
		if (w.getAirSigmetMask() != 0)
			info.append(w.getAirSigmetText());
		if (info.length() > 0)
			new AlertDialog.Builder(getContext()).setMessage(info.toString().trim()).setPositiveButton("OK", null).show();
	}
}
