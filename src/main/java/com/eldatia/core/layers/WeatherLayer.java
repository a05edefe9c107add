/*
 * Lets a weather layer read the current Weather source whenever it draws or the viewport changes.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;

import com.eldatia.core.weather.Weather;

/**
 * A map layer that shows weather from a Weather source.
 */
public interface WeatherLayer {
	/** Reloads the layer's data. */
	void refresh();

	void viewportChanged(Weather weather);

	void draw(Canvas canvas, double scale, Weather weather);
}
