package com.eldatia.core;

import android.widget.ProgressBar;

import java.util.Set;

/**
 * Fetches the weather for a set of airports in the background, showing progress in a bar.
 */
public class WeatherUpdaterBulk {
	protected BaseActivity activity;
	protected ProgressBar progressBar;

	public WeatherUpdaterBulk(BaseActivity activity, ProgressBar progressBar) {
		this.activity = activity;
		this.progressBar = progressBar;
	}

	public void startWeatherUpdate(Set<String> icaos) {
		// SKEL
	}

	public void stopWeatherUpdate() {
		// SKEL
	}
}
