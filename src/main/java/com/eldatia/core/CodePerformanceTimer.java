package com.eldatia.core;

/**
 * Measures how long code takes.
 */
public class CodePerformanceTimer {
}
