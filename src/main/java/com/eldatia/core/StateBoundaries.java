package com.eldatia.core;

import java.util.ArrayList;

/**
 * The bounding boxes of the states and territories that charts and plates are sold by.
 */
public class StateBoundaries {
	public static final ArrayList<StateBoundary> boundaries = new ArrayList<StateBoundary>();

	static {
		// SKEL
	}
}
