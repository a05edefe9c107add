/*
 * Runs the map screen's options menu and keeps the chart catalogue and the chart notifications
 * current. onCreate reads the catalogue already on the device on a background thread. updateCharts
 * fetches a fresh catalogue with loadMaps(true), downloads every non-radar chart plus the iap
 * plates, and when the downloader signals done it dismisses the dialog and starts checkCharts on
 * another thread. checkCharts reports through chartsChecked, which stores the expired flag that
 * notifyExpiredCharts also honours when the flight plan calls it later.
 */
package com.eldatia.core;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.eldatia.core.weather.Weather;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The map screen of EldaTiaActivity with its tabs (flight plan and others) and chart updates.
 */
public class MapFragment extends BaseFragment {
	/**
	 * Item ids of the two menu entries; onOptionsItemSelected tells them apart from other items by
	 * these values.
	 */
	private static final int MENU_DRAW = 501, MENU_RINGS = 502;

	/** The chart catalogue (map.xml), null until it is read. */
	public volatile ArrayList<Map> maps;
	/** What the last chart check found; FlightPlan's calls only tell of the plan's territories. */
	private volatile boolean chartsExpired = false;
	/**
	 * The check that is currently running; a newer checkCharts call sets shouldDie on it and
	 * replaces it while holding this fragment's lock.
	 */
	private ChartChecker.UpdateCheckThread checkThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the system never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		// Parses the local map.xml without fetching, off the UI thread because loadMaps reads and
		// parses a file.
		BaseActivity.backgroundTaskImmediate(new Thread("Chart Catalogue") {
			public void run() {
				loadMaps(false);
			}
		});
	}

	private ImageViewer getImageViewer() {
		// Returns null when the fragment is detached, so every caller checks the result before
		// using the viewer.
		return getActivity() != null ? getActivity().findViewById(R.id.imageviewer) : null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_DRAW, Menu.NONE, "Draw on Map");
		menu.add(Menu.NONE, MENU_RINGS, Menu.NONE, "Range Rings");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ImageViewer iv = getImageViewer();
		// Other items, or no viewer to act on, go to the superclass.
		if (iv == null || (item.getItemId() != MENU_DRAW && item.getItemId() != MENU_RINGS))
			return super.onOptionsItemSelected(item);
		if (item.getItemId() == MENU_DRAW) {
			iv.drawLayer.record();
		} else {
			// off, then distance rings, then time rings
			Boolean rings = iv.ringsLayer.getRingType();
			// Cycles the three-state value: null becomes TRUE, TRUE becomes FALSE, FALSE becomes
			// null.
			iv.ringsLayer.setRingType(rings == null ? Boolean.TRUE : rings ? Boolean.FALSE : null);
		}
		return true;
	}

	/**
	 * Reads the chart catalogue, first fetching it from the data server when asked and possible, and
	 * hands the radar charts to the weather source. Returns the catalogue, or null when there is none.
	 */
	public synchronized ArrayList<Map> loadMaps(boolean fetch) {
		final EldaTiaActivity app = (EldaTiaActivity)baseActivity;
		File xml = app.paths.mapXml;
		// A fetch is tried only when online and holding the login cookie; otherwise the existing
		// map.xml is read as it is.
		if (fetch && NetworkState.internet() && AuthFetcher.hasCookie()) {
			// Downloading into a .tmp file beside map.xml keeps a failed download from replacing
			// the current catalogue; on failure the .tmp file is removed and the old file is
			// parsed.
			File tmp = new File(xml.getPath() + ".tmp");
			try {
				new AuthFetcher(app, BaseActivity.getEldaTiaFullUrl("/ss/maps/map.xml"), false).httpDownload(tmp);
				tmp.renameTo(xml);
			} catch (Exception e) {
				e.printStackTrace();
				tmp.delete();
			}
		}
		try (InputStream in = new FileInputStream(xml)) {
			// Other threads read this field without locking; because it is volatile, they see the
			// new list once it is assigned.
			maps = Map.parseMapData(in, app, true);
		} catch (Exception e) {
			// When the file is missing or fails to parse, the previous catalogue (null on the
			// first load) is returned and no UI work is posted.
			return maps;
		}
		// The viewer and the weather source are touched only on the UI thread. Each map of type
		// nexrad goes to the weather source, which then sets up its layer, and the viewport
		// refresh lets the new charts draw.
		app.runOnUiThread(new Runnable() {
			public void run() {
				ImageViewer iv = getImageViewer();
				Weather w = app.getWeatherSource();
				for (Map map : maps) {
					if (map.type.equals("nexrad") && w != null && iv != null) {
						w.setRadarMap(map);
						w.setupMapLayer(app, iv);
					}
				}
				if (iv != null)
					iv.viewportChanged(true);
			}
		});
		return maps;
	}

	/** Checks the charts of the selected states against the catalogue and notifies; blocks. */
	public void checkCharts() {
		// The check is created outside the lock, and the lock is held only to swap it in, so the
		// long run below does not block loadMaps, which uses the same lock.
		ChartChecker.UpdateCheckThread check = new ChartChecker.UpdateCheckThread(this);
		synchronized (this) {
			if (checkThread != null)
				checkThread.shouldDie = true;
			checkThread = check;
		}
		// run is called directly, so the check runs on the caller's thread and this method returns
		// only when the check ends.
		check.run();
	}

	void chartsChecked(boolean missing, boolean expired) {
		// Kept so that a later notifyExpiredCharts call with expired false still shows the
		// bad-charts notice while the last check found expired charts.
		chartsExpired = expired;
		notifyExpiredCharts(missing, expired);
	}

	/** Hides the tab view with the given id. */
	public void tabViewHide(int id) {
		View tab = getActivity() != null ? getActivity().findViewById(id) : null;
		// The tab is hidden by unchecking its button; an id that is missing or is not a
		// CompoundButton is ignored.
		if (tab instanceof CompoundButton)
			((CompoundButton)tab).setChecked(false);
	}

	/**
	 * Shows or clears the notifications for missing or expired charts: missingCharts for the flight
	 * plan's territories that are not selected, expiredCharts for the selected charts.
	 */
	public void notifyExpiredCharts(boolean missingCharts, boolean expiredCharts) {
		if (missingCharts)
			BaseActivity.showNotification(baseActivity, BaseActivity.NID_C_FLTPLN_CHARTS);
		else
			BaseActivity.killNotification(baseActivity, BaseActivity.NID_C_FLTPLN_CHARTS);
		// while the plan's notice shows, this one (its child) stays hidden
		if (expiredCharts || chartsExpired)
			BaseActivity.showNotification(baseActivity, BaseActivity.NID_C_BAD_CHARTS);
		else
			BaseActivity.killNotification(baseActivity, BaseActivity.NID_C_BAD_CHARTS);
	}

	/** Starts the chart download; onComplete runs when it ends. */
	public void updateCharts(final Runnable onComplete) {
		final EldaTiaActivity app = (EldaTiaActivity)baseActivity;
		// The dialog is shown now and is dismissed by done, which GraphicsDownloader runs at its
		// end.
		app.updateDialog.show();
		final Runnable done = new Runnable() {
			public void run() {
				app.updateDialog.dismiss();
				BaseActivity.backgroundTaskImmediate(new Thread("Chart Check") {
					public void run() {
						checkCharts();
					}
				});
				if (onComplete != null)
					onComplete.run();
			}
		};
		BaseActivity.backgroundTaskImmediate(new Thread("Chart Download") {
			public void run() {
				ArrayList<Map> list = loadMaps(true), charts = new ArrayList<Map>();
				// the radar map is the weather source's, not charts to download
				if (list != null) {
					for (Map map : list) {
						if (!map.type.equals("nexrad"))
							charts.add(map);
					}
				}
				// Today's date as yyyy-MM-dd, fixed to Locale.US so the text does not vary with
				// the device locale.
				String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				// run is called directly, so the download happens on this Chart Download thread.
				new GraphicsDownloader(app, charts.toArray(new Map[0]), new Plates[] {new Plates(app, "iap")}, today, done).run();
			}
		});
	}
}
