/*
 * A mutable holder for one angle, which callers read and change in place.
 */
package com.eldatia.core;

/**
 * The map rotation, as returned by the map view's projection.
 */
public class Rotation {
	/** Clockwise degrees of the map on screen; 0 is north up. */
	public float degrees;

	public Rotation(float degrees) {
		this.degrees = degrees;
	}
}
