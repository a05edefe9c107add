package com.eldatia.core;

import android.widget.TextView;

import java.util.Calendar;

/**
 * A clock or stopwatch shown in a TextView (the zulu clock, the flight timer).
 */
public class Timer {
	protected BaseActivity baseActivity;
	protected TextView display;
	protected String tag;
	/** Start time in seconds since the epoch. */
	protected long start = 0;
	protected boolean running = false;
	/** Set when the timed flight had a problem worth noting in the log. */
	protected boolean warning = false;

	public Timer(BaseActivity baseActivity, TextView display, String tag) {
		// SKEL
		this.baseActivity = baseActivity;
		this.display = display;
		this.tag = tag;
	}

	/** 0 elapsed time, 3 zulu clock; other modes as FlightPlan's time modes. */
	public void setDisplayMode(int mode) {
		// SKEL
	}

	/** Whether tapping the display starts and stops the timer. */
	public void setEnabled(boolean enabled) {
		// SKEL
	}

	public void reset() {
		// SKEL
	}

	public void start() {
		// SKEL
	}

	public void stop() {
		// SKEL
	}

	protected void startOrStop() {
		// SKEL
	}

	public long getElapsedSeconds() {
		// SKEL
		return 0;
	}

	public void save() {
		// SKEL
	}

	public void load() {
		// SKEL
	}

	/** Formats hours as "hh:mm" (with seconds when asked). */
	public static String getFormattedTime(double hours, boolean seconds) {
		// SKEL
		return null;
	}

	/** The local clock time hours from now. */
	public static String getLocalTime(double hours) {
		// SKEL
		return null;
	}

	/** The zulu clock time hours from now. */
	public static String getZuluTime(double hours, boolean seconds) {
		// SKEL
		return null;
	}

	/** base (now when null) plus hours. */
	public static Calendar getOffsetTime(Calendar base, double hours) {
		// SKEL
		return null;
	}

	/** base plus hours, formatted as local or zulu time. */
	public static String getFormattedOffsetTime(Calendar base, double hours, boolean zulu, boolean seconds) {
		// SKEL
		return null;
	}
}
