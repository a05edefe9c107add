package com.eldatia.core.flightdata;

/**
 * A source of attitude data (pitch, roll, heading).
 */
public class AHRS {
}
