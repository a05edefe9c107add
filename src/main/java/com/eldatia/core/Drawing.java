/*
 * Keeps freehand strokes in map coordinates so they stay on the ground as the map pans or zooms,
 * with subclasses supplying the conversions between screen and map points. Touch input builds a
 * stroke with addStart and then addPoint. draw projects every point back to the screen on each
 * call, and freeze and thaw turn the strokes into one text line per stroke and back. Every public
 * method locks the instance, so input, drawing and saving all see a whole stroke list.
 */
package com.eldatia.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Freehand strokes on the map, stored as lon/lat points.
 */
public abstract class Drawing {
	/** The pen colours: red, blue, green, yellow, black. */
	public static final int[] ColorRGB = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.BLACK};

	private static class Stroke {
		Paint paint;
		ArrayList<PointF> points = new ArrayList<PointF>();

		Stroke(Paint paint) {
			this.paint = paint;
		}
	}

	/**
	 * Strokes in drawing order; the last one is the stroke that addPoint extends and removeLast
	 * drops.
	 */
	private final ArrayList<Stroke> strokes = new ArrayList<Stroke>();

	/** Screen point of a map point (x = lon, y = lat). */
	public abstract PointF pointToXy(float lon, float lat);

	/** Map point (x = lon, y = lat) of a screen point. */
	public abstract PointF xyToPoint(float x, float y);

	/** Starts a stroke at screen point x,y. */
	public synchronized void addStart(Paint paint, float x, float y) {
		Stroke s = new Stroke(paint);
		// The first point is stored at once, so every stroke has at least one point and addPoint
		// can always read a last point.
		s.points.add(xyToPoint(x, y));
		strokes.add(s);
	}

	/** Adds a screen point to the current stroke; true when the drawing changed. */
	public synchronized boolean addPoint(float x, float y) {
		if (strokes.isEmpty())
			return false;
		ArrayList<PointF> points = strokes.get(strokes.size() - 1).points;
		PointF p = xyToPoint(x, y);
		PointF last = points.get(points.size() - 1);
		// A move that maps to the same map point as the last one is dropped, and false tells the
		// caller that no redraw is needed.
		if (p.equals(last.x, last.y))
			return false;
		points.add(p);
		return true;
	}

	public synchronized void removeLast() {
		if (!strokes.isEmpty())
			strokes.remove(strokes.size() - 1);
	}

	public synchronized void reset() {
		strokes.clear();
	}

	public synchronized void draw(Canvas canvas) {
		for (Stroke s : strokes) {
			// A fresh Path is built from the map points on each call, so the strokes follow the
			// current projection.
			Path path = new Path();
			for (int i = 0; i < s.points.size(); i++) {
				PointF p = s.points.get(i);
				PointF xy = pointToXy(p.x, p.y);
				if (i == 0)
					path.moveTo(xy.x, xy.y);
				else
					path.lineTo(xy.x, xy.y);
			}
			canvas.drawPath(path, s.paint);
		}
	}

	/** The strokes as text, for the preferences: a line per stroke, "colour lon,lat lon,lat ...". */
	public synchronized String freeze() {
		StringBuilder sb = new StringBuilder();
		for (Stroke s : strokes) {
			sb.append(Integer.toHexString(s.paint.getColor()));
			// Locale.US keeps a dot as the decimal separator, so the comma between lon and lat and
			// the spaces between points stay unambiguous.
			for (PointF p : s.points)
				sb.append(String.format(Locale.US, " %.6f,%.6f", p.x, p.y));
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Restores the strokes from freeze() text, drawn with paint. */
	public synchronized void thaw(String text, Paint paint) {
		strokes.clear();
		for (String line : text.split("\n")) {
			String[] f = line.split(" ");
			// An empty line, or a line with only a colour, is skipped.
			if (f.length < 2)
				continue;
			// Each stroke gets its own copy of the paint, so the colours do not overwrite one
			// another.
			Paint p = new Paint(paint);
			// Parsed as a long because eight hex digits with alpha can exceed Integer.MAX_VALUE;
			// the cast restores the negative int, so ffff0000 comes back as Color.RED.
			p.setColor((int)Long.parseLong(f[0], 16));
			Stroke s = new Stroke(p);
			for (int i = 1; i < f.length; i++) {
				String[] ll = f[i].split(",");
				s.points.add(new PointF(Float.parseFloat(ll[0]), Float.parseFloat(ll[1])));
			}
			strokes.add(s);
		}
	}
}
