package com.eldatia.core;

import android.os.Bundle;

/**
 * The main activity: the map with its charts, flight plan, weather and flight data sources.
 */
public class EldaTiaActivity extends BaseActivity {
	/** Grey out flight plan legs that keep the previous bearing. */
	public static boolean muteredundant = false;
	/** Show the search and rescue pattern entry in the flight plan menu. */
	public static boolean showsar = false;

	public MapFragment mapFragment;
	public FlightTimer flightTimer;
	public Track track;
	/** The progress dialog of the chart download. */
	public SimpleProgressDialog updateDialog;
	/** The permission request of the startup checks; the permission result must notify it. */
	public StartupChecks.PermissionsCheck permissionsCheck = new StartupChecks.PermissionsCheck(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// SKEL
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getFragmentViewID() {
		// SKEL
		return 0;
	}

	@Override
	public boolean isFullActivity() {
		return true;
	}

	@Override
	public void highlightRunway(ImageViewer.Runway runway) {
		// SKEL
	}

	/** True when at least one state or territory is selected for charts. */
	public boolean statesSelected() {
		// SKEL
		return false;
	}

	/** Shows the flight plan full screen for editing. */
	public void showFullFlightPlan() {
		// SKEL
	}

	/** True when the exception comes from a full storage. */
	public static boolean isOutOfSpace(Exception e) {
		// SKEL
		return false;
	}

	/** True when the exception comes from a failed or lost network connection. */
	public static boolean isConnection(Exception e) {
		// SKEL
		return false;
	}
}
