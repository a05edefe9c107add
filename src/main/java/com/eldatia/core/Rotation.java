package com.eldatia.core;

/**
 * The map rotation, as returned by the map view's projection.
 */
public class Rotation {
}
