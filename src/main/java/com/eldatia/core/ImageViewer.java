package com.eldatia.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.eldatia.core.layers.DisplayLayer;
import com.eldatia.core.weather.Winds;

/**
 * The moving-map view: charts, layers, flight plan and own ship; the layers' projection.
 */
public class ImageViewer extends View implements DisplayLayer.LayerProjection {
	/** Columns of the airports table that getRunway reads. */
	// SKEL: column names still to be checked against airports.db
	public static final String[] rwyFields = {"ident", "icao", "runway", "runwayname", "runwaytype", "runwaylen", "runwaywidth", "mag", "lat", "lon", "alt"};

	/** One runway end, as read from the airports table (alt in metres). */
	public static class Runway {
		public String ident, icao, runway, runwayname, runwaytype;
		public int len, width, mag;
		public double lat, lon, alt;
	}

	public EldaTiaActivity app;
	/** The context, null until the view is set up. */
	public Context ctx;
	/** The map's status box, or null. */
	public MessageBox msgBox;

	public ImageViewer(Context context, AttributeSet attrs) {
		// SKEL
		super(context, attrs);
	}

	/** Reads one runway from a cursor over rwyFields. */
	public static Runway getRunway(Cursor c) {
		// SKEL
		return null;
	}

	public int S(int size) {
		// SKEL
		return size;
	}

	public int S(double size) {
		// SKEL
		return (int)size;
	}

	public double getScreenScale() {
		// SKEL
		return 1.0;
	}

	@Override
	public PointF locToXY(double lat, double lon) {
		// SKEL
		return null;
	}

	@Override
	public PointF locToAbsXY(double lat, double lon) {
		// SKEL
		return null;
	}

	@Override
	public PointF locToNonrotatedXY(double lat, double lon) {
		// SKEL
		return null;
	}

	public GeoPoint xyToLoc(float x, float y) {
		// SKEL
		return null;
	}

	@Override
	public Boundary getLatLonBoundary() {
		// SKEL
		return null;
	}

	@Override
	public GeoPoint getCenterLocation() {
		// SKEL
		return null;
	}

	@Override
	public Rotation getMapRotation() {
		// SKEL
		return null;
	}

	@Override
	public int getMyWidth() {
		// SKEL
		return 0;
	}

	public int getMyHeight() {
		// SKEL
		return 0;
	}

	/** The horizontal pan offset in pixels. */
	public float getXPos() {
		// SKEL
		return 0;
	}

	/** The vertical pan offset in pixels. */
	public float getYPos() {
		// SKEL
		return 0;
	}

	public double getScale() {
		// SKEL
		return 0;
	}

	public void setScale(double scale) {
		// SKEL
	}

	public void setMapPosition(double lat, double lon) {
		// SKEL
	}

	public boolean getFollow() {
		// SKEL
		return false;
	}

	public void setFollow(boolean follow) {
		// SKEL
	}

	/** Turns follow mode on or off until restoreFollow(). */
	public void setFollowTemp(boolean follow) {
		// SKEL
	}

	public void restoreFollow() {
		// SKEL
	}

	public void viewportChanged(boolean redraw) {
		// SKEL
	}

	public void redrawNowAsync() {
		// SKEL
	}

	/** Asks for a redraw; callable from any thread. */
	@Override
	public void postDraw() {
		// SKEL
	}

	/** The current own-ship position, or null. */
	public GeoPoint getMarkerCurrent() {
		// SKEL
		return null;
	}

	public Location getGPSLocation() {
		// SKEL
		return null;
	}

	public boolean isInTheAir() {
		// SKEL
		return false;
	}

	/** Ground speed in the user's units. */
	public double getSpeed() {
		// SKEL
		return 0;
	}

	public double getSpeedKT() {
		// SKEL
		return 0;
	}

	/** Course in degrees; 0 or less when unknown. */
	public int getCRS() {
		// SKEL
		return 0;
	}

	public float getHDG() {
		// SKEL
		return 0;
	}

	/** Altitude in feet; 0 when unknown. */
	public double getAltitude() {
		// SKEL
		return 0;
	}

	public Winds.Wind getWind(GeoPoint start, GeoPoint end, boolean weight) {
		// SKEL
		return null;
	}

	public String closestAirportIcao(double lat, double lon) {
		// SKEL
		return null;
	}

	public void resetTrack() {
		// SKEL
	}

	public void selectFix(FlightPlan.Fix fix) {
		// SKEL
	}
}
