package com.eldatia.core;

import android.graphics.Point;

/**
 * A chart in a linear (equirectangular) lat/lon projection over its bounds.
 */
public class RectProjMap extends SingleMap {
	public RectProjMap(EldaTiaActivity app, int scale) {
		super(app, scale);
	}

	/** Sets the degrees of longitude and latitude that one panel spans. */
	public void setScale(double lonDegrees, double latDegrees) {
		// SKEL
	}

	@Override
	public double latToAbsY(double lat) {
		// SKEL
		return 0;
	}

	@Override
	public double lonToAbsX(double lon) {
		// SKEL
		return 0;
	}

	@Override
	public GeoPoint absXYToLoc(double x, double y) {
		// SKEL
		return null;
	}

	@Override
	public Boundary panelBoundary(int x, int y) {
		// SKEL
		return null;
	}

	@Override
	protected Point panelForLocation(double latitude, double longitude) {
		// SKEL
		return null;
	}
}
