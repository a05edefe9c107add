/*
 * Keeps a list of boxes, each loaded once on its own background thread by the subclass's
 * populateBox. Callers add the area they need and call timeout to drop boxes unused for too long.
 */
package com.eldatia.core;

import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of lat/lon boxes whose data is loaded in the background by populateBox.
 */
public abstract class BoundingBoxes<T> {
	/** Margin added around a new box, so small pans stay inside it. */
	private static final int MARGIN_NM = 10;

	/** One box, its data (null until loaded) and when it was last fetched (elapsedRealtime, 0 never). */
	public static class BoundaryInfo {
		public Boundary b;
		public Object data;
		public long lastFetch;
		/** When the box was last asked for. */
		private long lastUsed;

		public BoundaryInfo(Boundary b) {
			this.b = b;
		}
	}

	public final CopyOnWriteArrayList<BoundaryInfo> boundaries = new CopyOnWriteArrayList<BoundaryInfo>();

	/** Loads the data of box b; runs on a background thread. */
	public abstract T populateBox(Boundary b);

	/** Adds a box covering b unless one does; true when a new box was made (and is loading). */
	public boolean add(Boundary b) {
		long now = SystemClock.elapsedRealtime();
		for (BoundaryInfo info : boundaries) {
			// A box counts as covering b when it holds both the north-west and south-east corners
			// of b.
			if (info.b.containsPoint(b.north, b.west) && info.b.containsPoint(b.south, b.east)) {
				info.lastUsed = now;
				return false;
			}
		}
		final BoundaryInfo info = new BoundaryInfo(b.extend(MARGIN_NM));
		info.lastUsed = now;
		// The box is listed before its data arrives, so a repeated add for the same area finds it
		// instead of loading again.
		boundaries.add(info);
		BaseActivity.backgroundTaskImmediate(new Thread("Bounding Box Loader") {
			public void run() {
				info.data = populateBox(info.b);
				// A null result leaves lastFetch at 0.
				if (info.data != null)
					info.lastFetch = SystemClock.elapsedRealtime();
			}
		});
		return true;
	}

	/** Drops the boxes not asked for in the last ms milliseconds. */
	public void timeout(long ms) {
		long now = SystemClock.elapsedRealtime();
		for (BoundaryInfo info : boundaries) {
			if (now - info.lastUsed > ms)
				boundaries.remove(info);
		}
	}
}
