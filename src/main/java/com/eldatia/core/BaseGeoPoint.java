/*
 * Holds a position and moves it along great circles on a spherical earth, either in place with
 * translate or on a copy with radial.
 */
package com.eldatia.core;

/**
 * A mutable lat/lon/alt point (degrees, altitude in metres). Equal points have equal positions.
 */
public class BaseGeoPoint {
	/** Mean earth radius in nautical miles. */
	private static final double EARTH_RADIUS_NM = 3440.065;

	public double lat, lon, alt;

	public BaseGeoPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public BaseGeoPoint(double lat, double lon, double alt) {
		this(lat, lon);
		this.alt = alt;
	}

	public BaseGeoPoint(BaseGeoPoint g) {
		this(g.lat, g.lon, g.alt);
	}

	/** A new point nm nautical miles from this one along the great circle with true bearing trueDeg. */
	public BaseGeoPoint radial(double trueDeg, double nm) {
		BaseGeoPoint p = new BaseGeoPoint(this);
		p.translate(trueDeg, nm);
		return p;
	}

	/** Moves this point nm nautical miles along the great circle with true bearing trueDeg. */
	public void translate(double trueDeg, double nm) {
		// d is the distance as an angle in radians; for example, 60 nm gives 60 / 3440.065, about
		// 0.0174, roughly one degree of arc.
		double d = nm / EARTH_RADIUS_NM, brg = Math.toRadians(trueDeg);
		double lat1 = Math.toRadians(lat), lon1 = Math.toRadians(lon);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brg));
		double lon2 = lon1 + Math.atan2(Math.sin(brg) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		lat = Math.toDegrees(lat2);
		// Brings the longitude into the range from -180 up to, but not including, 180; for
		// example, 190 becomes (190 + 540) % 360 - 180 = -170.
		lon = (Math.toDegrees(lon2) + 540) % 360 - 180;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BaseGeoPoint))
			return false;
		BaseGeoPoint g = (BaseGeoPoint)o;
		// This is an exact double comparison that includes altitude, which is 0 when the
		// two-argument constructor is used.
		return g.lat == lat && g.lon == lon && g.alt == alt;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(lat) * 31 + Double.hashCode(lon) * 17 + Double.hashCode(alt);
	}
}
