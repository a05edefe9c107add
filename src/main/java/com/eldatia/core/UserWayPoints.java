package com.eldatia.core;

import android.location.Location;

/**
 * The user's own waypoints, from the custom database.
 */
public class UserWayPoints {
	/** The loaded waypoints; initialized once init has read them. */
	public static UserWayPoints points = new UserWayPoints();

	public volatile boolean initialized = false;

	/** Loads the waypoints from the custom database of paths. */
	public static void init(PathManager paths) {
		// SKEL
	}

	/** The position of the named waypoint, or null. */
	public static Location getLocation(String name) {
		// SKEL
		return null;
	}

	public static boolean exists(String name) {
		// SKEL
		return false;
	}

	/** The name of a waypoint at lat, lon, or null. */
	public static String find(double lat, double lon) {
		// SKEL
		return null;
	}
}
