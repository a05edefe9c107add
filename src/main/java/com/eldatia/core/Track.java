package com.eldatia.core;

import android.graphics.RectF;

/**
 * The recorded flight track.
 */
public class Track {
	/** The first recorded point, or null. */
	public GeoPoint getFirstPoint() {
		// SKEL
		return null;
	}

	/** Sets bounds to the screen box of the track in the map view. */
	public void computeBounds(ImageViewer iv, RectF bounds) {
		// SKEL
	}
}
