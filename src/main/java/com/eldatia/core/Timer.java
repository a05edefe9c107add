/*
 * Drives a TextView as a stopwatch or a clock, redrawn once a second by a self-reposting ticker.
 * start and stop switch between counting from a start time in seconds and holding a stored elapsed
 * count. save and load keep that state in shared preferences under tag-prefixed keys. The static
 * helpers format hours and offset clock times.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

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
	/** Seconds counted when the timer was stopped. */
	private long elapsed = 0;
	/**
	 * Selects what show prints; see show.
	 */
	private int mode = 0;

	// Redraws the display once a second; a view taken off the screen holds its posts, so the
	// clock of a menu that was rebuilt stops by itself
	private Runnable ticker = new Runnable() {
		@Override
		public void run() {
			show();
			// Each run reposts itself one second later, keeping a single chain alive.
			display.postDelayed(this, 1000);
		}
	};

	public Timer(BaseActivity baseActivity, TextView display, String tag) {
		this.baseActivity = baseActivity;
		this.display = display;
		this.tag = tag;
		// Running the ticker here fills the display at once and starts the chain.
		ticker.run();
	}

	/** 0 elapsed time, 3 zulu clock; other modes as FlightPlan's time modes. */
	public void setDisplayMode(int mode) {
		this.mode = mode;
		show();
	}

	/** Whether tapping the display starts and stops the timer. */
	public void setEnabled(boolean enabled) {
		display.setOnClickListener(enabled ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startOrStop();
			}
		} : null);
		display.setClickable(enabled);
	}

	public void reset() {
		running = false;
		warning = false;
		start = 0;
		elapsed = 0;
		show();
	}

	public void start() {
		// Counting starts at zero again: getElapsedSeconds measures from this new start and
		// ignores any stored elapsed.
		start = System.currentTimeMillis() / 1000;
		running = true;
		show();
	}

	public void stop() {
		elapsed = getElapsedSeconds();
		running = false;
		show();
	}

	protected void startOrStop() {
		if (running)
			stop();
		else start();
	}

	public long getElapsedSeconds() {
		// While running, time comes from the clock; once stopped, the count frozen by stop is
		// returned.
		return running ? System.currentTimeMillis() / 1000 - start : elapsed;
	}

	public void save() {
		// The tag prefix keeps timers with different tags from overwriting each other's keys.
		PreferenceManager.getDefaultSharedPreferences(baseActivity).edit()
			.putLong(tag + "timer_start", start)
			.putLong(tag + "timer_elapsed", elapsed)
			.putBoolean(tag + "timer_running", running)
			.putBoolean(tag + "timer_warning", warning)
			.apply();
	}

	public void load() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		start = pref.getLong(tag + "timer_start", 0);
		elapsed = pref.getLong(tag + "timer_elapsed", 0);
		running = pref.getBoolean(tag + "timer_running", false);
		warning = pref.getBoolean(tag + "timer_warning", false);
		show();
	}

	// Modes 0 and 1 show the time flown, 2 and 3 the start time (local or zulu), or the current
	// time before any start, which makes mode 3 the zulu clock
	private void show() {
		String text;
		if (mode < 2) {
			// Elapsed seconds become hours here and go back to seconds in getFormattedTime; 5400 s
			// shows as "01:30:00".
			text = getFormattedTime(getElapsedSeconds() / 3600.0, true);
		} else {
			Calendar base = null;
			// A start of 0 means not started; a null base makes the offset helpers use the current
			// time.
			if (start > 0) {
				base = Calendar.getInstance();
				base.setTimeInMillis(start * 1000);
			}
			text = getFormattedOffsetTime(base, 0, mode == 3, false);
		}
		display.setText(text);
	}

	/** Formats hours as "hh:mm" (with seconds when asked). */
	public static String getFormattedTime(double hours, boolean seconds) {
		if (seconds) {
			// Hours are rounded to whole seconds first: 1.5 gives 5400, shown as "01:30:00".
			long s = Math.round(hours * 3600);
			return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		// Rounding to minutes can carry into the hour: 1.9999 hours gives 120 minutes, "02:00".
		long m = Math.round(hours * 60);
		return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
	}

	/** The local clock time hours from now. */
	public static String getLocalTime(double hours) {
		return getFormattedOffsetTime(null, hours, false, false);
	}

	/** The zulu clock time hours from now. */
	public static String getZuluTime(double hours, boolean seconds) {
		return getFormattedOffsetTime(null, hours, true, seconds);
	}

	/** base (now when null) plus hours. */
	public static Calendar getOffsetTime(Calendar base, double hours) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(base != null ? base.getTimeInMillis() : System.currentTimeMillis());
		// The offset is rounded to whole seconds: 0.25 hours adds 900.
		time.add(Calendar.SECOND, (int)Math.round(hours * 3600));
		return time;
	}

	/** base plus hours, formatted as local or zulu time. */
	public static String getFormattedOffsetTime(Calendar base, double hours, boolean zulu, boolean seconds) {
		// Zulu output gets a literal "Z" suffix and the UTC zone; local output uses the device's
		// default zone, as in "14:05Z" or "09:05".
		SimpleDateFormat format = new SimpleDateFormat((seconds ? "HH:mm:ss" : "HH:mm") + (zulu ? "'Z'" : ""), Locale.US);
		if (zulu)
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(getOffsetTime(base, hours).getTime());
	}
}
