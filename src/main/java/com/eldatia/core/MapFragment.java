package com.eldatia.core;

/**
 * The map screen of EldaTiaActivity with its tabs (flight plan and others) and chart updates.
 */
public class MapFragment extends BaseFragment {
	/** Hides the tab view with the given id. */
	public void tabViewHide(int id) {
		// SKEL
	}

	/** Shows or clears the notifications for missing or expired charts. */
	public void notifyExpiredCharts(boolean missingCharts, boolean expiredCharts) {
		// SKEL
	}

	/** Starts the chart download; onComplete runs when it ends. */
	public void updateCharts(Runnable onComplete) {
		// SKEL
	}
}
