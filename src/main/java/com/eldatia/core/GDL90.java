package com.eldatia.core;

/**
 * GDL90 message decoding.
 */
public class GDL90 {
	/** A traffic report from the receiver. */
	public static class OtherTrafficReport {
	}
}
