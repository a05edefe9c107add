/*
 * A Boundary tagged with its abbrev. SingleMap selects the panels overlapping the states whose
 * abbrev preference is true.
 */
package com.eldatia.core;

/**
 * The bounding box of one state or territory. abbrev is also the preference key that selects it.
 */
public class StateBoundary extends Boundary {
	public String abbrev;
	/** Set when a leg of the flight plan touches this territory. */
	public boolean fpRequired = false;

	public StateBoundary(String abbrev, double north, double south, double east, double west) {
		super(north, south, east, west);
		this.abbrev = abbrev;
	}
}
