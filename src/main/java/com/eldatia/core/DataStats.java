package com.eldatia.core;

/**
 * Receive statistics of a data source since its last report.
 */
public class DataStats {
	/** Messages received, and messages dropped for a bad check sum. */
	public int received, dropped;
}
