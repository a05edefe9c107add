package com.eldatia.core.layers;

import android.graphics.Canvas;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.NetworkState;
import com.eldatia.core.weather.Tfr;
import com.eldatia.core.weather.TfrSet;
import com.eldatia.core.weather.Weather;

import java.util.Collection;

/**
 * Class to handle display of TFRs (temporary flight restrictions) on the flight map
 */
public class TfrLayer extends MapPaneDisplayLayer {
	private Weather weather = null;
	double renderScale = -1.0;
	RenderThread renderThread = null;
	private boolean showSfra = true;
	private final int staleTfrThresholdMin = 30; // minutes

	public TfrLayer(ImageViewer iv, double scale) {
		super(iv, scale);
	}

	/**
	 * While a render is running, this only asks it to stop. The cancelled thread leaves
	 * renderScale unchanged and posts a redraw, and that draw starts the new render.
	 */
	private synchronized void render(Boundary b, double scale) {
		if (renderThread != null)
			renderThread.shouldDie = true;
		else
			renderThread = BaseActivity.backgroundTaskImmediate(new RenderThread(b, scale));
	}

	protected void drawLabel() {
		if (iv != null && iv.msgBox != null) {
			StringBuilder info = new StringBuilder();
			// weather starts null and must be set through setWeather first.
			TfrSet tfrSet = weather.getTfrs();

			if (tfrSet != null && tfrSet.tsTimestamp > 0)
			{
				// Ages are whole minutes computed from millisecond timestamps.
				int minutesOld = (int)((System.currentTimeMillis() - tfrSet.tsTimestamp)/60/1000);
				int modifiedMin = (int)((System.currentTimeMillis() - tfrSet.tsModified)/60/1000);

				// Past 30 minutes since the timestamp, the label shows that age as stale.
				// Otherwise it shows the age of the modification time.
				if ( minutesOld > staleTfrThresholdMin)
					info.append("stale (").append(getAgeString(minutesOld)).append(")");
				else
					info.append("age ").append(getAgeString(modifiedMin));
			}
			else if (tfrSet == TfrSet.Unavailable)
				info.append("unavailable");
			else
				info.append(NetworkState.active() ? "downloading .." : "no connection");
			iv.msgBox.setTfr(info.toString());
		}
	}


	/**
	 * Shows minutes below 120 minutes, hours below 48 hours, and days beyond that, rounded to one
	 * decimal. Examples: 90 gives "90 min", 150 gives "2.5 hr", 3000 gives "2.1 days".
	 */
	public static String getAgeString(int minutesOld) {
		StringBuilder age = new StringBuilder();
		String units = "min";
		if (minutesOld >= 60 * 2) {

			float hoursOld = minutesOld / 60.0f;

			if (hoursOld >= 24*2) {
				hoursOld = hoursOld / 24.0f;
				units = "days";
			}
			else
				units = "hr";
				
			age.append(Math.round(hoursOld * 10.0f) / 10.0f);
		} else
			age.append(minutesOld);

		return age.append(" ").append(units).toString();
	}

	public void draw(Canvas c, double scale) {
		Boundary visibleBoundary = iv.getLatLonBoundary();

		// After a zoom change nothing is drawn this frame. TFRs reappear once the render finishes
		// and posts a redraw.
		if (scale != renderScale)
			/* The zoom level has changed, so the TFRs need to be re-rendered */
			render(visibleBoundary, scale);
		else {
			Collection<Tfr> tfrs = weather.getTfrs();
			if (tfrs == null) return;

			for (Tfr tfr : tfrs) {
				if (!showSfra && tfr.isSfra()) continue; // Skip SFRA if SFRA is not to be displayed

				if (visibleBoundary.overlaps(tfr.boundingBox)) {
					// Each TFR remembers the scale it was rendered at. One not yet rendered at
					// this scale is skipped, and it starts a render if none is running.
					if (tfr.renderScale == scale)
						tfr.draw(iv, c);
					else if (renderThread == null)
						render(visibleBoundary, scale);
				}
			}
		}
		drawLabel();
	}

	public void setShowSfra(boolean show) { showSfra = show; }
	public void setWeather(Weather weather) { this.weather = weather; }

	private class RenderThread extends Thread {
		public boolean shouldDie = false;
		double scale;
		Boundary visible;

		public RenderThread(Boundary visible, double scale) {
			super("TFR rendering thread");
			this.scale = scale;
			this.visible = visible;
		}

		public void run() {
			// Take the current set of TFRs
			TfrSet tfrs = weather.getTfrs();
			// Without a set (TFRs turned off meanwhile) or a boundary nothing is rendered, but the
			// thread still ends through the clearing below, so a later draw renders again.
			if (visible == null || tfrs == null) tfrs = TfrSet.Unavailable;

			for (Tfr t : tfrs) {
				if (visible.overlaps(t.boundingBox))
					t.render(iv, scale);

				// A newer render was requested; stop early
				if (shouldDie) break;
			}

			// This is synchronized with render, so clearing renderThread cannot interleave with
			// starting a new thread. A cancelled run keeps the old renderScale, so the next draw
			// renders again.
			synchronized (TfrLayer.this) {
				renderThread = null;
				renderScale = shouldDie ? renderScale : scale;
			}

			// Request a re-draw
			projection.postDraw();
		}
	}
}
