package com.eldatia.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * Freehand strokes on the map, stored as lon/lat points.
 */
public abstract class Drawing {
	/** The pen colours: red, blue, green, yellow, black. */
	public static final int[] ColorRGB = {0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00, 0xFF000000};

	/** Screen point of a map point (x = lon, y = lat). */
	public abstract PointF pointToXy(float lon, float lat);

	/** Map point (x = lon, y = lat) of a screen point. */
	public abstract PointF xyToPoint(float x, float y);

	/** Starts a stroke at screen point x,y. */
	public void addStart(Paint paint, float x, float y) {
		// SKEL
	}

	/** Adds a screen point to the current stroke; true when the drawing changed. */
	public boolean addPoint(float x, float y) {
		// SKEL
		return false;
	}

	public void removeLast() {
		// SKEL
	}

	public void reset() {
		// SKEL
	}

	public void draw(Canvas canvas) {
		// SKEL
	}

	/** The strokes as text, for the preferences. */
	public String freeze() {
		// SKEL
		return null;
	}

	/** Restores the strokes from freeze() text, drawn with paint. */
	public void thaw(String text, Paint paint) {
		// SKEL
	}
}
