package com.eldatia.core;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Checks which chart types are enabled and whether the charts need an update.
 */
public class ChartChecker {
	/** A background check of the charts; set shouldDie to stop it. */
	public static class UpdateCheckThread extends Thread {
		public volatile boolean shouldDie = false;
		private final MapFragment mapFragment;

		public UpdateCheckThread(MapFragment mapFragment) {
			super("Chart Update Check");
			this.mapFragment = mapFragment;
		}

		/** Refreshes the catalogue, then finds enabled charts with a panel of a selected state missing or old. */
		@Override
		public void run() {
			ArrayList<Map> maps = mapFragment.loadMaps(true);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mapFragment.baseActivity);
			// without a catalogue, the charts of the selected territories are all missing
			if (maps == null) {
				mapFragment.chartsChecked(((EldaTiaActivity)mapFragment.baseActivity).statesSelected());
				return;
			}
			boolean expired = false;
			for (Map map : maps) {
				if (!isChartEnabled(prefs, map.type))
					continue;
				for (SingleMap chart : map.charts) {
					if (shouldDie)
						return;
					// charts inside another chart's packs come with it
					if (chart.fpkChart != null && chart.fpkChart != chart)
						continue;
					for (boolean[] row : chart.panelsNeededArray())
						for (boolean needed : row)
							expired |= needed;
				}
			}
			mapFragment.chartsChecked(expired);
		}
	}

	/** True when the chart type is enabled in the preferences. */
	public static boolean isChartEnabled(SharedPreferences prefs, String type) {
		return prefs.getBoolean("chart_" + type, true);
	}
}
