package com.eldatia.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of lat/lon boxes whose data is loaded in the background by populateBox.
 */
public abstract class BoundingBoxes<T> {
	/** One box, its data (null until loaded) and when it was last fetched. */
	public static class BoundaryInfo {
		public Boundary b;
		public Object data;
		public long lastFetch;

		public BoundaryInfo(Boundary b) {
			this.b = b;
		}
	}

	public final CopyOnWriteArrayList<BoundaryInfo> boundaries = new CopyOnWriteArrayList<BoundaryInfo>();

	/** Loads the data of box b; runs on a background thread. */
	public abstract T populateBox(Boundary b);

	/** Adds a box covering b unless one does; true when a new box was made (and is loading). */
	public boolean add(Boundary b) {
		// SKEL
		return false;
	}

	/** Drops the boxes not asked for in the last ms milliseconds. */
	public void timeout(long ms) {
		// SKEL
	}
}
