/*
 * Writes one flight into the logbook table of the user database, opening and closing that database
 * on every call. The values go in as bound arguments, so names and routes need no escaping, and a
 * failure becomes a toast instead of an exception.
 */
package com.eldatia.core;

import android.database.sqlite.SQLiteDatabase;

/**
 * The logbook of flights, kept in the user database's flights table.
 */
public class EditFlight {
	/** Adds a flight to the logbook; times in ms since the epoch and seconds. */
	public static void addFlight(BaseActivity activity, String name, String depIcao, double depLat, double depLon,
			String arrIcao, double arrLat, double arrLon, long startMillis, long durationSeconds, String route, boolean warning) {
		SQLiteDatabase db = Database.openUserDatabase(activity.paths.cdbloc.toString());
		try {
			// warning is stored as 1 or 0, and the times go in unchanged in the units that the
			// table comment gives.
			db.execSQL("INSERT INTO flights (name, dep, deplat, deplon, arr, arrlat, arrlon, start, duration, route, warning)"
					+ " VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[] { name, depIcao, depLat, depLon,
					arrIcao, arrLat, arrLon, startMillis, durationSeconds, route, warning ? 1 : 0 });
		} catch (Exception e) {
			// The flight is lost and the user sees only this message; nothing is retried.
			activity.toast("Flight not saved: " + e.getMessage());
		} finally {
			Database.safeCloseDatabase(db);
		}
	}
}
