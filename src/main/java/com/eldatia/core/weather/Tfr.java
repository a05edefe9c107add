package com.eldatia.core.weather;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.Boundary;
import com.eldatia.core.ImageViewer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * One temporary flight restriction: its text, altitudes, times and boundary shape.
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

		/** Parses a "numeric" TFR time, yyyyMMddHHmm in UTC, into ms since the epoch; -1 when it is none. */
		public static long parse(String numeric) {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			f.setLenient(false);
			try {
				return f.parse(numeric.trim()).getTime();
			} catch (ParseException e) {
				return -1;
			}
		}
	}

	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public String name, comment, type, minAlt, maxAlt;
	/** When the TFR becomes active and when it ends. */
	public TfrDate active, expires;
	public Boundary boundingBox = new Boundary();
	/** The scale the shape was last rendered at. */
	public double renderScale = -1;
	/** The shapes as lat/lon polygons; circles are made polygons of 36 points. */
	private ArrayList<BaseGeoPoint[]> shapes = new ArrayList<BaseGeoPoint[]>();
	/** The rendered shape in absolute map pixels, with three corners of the box there to place it. */
	private Path path;
	private float[] corners;

	/**
	 * bounds holds shapes split by ';', each a polygon of "lat,lon" points split by spaces or a
	 * circle "lat,lon radius" (nm).
	 */
	public Tfr(String name, String comment, String type, String bounds, String minAlt, String maxAlt, String active, String expires) throws BoundaryParseError {
		this.name = name.trim();
		this.comment = comment.trim();
		this.type = type.trim();
		this.minAlt = minAlt;
		this.maxAlt = maxAlt;
		this.active = new TfrDate(TfrDate.parse(active));
		this.expires = new TfrDate(TfrDate.parse(expires));
		try {
			for (String shape : bounds.trim().split("\\s*;\\s*")) {
				String[] pts = shape.split("\\s+");
				BaseGeoPoint[] poly;
				if (pts.length == 2) {
					BaseGeoPoint c = point(pts[0]);
					poly = new BaseGeoPoint[36];
					for (int i = 0; i < 36; i++)
						poly[i] = c.radial(i * 10, Double.parseDouble(pts[1]));
				} else if (pts.length >= 3) {
					poly = new BaseGeoPoint[pts.length];
					for (int i = 0; i < pts.length; i++)
						poly[i] = point(pts[i]);
				} else {
					throw new BoundaryParseError("Too few points: " + shape);
				}
				for (BaseGeoPoint p : poly) {
					boundingBox.north = Math.max(boundingBox.north, p.lat);
					boundingBox.south = Math.min(boundingBox.south, p.lat);
					boundingBox.east = Math.max(boundingBox.east, p.lon);
					boundingBox.west = Math.min(boundingBox.west, p.lon);
				}
				shapes.add(poly);
			}
		} catch (RuntimeException e) {
			throw new BoundaryParseError(e.toString());
		}
	}

	private static BaseGeoPoint point(String latLon) {
		String[] ll = latLon.split(",");
		return new BaseGeoPoint(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
	}

	/** True for a special flight rules area. */
	public boolean isSfra() {
		return (name + " " + type).toUpperCase().contains("SFRA");
	}

	/** True when a shape of the TFR contains the point. */
	public boolean contains(double lat, double lon, ImageViewer iv) {
		boolean in = false;
		for (BaseGeoPoint[] poly : shapes) {
			// crossings of a ray from the point towards the east
			for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
				if ((poly[i].lat > lat) != (poly[j].lat > lat)
						&& lon < poly[j].lon + (lat - poly[j].lat) * (poly[i].lon - poly[j].lon) / (poly[i].lat - poly[j].lat))
					in = !in;
			}
			if (in) return true;
		}
		return false;
	}

	/** Builds the shape in absolute map pixels for scale, the map's current scale. */
	public void render(ImageViewer iv, double scale) {
		Path p = new Path();
		for (BaseGeoPoint[] poly : shapes) {
			for (int i = 0; i < poly.length; i++) {
				PointF xy = iv.locToAbsXY(poly[i].lat, poly[i].lon);
				if (i == 0) p.moveTo(xy.x, xy.y);
				else p.lineTo(xy.x, xy.y);
			}
			p.close();
		}
		float[] c = new float[6];
		locateCorners(iv, c, true);
		synchronized (this) {
			path = p;
			corners = c;
			renderScale = scale;
		}
	}

	/** Three corners of the bounding box, in absolute pixels or on screen. */
	private void locateCorners(ImageViewer iv, float[] c, boolean abs) {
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
		m.setPolyToPoly(src, 0, dst, 0, 3);
		canvas.save();
		canvas.concat(m);
		synchronized (paint) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(isSfra() ? 0x300000FF : 0x30FF0000);
			canvas.drawPath(p, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(BaseActivity.S(2));
			paint.setColor(isSfra() ? 0xFF0000FF : 0xFFFF0000);
			canvas.drawPath(p, paint);
		}
		canvas.restore();
	}
}
