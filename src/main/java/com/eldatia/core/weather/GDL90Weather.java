package com.eldatia.core.weather;

import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.ImageViewer;

/**
 * Weather (FIS-B) and traffic from a GDL90 (ADS-B) receiver, read by a background thread.
 */
public abstract class GDL90Weather extends Weather {
	/** The receiver's name, for messages. */
	protected String name;

	public GDL90Weather(EldaTiaActivity activity, Runnable refreshMap, Database db, String name) {
		super(activity, refreshMap, db);
		this.name = name;
	}

	/** Starts the reader thread. */
	@Override
	public synchronized void activate() {
		// SKEL
		super.activate();
	}

	/** Stops the reader thread. */
	@Override
	public synchronized void deactivate() {
		// SKEL
		super.deactivate();
	}

	/** Reads the next block of data; length 0 when nothing arrived. */
	protected abstract void getRawData(RawGDL90Data raw);

	@Override
	public void setupMapLayer(EldaTiaActivity window, ImageViewer map) {
		// SKEL
	}

	@Override
	protected void setUpdates() {
		// SKEL
	}
}
