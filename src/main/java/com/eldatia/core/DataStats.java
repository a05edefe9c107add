package com.eldatia.core;

/**
 * Receive statistics of a data source.
 */
public class DataStats {
}
