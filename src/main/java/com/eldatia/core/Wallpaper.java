package com.eldatia.core;

import android.service.wallpaper.WallpaperService;

/**
 * The live wallpaper with the moving map; also holds the turn and leg sequencing maths.
 */
public class Wallpaper extends WallpaperService {
	/** The centre of a standard-rate turn, and where on its circle (radial, radius in NM) the aircraft is. */
	public static class TurnCenterPoint {
		public GeoPoint geo;
		public float radial;
		public float radius;
	}

	@Override
	public Engine onCreateEngine() {
		// SKEL
		return null;
	}

	/** The centre of a standard-rate turn to the right or left from position, speed and course. */
	public static TurnCenterPoint getStandardTurnCenter(GeoPoint position, float speed, int crs, boolean right) {
		// SKEL
		return null;
	}

	/** True when the aircraft at cur should sequence from leg from-to onto leg to-next. */
	public static boolean shouldSequence(int speed, int crs, GeoPoint cur, GeoPoint from, GeoPoint to, GeoPoint next) {
		// SKEL
		return false;
	}
}
