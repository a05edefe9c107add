package com.eldatia.core.weather;

import android.graphics.Canvas;

import com.eldatia.core.Boundary;
import com.eldatia.core.ImageViewer;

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

		/** Parses a "numeric" TFR time (UTC) into ms since the epoch. */
		public static long parse(String numeric) {
			// SKEL
			return 0;
		}
	}

	/** When the TFR becomes active. */
	public TfrDate active;
	public Boundary boundingBox;
	/** The scale the shape was last rendered at. */
	public double renderScale = -1;

	public Tfr(String name, String comment, String type, String bounds, String minAlt, String maxAlt, String active, String expires) throws BoundaryParseError {
		// SKEL
	}

	/** True for a special flight rules area. */
	public boolean isSfra() {
		// SKEL
		return false;
	}

	/** True when the rendered shape contains the point. */
	public boolean contains(double lat, double lon, ImageViewer iv) {
		// SKEL
		return false;
	}

	/** Builds the screen shape for scale. */
	public void render(ImageViewer iv, double scale) {
		// SKEL
	}

	public void draw(ImageViewer iv, Canvas canvas) {
		// SKEL
	}
}
