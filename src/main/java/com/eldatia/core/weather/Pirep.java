package com.eldatia.core.weather;

import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.Database;

/**
 * One pilot report.
 */
public class Pirep {
	/** Where the report was made; null when it cannot be found. */
	public BaseGeoPoint location;

	/** Parses one report; its location is looked up in the database. */
	public Pirep(String line, Database db) {
		// SKEL
	}
}
