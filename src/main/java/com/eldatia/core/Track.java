/*
 * Keeps the flight's positions in order and draws them as a path over the map view. Every method
 * locks the same Track, so recording and drawing from different threads never see the list
 * mid-change. Positions are converted to screen points through the ImageViewer on each call.
 */
package com.eldatia.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * The recorded flight track.
 */
public class Track {
	private final ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

	/** Adds a position unless it is where the last one was. */
	public synchronized void add(GeoPoint p) {
		GeoPoint last = points.isEmpty() ? null : points.get(points.size() - 1);
		// Only exact repeats of the last point are dropped; a point seen earlier but not last is
		// added again.
		if (last == null || last.lat != p.lat || last.lon != p.lon)
			points.add(p);
	}

	public synchronized void reset() {
		points.clear();
	}

	/** The first recorded point, or null. */
	public synchronized GeoPoint getFirstPoint() {
		return points.isEmpty() ? null : points.get(0);
	}

	/** Sets bounds to the screen box of the track in the map view. */
	public synchronized void computeBounds(ImageViewer iv, RectF bounds) {
		// With no points, the box stays empty.
		bounds.setEmpty();
		for (int i = 0; i < points.size(); i++) {
			PointF p = iv.locToXY(points.get(i).lat, points.get(i).lon);
			// The first point sets the box directly, because union only widens existing edges and
			// would otherwise pull in the empty box's origin.
			if (i == 0)
				bounds.set(p.x, p.y, p.x, p.y);
			else
				bounds.union(p.x, p.y);
		}
	}

	public synchronized void draw(Canvas canvas, ImageViewer iv, Paint paint) {
		// A single point makes no line, so nothing is drawn until there are two.
		if (points.size() < 2)
			return;
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			PointF p = iv.locToXY(points.get(i).lat, points.get(i).lon);
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		canvas.drawPath(path, paint);
	}
}
