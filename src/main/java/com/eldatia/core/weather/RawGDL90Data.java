/*
 * Pairs a receive buffer with the count of its filled bytes.
 */
package com.eldatia.core.weather;

/**
 * One raw block of GDL90 data as received; length 0 means nothing arrived.
 */
public class RawGDL90Data {
	public byte[] data;
	public int length;
}
