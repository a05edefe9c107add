/*
 * Holds one flight restriction parsed from its text fields, with the boundary as a lat/lon polygon
 * and its bounding box. contains() tests a point against the polygon with an even-odd ray count.
 * render() turns the polygon into a Path in absolute map pixels and also records three
 * bounding-box corners in the same pixels. draw() maps those corners onto where the map shows them
 * now, so a pan or rotation only transforms the stored Path. Until render() has run once, draw()
 * draws nothing.
 */
package com.eldatia.core.weather;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.Boundary;
import com.eldatia.core.ImageViewer;

/**
 * One temporary flight restriction: its text, altitudes, start time and boundary.
 */
public class Tfr {
	/** The boundary text could not be parsed. */
	public static class BoundaryParseError extends Exception {
		public BoundaryParseError(String message) {
			super(message);
		}
	}

	/** A TFR time. */
	public static class TfrDate {
		private long millis;

		public TfrDate(long millis) {
			this.millis = millis;
		}

		public long getMillis() {
			return millis;
		}

		/** Parses a "numeric" TFR time, seconds since the epoch, into ms; -1 when it is none. */
		public static long parse(String numeric) {
			try {
				// Seconds times 1000, so "60" gives 60000. Surrounding spaces are trimmed first;
				// anything else that is not a whole number gives -1.
				return Long.parseLong(numeric.trim()) * 1000;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public String name, comment, type, minAlt, maxAlt;
	/** When the TFR becomes active. */
	public TfrDate active;
	public Boundary boundingBox = new Boundary();
	/** The scale the shape was last rendered at. */
	public double renderScale = -1;
	/** The boundary as a lat/lon polygon. */
	private BaseGeoPoint[] shape;
	/** The rendered shape in absolute map pixels, with three corners of the box there to place it. */
	private Path path;
	private float[] corners;

	/** bounds is a polygon of "lat,lon" points split by spaces. */
	public Tfr(String name, String comment, String type, String bounds, String minAlt, String maxAlt, String active, String expires) throws BoundaryParseError {
		this.name = name.trim();
		this.comment = comment.trim();
		this.type = type.trim();
		this.minAlt = minAlt;
		this.maxAlt = maxAlt;
		this.active = new TfrDate(TfrDate.parse(active));
		// For "47.55,-122.35 47.65,-122.35 47.6,-122.25" this gives three points, the fewest that
		// make an area.
		String[] pts = bounds.trim().split("\\s+");
		if (pts.length < 3)
			throw new BoundaryParseError("Too few points: " + bounds);
		shape = new BaseGeoPoint[pts.length];
		try {
			for (int i = 0; i < pts.length; i++) {
				String[] ll = pts[i].split(",");
				// A point without a comma throws ArrayIndexOutOfBoundsException, and a bad number
				// throws NumberFormatException. Both become a BoundaryParseError below. Each point
				// then moves the box's edges outward through max/min, so the example reaches north
				// 47.65.
				BaseGeoPoint p = shape[i] = new BaseGeoPoint(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
				boundingBox.north = Math.max(boundingBox.north, p.lat);
				boundingBox.south = Math.min(boundingBox.south, p.lat);
				boundingBox.east = Math.max(boundingBox.east, p.lon);
				boundingBox.west = Math.min(boundingBox.west, p.lon);
			}
		} catch (RuntimeException e) {
			throw new BoundaryParseError(e.toString());
		}
	}

	/** True for a special flight rules area. */
	public boolean isSfra() {
		// Matches "SFRA" anywhere in either field, whatever its case.
		return (name + " " + type).toUpperCase().contains("SFRA");
	}

	/** True when the TFR's polygon contains the point. */
	public boolean contains(double lat, double lon, ImageViewer iv) {
		boolean in = false;
		// crossings of a ray from the point towards the east
		for (int i = 0, j = shape.length - 1; i < shape.length; j = i++) {
			// j trails i by one vertex and starts at the last one, so the closing edge is counted
			// too. An edge counts only when its ends straddle lat, which also keeps the division
			// away from zero. For point (47.6, -122.3) in the example triangle, only the edge from
			// (47.65,-122.35) to (47.6,-122.25) crosses east of it, at -122.25. That is one
			// crossing, so the point is inside.
			if ((shape[i].lat > lat) != (shape[j].lat > lat)
					&& lon < shape[j].lon + (lat - shape[j].lat) * (shape[i].lon - shape[j].lon) / (shape[i].lat - shape[j].lat))
				in = !in;
		}
		return in;
	}

	/** Builds the shape in absolute map pixels for scale, the map's current scale. */
	public void render(ImageViewer iv, double scale) {
		// The Path is built outside the lock, so draw() keeps using the previous one until the
		// swap.
		Path p = new Path();
		for (int i = 0; i < shape.length; i++) {
			PointF xy = iv.locToAbsXY(shape[i].lat, shape[i].lon);
			if (i == 0) p.moveTo(xy.x, xy.y);
			else p.lineTo(xy.x, xy.y);
		}
		p.close();
		float[] c = new float[6];
		// The NW, NE and SW corners, taken in the same absolute pixels as the Path.
		locateCorners(iv, c, true);
		// The Path, its corners and the scale are swapped together, so draw() never pairs a Path
		// with another render's corners.
		synchronized (this) {
			path = p;
			corners = c;
			renderScale = scale;
		}
	}

	/** Three corners of the bounding box, in absolute pixels or on screen. */
	private void locateCorners(ImageViewer iv, float[] c, boolean abs) {
		// Pairs of lat, lon for the NW, NE and SW corners, in that order in both src and dst.
		double[] ll = {boundingBox.north, boundingBox.west, boundingBox.north, boundingBox.east, boundingBox.south, boundingBox.west};
		for (int i = 0; i < 6; i += 2) {
			PointF xy = abs ? iv.locToAbsXY(ll[i], ll[i + 1]) : iv.locToXY(ll[i], ll[i + 1]);
			c[i] = xy.x;
			c[i + 1] = xy.y;
		}
	}

	/** Draws the rendered shape where the map shows it now (panned or rotated since rendering). */
	public void draw(ImageViewer iv, Canvas canvas) {
		Path p;
		float[] src;
		synchronized (this) {
			p = path;
			src = corners;
		}
		if (p == null) return;
		float[] dst = new float[6];
		locateCorners(iv, dst, false);
		Matrix m = new Matrix();
		// Three point pairs fix an affine map, which covers the shift, rotation and zoom since the
		// render.
		m.setPolyToPoly(src, 0, dst, 0, 3);
		// save/restore keeps the concatenated matrix from affecting what is drawn after this TFR.
		canvas.save();
		canvas.concat(m);
		// The static paint is shared by all TFRs; the lock keeps one draw's style and color from
		// mixing into another's.
		synchronized (paint) {
			paint.setStyle(Paint.Style.FILL);
			// A translucent fill in the same hue as the outline drawn next.
			paint.setColor(isSfra() ? 0x300000FF : 0x30FF0000);
			canvas.drawPath(p, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(BaseActivity.S(2));
			paint.setColor(isSfra() ? Color.BLUE : Color.RED);
			canvas.drawPath(p, paint);
		}
		canvas.restore();
	}
}
