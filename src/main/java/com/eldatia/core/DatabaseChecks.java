package com.eldatia.core;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Startup check of the airports database: offers the download when it is missing or expired.
 */
public class DatabaseChecks extends StartupChecks.StartupCheck {
	/** Startup check of the charts: offers the update when charts are missing or expired. */
	public static class ChartsRevisionCheck extends StartupChecks.StartupCheck {
		public ChartsRevisionCheck(EldaTiaActivity app) {
			super(app);
		}

		/**
		 * Charts are missing when an enabled chart type has no download mark (or there is no chart
		 * catalogue yet), and expired when the mark is not that of the charts the catalogue needs
		 * or their expiry date ("lastchartupdate") has passed.
		 */
		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fullActivity);
			boolean missing = false, expired = false;
			try (InputStream in = new FileInputStream(fullActivity.paths.mapXml)) {
				for (Map map : Map.parseMapData(in, fullActivity, true)) {
					if (!ChartChecker.isChartEnabled(prefs, map.type))
						continue;
					String mark = map.currentDownloadMark();
					missing |= mark == null;
					expired |= mark != null && !mark.equals(map.neededDigest());
				}
			} catch (Exception e) {
				missing = true;
			}
			String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis()));
			expired |= prefs.getString("lastchartupdate", BaseActivity.BLANK_DATE).compareTo(today) < 0;
			fullActivity.mapFragment.notifyExpiredCharts(missing, expired);
		}
	}

	public DatabaseChecks(EldaTiaActivity app) {
		super(app);
	}

	@Override
	public void run() {
		if (baseActivity.isDatabaseValid())
			BaseActivity.killNotification(baseActivity, BaseActivity.NID_C_BAD_AIRPORTS);
		else BaseActivity.showNotification(baseActivity, BaseActivity.NID_C_BAD_AIRPORTS,
			(baseActivity.isDatabaseUsable() ? "The airports database has expired" : "There is no airports database")
			+ ", tap to download it");
	}
}
