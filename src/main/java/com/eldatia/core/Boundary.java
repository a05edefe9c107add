/*
 * Describes a rectangle in plain latitude and longitude degrees with inclusive edges.
 */
package com.eldatia.core;

/**
 * A lat/lon box (north, south, east, west in degrees); a new or reset box is empty.
 */
public class Boundary {
	public double north, south, east, west;

	public Boundary() {
		reset();
	}

	public Boundary(double north, double south, double east, double west) {
		this.north = north;
		this.south = south;
		this.east = east;
		this.west = west;
	}

	public void reset() {
		// The inverted extremes keep the box invalid until real edges are set.
		north = east = -Double.MAX_VALUE;
		south = west = Double.MAX_VALUE;
	}

	public boolean isValid() {
		return north >= south && east >= west;
	}

	/** A new box widened by nm nautical miles on every side. */
	public Boundary extend(int nm) {
		double dlat = nm / 60.0;
		// One nautical mile is one minute of latitude. Longitude is widened by dividing by the
		// cosine of the edge farther from the equator, with the cosine kept at 0.01 or more. For
		// example, 10 nm at 60 degrees gives 0.1667 degrees of latitude and 0.3333 degrees of
		// longitude.
		double dlon = dlat / Math.max(0.01, Math.cos(Math.toRadians(Math.max(Math.abs(north), Math.abs(south)))));
		return new Boundary(north + dlat, south - dlat, east + dlon, west - dlon);
	}

	public boolean overlaps(Boundary b) {
		return b != null && b.south <= north && b.north >= south && b.west <= east && b.east >= west;
	}

	public boolean containsPoint(double lat, double lon) {
		return lat <= north && lat >= south && lon <= east && lon >= west;
	}
}
