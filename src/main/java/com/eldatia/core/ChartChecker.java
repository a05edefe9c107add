/*
 * Tells MapFragment whether territories are missing and whether any enabled chart needs a
 * download. The check runs on its own thread and reports through chartsChecked.
 */
package com.eldatia.core;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Objects;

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

		/**
		 * Refreshes the catalogue, re-checks the plan's territories (as the plan then stands) against
		 * the selection, then finds enabled charts with a panel of a selected state missing or old, or
		 * whose download mark (like the plates') is not what the selection needs.
		 */
		@Override
		public void run() {
			EldaTiaActivity app = (EldaTiaActivity)mapFragment.baseActivity;
			ArrayList<Map> maps = mapFragment.loadMaps(true);
			boolean missing = app.flightPlan.checkRequiredTerritories(this);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mapFragment.baseActivity);
			boolean marks = app.statesSelected();
			// without a catalogue, the charts of the selected territories are all missing
			if (maps == null) {
				// Here the second flag is just whether territories are selected; no digests are
				// compared.
				mapFragment.chartsChecked(missing, marks);
				return;
			}
			Plates plates = new Plates(app, "iap");
			// Plates count as expired only when territories are selected, the plate type is
			// enabled, and the needed digest differs from the mark in the plates' sig file.
			boolean expired = marks && isChartEnabled(prefs, plates.type) && !Objects.equals(plates.neededDigest(), Util.readMark(app, plates.getSigFile()));
			for (Map map : maps) {
				// the radar map is the weather source's
				if (map.type.equals("nexrad") || !isChartEnabled(prefs, map.type))
					continue;
				expired |= marks && !Objects.equals(map.neededDigest(), map.currentDownloadMark());
				for (SingleMap chart : map.charts) {
					// A stopped thread returns without calling chartsChecked.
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
			mapFragment.chartsChecked(missing, expired);
		}
	}

	/** True when the chart type is enabled in the preferences. */
	public static boolean isChartEnabled(SharedPreferences prefs, String type) {
		// A chart type with no stored preference counts as enabled; for example, type sec reads
		// chart_sec.
		return prefs.getBoolean("chart_" + type, true);
	}
}
