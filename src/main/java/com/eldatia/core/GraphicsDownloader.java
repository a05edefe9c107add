/*
 * Downloads chart panels and state document zips for every enabled chart type as a background
 * task, reporting progress through the activity's shared update dialog. run() first checks that
 * the database is valid, that there is an internet connection and that an auth cookie exists. It
 * then resets the download log and calls updateMaps before updateDocuments, skipping either one
 * once the dialog's backPressed flag is set. Each map or document set gets its digest mark only
 * after all of its downloads succeed. On full success the expiration date is stored under
 * "lastchartupdate", on failure an error dialog is posted, and onComplete is posted back to the
 * activity on every path out of run().
 */
package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.preference.PreferenceManager;

import java.io.File;

public class GraphicsDownloader implements Runnable {
	/**
	 * Both arrays may hold null entries, which every loop over them skips.
	 */
	Map[] maps;
	Plates[] docs;
	EldaTiaActivity activity;
	SimpleProgressDialog updateDialog;
	SharedPreferences settings;
	Database db;
	File procdir;
	String expiredate;
	/**
	 * Passed to handleOutOfSpace when a download runs out of storage.
	 */
	private String logTag = getClass().getSimpleName();
	Runnable onComplete;

	public GraphicsDownloader(EldaTiaActivity activity, Map[] maps, Plates[] docs, String expirationDate, Runnable onComplete) {
		this.activity = activity;
		this.settings = PreferenceManager.getDefaultSharedPreferences(activity);
		this.updateDialog = activity.updateDialog;
		this.procdir = new File(activity.paths.dir2, "d-tpp");
		this.db = activity.db;
		this.expiredate = expirationDate;
		this.onComplete = onComplete;
		this.maps = maps;
		this.docs = docs;
	}

	//returns success!
	private boolean updateDocuments() {
		// Removes old files for each enabled document set, then downloads zips for the states
		// whose abbreviation preference is true (default false); a back press returns the current
		// success, and run() checks backPressed itself, so a cancelled run never records
		// lastchartupdate.
		boolean success = true;
		for (Plates plates : docs) {
			if (plates == null) continue;
			if (!ChartChecker.isChartEnabled(settings, plates.type)) continue;

			plates.removeOld(updateDialog);
			for (StateBoundary boundary : StateBoundaries.boundaries) {
				if (updateDialog.backPressed) {
					Util.downloadLogEntry("backPressed in updateDocuments()");
					return success;
				}
				// Once a state download returns false, the remaining states are skipped, so success
				// stays true only while every selected state succeeded.
				if (success && settings.getBoolean(boundary.abbrev, false)) {
					success &= plates.downloadStateZip(updateDialog, boundary.abbrev);
				}
			}

			if (!success) return success;
			// Written only after every selected state of this set succeeded, so a failed set keeps
			// its previous mark and is retried next time.
			Util.writeMark(activity, plates.getSigFile(), plates.neededDigest());
		}
		return success;
	}

	//returns success!
	private boolean updateMaps() {
		// Clears jpgs lying directly in the base chart directory before the per-map cleanup.
		Util.removeJpgs(activity.paths.dir);

		//Remove expired charts first
		try {
			// Records whether a tac, sectional or heli map has already been cleaned, so only the
			// first of those three types reaches cleanDir in this pass.
			boolean whichDir = false;
			for (Map map : maps) {
				if (updateDialog.backPressed) {
					Util.downloadLogEntry("backPressed in updateMaps() primary cleanup");
					// Cancelling during cleanup reports success, so run() logs it as cancelled
					// rather than failed.
					return true;
				}

				if (map == null) continue;
				if (!ChartChecker.isChartEnabled(settings, map.type)) continue;

				SingleMap
					sample = map.charts.get(0);
				// Reads the first chart, so each enabled map must hold at least one; maps whose
				// directory name differs from their type are not cleaned here.
				if (!sample.dirName.equals(sample.type)) continue;

				boolean oneAtATime = sample.type.matches("tac|sectional|heli");
				if (whichDir && oneAtATime) continue;
				whichDir |= oneAtATime;
				map.cleanDir(updateDialog);
			}
		} catch (Exception e) {
			Util.downloadLogEntry(String.format("Removing expired charts failed with exception: %s", e));
			return false;
		}

		AuthFetcher fetcher = new AuthFetcher(activity, "", false);

		boolean success = true;
		for (Map map : maps) {
			if (map == null) continue;
			if (!ChartChecker.isChartEnabled(settings, map.type)) continue;

			String digest = map.neededDigest();
			for (SingleMap chart : map.allMaps()) {
				if (chart.fpkChart != null && chart.fpkChart != chart) continue; //skip charts that are covered by another FPK chart
				// Charts with no needed panel are skipped before any dialog update or database
				// query.
				boolean[][] needed_panels = chart.panelsNeededArray();
				int neededPanelsCount = 0;
				for (int y = 0; y < needed_panels.length; y++) {
					for (int x = 0; x < needed_panels[y].length; x++) {
						if (needed_panels[y][x]) ++neededPanelsCount;
					}
				}
				if (neededPanelsCount == 0) continue;
				// A chart named "X" at scale 2 is shown as "X (2x2)"; at scale 1 just "X".
				updateDialog.update(String.format("Downloading %s", (chart.scale == 1 ? chart.name : String.format("%s (%dx%d)", chart.name, chart.scale, chart.scale))), neededPanelsCount, 0);
				Cursor csr = null;
				try {
					if (chart.fpkChart != null) {//FPK
						// The join pairs each panel signature with its FPK signature on x, y, name
						// and scale; that fourth column is read only when rawFpkUrl is set.
						csr = db.rawQuery(
							"select panelsigs.x, panelsigs.y, panelsigs.sig, panelfpksigs.sig"
								+ " from panelsigs"
								+ " join panelfpksigs on (panelsigs.x = panelfpksigs.x and panelsigs.y = panelfpksigs.y and panelsigs.name = panelfpksigs.name and panelsigs.scale = panelfpksigs.scale)"
								+ " where panelsigs.name = ? and panelsigs.scale = ?",
							new String[] { chart.name, String.format("%d", chart.scale) }
						);
					} else {
						csr = db.query("panelsigs", new String[] { "x", "y", "sig" }, "name=? and scale=?", new String[] { chart.name, String.format("%d", chart.scale) }, null, null, null);
					}
					int neededPanel = 0;
					while (csr.moveToNext()) {
						if (updateDialog.backPressed) {
							Util.downloadLogEntry("backPressed in updateMaps() download");
							return success;
						}
						int x = csr.getInt(0);
						int y = csr.getInt(1);
						// The needed array is indexed [y][x], so cursor coordinates must lie
						// inside the bounds that panelsNeededArray returned.
						if (!needed_panels[y][x]) continue; //not needed
						updateDialog.update(++neededPanel);
						String sig = csr.getString(2);
						boolean ok = chart.rawFpkUrl != null ?
							chart.downloadFpk(fetcher, x, y, sig, csr.getString(3), updateDialog)
							:
							chart.downloadPanel(fetcher, x, y, sig, updateDialog);
						// A failed panel is thrown so it takes the same path as any exception: log
						// it, reset the HTTP client, mark failure and stop this map; the outer
						// loop then breaks, leaving later maps and their marks untouched.
						if (!ok) throw new Exception(String.format("Download of %s %s failed", (chart.rawFpkUrl != null ? "fpk" : "panel"), chart.formatPanelName(x, y)));
					}
				} catch (Exception e) {
					Util.downloadLogEntry(e.getMessage());
					fetcher.resetHttpClient();
					success = false;
					break;
				} finally {
					Database.safeCloseCursor(csr);
				}
			}
			if (!success) break;
			// Uses the digest taken before the downloads began.
			map.setDownloadMark(digest);
		}

		if (success) {
			//Finally, remove old directories
			updateDialog.update("Cleaning old directories", 3, 0);
			String[] dirs = { "loalt", "hialt", "sectional" };
			int done = 0;
			for (String dir : dirs) {
				if (updateDialog.backPressed) {
					Util.downloadLogEntry("backPressed in updateMaps() final cleanup");
					return success;
				}
				Util.removeJpgs(new File(activity.paths.dir, dir));
				updateDialog.update(++done);
			}
		}

		return success;
	}

	@Override
	public void run() {
		// Each failed check adds its own phrase, e.g. " no internet connection", to the toast
		// text.
		if (!activity.isDatabaseValid() || !NetworkState.internet() || !AuthFetcher.hasCookie()) {
			String msg = String.format("Unable to start chart update:%s%s%s",
				(activity.isDatabaseValid() ? "" : " database is not valid"),
				(NetworkState.internet() ? "" : " no internet connection"),
				(AuthFetcher.hasCookie() ? "" : " no auth cookie")
			);
			activity.toast(msg);
			activity.post(onComplete);
			return;
		}

		{
			Util.downloadLogReset(activity.paths.downloadLogFile, activity.getAdditionalInfo());
			Util.downloadLogEntry("Beginning download in GraphicsDownloader");

//log wifi state
			try {
				WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// Counts as connected only with a non-null SSID, a positive link speed and WiFi
				// switched on.
				if (wifiInfo.getSSID() != null && wifiInfo.getLinkSpeed() > 0 && wifiManager.isWifiEnabled()) {
					Util.downloadLogEntry("WiFi is Enabled and connected");
				} else {
					Util.downloadLogEntry("WiFi is not in use or is not connected.");
				}
			} catch (Exception e) {
				Util.downloadLogException(e);
			} finally {
				Util.downloadLogEntry("");
			}

		}

		boolean success = true;
		boolean errorPosted = false;
		try {
			// updateDocuments still runs when updateMaps fails, so documents can update
			// independently.
			if (!updateDialog.backPressed && !updateMaps()) {
				Util.downloadLogEntry("updateMaps failed");
				success = false;
			} else Util.downloadLogEntry("updateMaps succeeeded");
			if (!updateDialog.backPressed && !updateDocuments()) {
				Util.downloadLogEntry("updateDocuments failed");
				success = false;
			} else Util.downloadLogEntry("updateDocuments succeeeded");

		} catch (Exception e) {
			success = false;
			// Connection and out-of-space failures are logged without a report and shown without
			// the exception attached.
			boolean reportToACRA = !(EldaTiaActivity.isConnection(e) || EldaTiaActivity.isOutOfSpace(e)); //don't bother reporting IO errors
			if (updateDialog != null) {
				updateDialog.errConnection |= EldaTiaActivity.isConnection(e);
				updateDialog.errOutOfSpace |= EldaTiaActivity.isOutOfSpace(e);
			}
			Util.downloadLogException(e, reportToACRA);
			postErrorNotification(reportToACRA ? e : null, activity.paths.downloadLogFile);
			errorPosted = true;
		} finally {
			// A cancelled run neither stores lastchartupdate nor shows an error.
			if (!updateDialog.backPressed) {
				if (!success) {
					Util.downloadLogEntry("Errors encountered in GraphicsDownloader");
					// the catch has already shown the failure with its exception
					if (!errorPosted) postErrorNotification(null, activity.paths.downloadLogFile);
				} else {
					SharedPreferences.Editor ed = settings.edit();
					ed.putString("lastchartupdate", expiredate);
					ed.commit();
					Util.downloadLogEntry("Successfully finished in GraphicsDownloader");
				}
			} else {
				Util.downloadLogEntry("Download in GraphicsDownloader cancelled by user");
			}
			activity.post(onComplete);
		}
	}

	/**
	 * Builds the failure dialog from the update dialog's error flags; when only out-of-space is
	 * set it drops the Retry button and the log attachment.
	 */
	private void postErrorNotification(final Exception exception, File logfile) {
		String body = updateDialog.getErrorMessage("download charts");
		// Retry restarts the chart update through the map fragment.
		Runnable runnable = new Runnable() { @Override public void run() { activity.mapFragment.updateCharts(null); } };
		String button = "Retry";
		if (!updateDialog.errConnection && updateDialog.errOutOfSpace) {
			button = null;
			runnable = null;
		}
		ErrorDialog err = new ErrorDialog(activity, "Chart Download Failed", body, exception, button, runnable);
		err.setNotificationID(null);
		if (updateDialog.errConnection || !updateDialog.errOutOfSpace) {
			err.setAttachment(logfile);
			err.setActionTimeout(-1, 300);
		}
		// Runs whenever storage ran out, even if a connection error was also recorded.
		if (updateDialog.errOutOfSpace) BaseActivity.handleOutOfSpace(logTag);
		activity.post(err);
	}
}
