/*
 * Maps positions to pixels on a chart in which latitude and longitude scale linearly. Degrees per
 * panel come from setScale, and panel pixels and bounds come from SingleMap. Absolute y grows
 * southward from the north edge, and x grows eastward from the west edge.
 */
package com.eldatia.core;

import android.graphics.Point;

/**
 * A chart in a linear (equirectangular) lat/lon projection over its bounds.
 */
public class RectProjMap extends SingleMap {
	private double lonDegrees, latDegrees;

	public RectProjMap(EldaTiaActivity app, int scale) {
		super(app, scale);
	}

	/** Sets the degrees of longitude and latitude that one panel spans. */
	public void setScale(double lonDegrees, double latDegrees) {
		this.lonDegrees = lonDegrees;
		this.latDegrees = latDegrees;
	}

	// map.xml gives <bounds> after <panels>, so the corner is read when it is needed
	private double north() {
		return bounds != null ? bounds.north : 0;
	}

	private double west() {
		return bounds != null ? bounds.west : 0;
	}

	@Override
	public double latToAbsY(double lat) {
		// With north 40, lat 39.5, latDegrees 0.5 and panelHeight 512, y is 512, the top of the
		// second panel row.
		return (north() - lat) / latDegrees * panelHeight;
	}

	@Override
	public double lonToAbsX(double lon) {
		return (lon - west()) / lonDegrees * panelWidth;
	}

	@Override
	public GeoPoint absXYToLoc(double x, double y) {
		return new GeoPoint(north() - y / panelHeight * latDegrees, west() + x / panelWidth * lonDegrees);
	}

	@Override
	public Boundary panelBoundary(int x, int y) {
		// The arguments are in the order north, south, east, west; panel (0,0) starts at the
		// north-west corner.
		return new Boundary(north() - y * latDegrees, north() - (y + 1) * latDegrees, west() + (x + 1) * lonDegrees, west() + x * lonDegrees);
	}

	@Override
	protected Point panelForLocation(double latitude, double longitude) {
		// floor rather than an int cast, so a point just west or north of the chart (-0.2 panels)
		// gives -1 and falls outside the grid instead of landing on panel 0.
		return new Point((int)Math.floor(lonToAbsX(longitude) / panelWidth), (int)Math.floor(latToAbsY(latitude) / panelHeight));
	}
}
