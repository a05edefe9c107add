/*
 * Loads the user's waypoints from the custom database into a map keyed by trimmed, upper-cased
 * name, and answers lookups by name or by position. init fills a new instance and swaps it into
 * the static points only at the end, so lookups keep using the previous map while loading runs.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.HashMap;

/**
 * The user's own waypoints, from the custom database.
 */
public class UserWayPoints {
	/** The loaded waypoints; initialized once init has read them. */
	public static UserWayPoints points = new UserWayPoints();

	public volatile boolean initialized = false;

	/** Upper-cased name to position. */
	private HashMap<String, Location> locations = new HashMap<String, Location>();

	/** Loads the waypoints from the custom database of paths. */
	public static void init(PathManager paths) {
		// A separate instance keeps the old map in use until the swap below, even when the query
		// fails.
		UserWayPoints loaded = new UserWayPoints();
		SQLiteDatabase db = Database.openUserDatabase(paths.cdbloc.getPath());
		Cursor c = null;
		try {
			c = db.query("userwaypoints", new String[]{"name", "lat", "lon"}, "deleted='0'", null, null, null, null);
			while(c.moveToNext()) {
				Location l = new Location(c.getString(0));
				l.setLatitude(c.getDouble(1));
				l.setLongitude(c.getDouble(2));
				// Keys are trimmed and upper-cased so " home" and "HOME" match. The Location's
				// provider keeps the name as stored, which find returns. With duplicate names the
				// later row wins.
				loaded.locations.put(c.getString(0).trim().toUpperCase(), l);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(c);
			Database.safeCloseDatabase(db);
		}
		// Set even after a failed query, so it marks that loading finished, not that any waypoint
		// was read.
		loaded.initialized = true;
		points = loaded;
	}

	/** The position of the named waypoint, or null. */
	public static Location getLocation(String name) {
		return name == null ? null : points.locations.get(name.trim().toUpperCase());
	}

	public static boolean exists(String name) {
		return getLocation(name) != null;
	}

	/** The name of a waypoint at lat, lon, or null. */
	public static String find(double lat, double lon) {
		// Positions read back from text carry 5 decimals (Coordinates.coords2str)
		for(Location l : points.locations.values()) {
			// 0.00001 degrees matches five decimals: a stored 47.123456 against 47.12346 differs
			// by 0.000004 and matches. With several matches, the first in HashMap order wins.
			if(Math.abs(l.getLatitude() - lat) < 0.00001 && Math.abs(l.getLongitude() - lon) < 0.00001)
				return l.getProvider();
		}
		return null;
	}
}
