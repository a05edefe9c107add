/*
 * Counts the METAR and TAF answers still outstanding for a batch of airports, and hides the
 * spinner when the count reaches zero or the update is stopped. All counting happens on the UI
 * thread.
 */
package com.eldatia.core;

import android.view.View;
import android.widget.ProgressBar;

import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Tafs;
import com.eldatia.core.weather.Weather;

import java.util.Set;

/**
 * Fetches the weather for a set of airports in the background, showing the spinner until all is in.
 */
public class WeatherUpdaterBulk implements Weather.MetarComplete, Weather.TafComplete {
	protected BaseActivity activity;
	protected ProgressBar progressBar;
	// Answers still to come; a stopped update leaves late answers uncounted.
	private int pending = 0;

	public WeatherUpdaterBulk(BaseActivity activity, ProgressBar progressBar) {
		this.activity = activity;
		this.progressBar = progressBar;
	}

	/** Asks the app's weather source for the METAR and TAF of each airport. */
	public void startWeatherUpdate(final Set<String> icaos) {
		final Weather weather = activity.getWeatherSource();
		// Without a weather source or airports, nothing is requested and the spinner is left as it
		// was.
		if (weather == null || icaos.isEmpty())
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Two answers per airport: 3 airports give 6. A new batch overwrites any count
				// left over from the previous one.
				pending = 2 * icaos.size();
				progressBar.setVisibility(View.VISIBLE);
				// The answers come back on this thread, so pending is only touched here.
				for (String icao : icaos) {
					weather.getMetar(icao, WeatherUpdaterBulk.this);
					weather.getTaf(icao, WeatherUpdaterBulk.this);
				}
			}
		});
	}

	public void stopWeatherUpdate() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// With pending at zero, the guard in answered makes late answers do nothing.
				pending = 0;
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	public void onMetarComplete(Metars.Metar metar) {
		answered();
	}

	public void onTafComplete(Tafs.Taf taf) {
		answered();
	}

	private void answered() {
		// The pending > 0 check keeps extra answers from driving the count negative or hiding the
		// spinner twice.
		if (pending > 0 && --pending == 0)
			progressBar.setVisibility(View.GONE);
	}
}
