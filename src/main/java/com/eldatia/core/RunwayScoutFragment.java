/*
 * Lists up to twenty runways closest to a position, each with its ident, radial string and length.
 * The position is fixed when the fragment is made and stored in its arguments. onCreateView
 * queries runway rows in a box around it, sorts them by distance and builds one tappable row each.
 * Each row carries its Runway as a tag for the shared runwayFinder listener.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The runway scout screen: the runways nearest a position, with their distance, bearing and
 * length; tapping one opens the runway finder.
 */
public class RunwayScoutFragment extends BaseFragment {
	/**
	 * Arguments key under which the chosen Location is stored.
	 */
	private static final String POSITION = "com.eldatia.value.location";

	/** Around the trip's position, or the current one when useLocation is set or there is no trip. */
	public static RunwayScoutFragment newInstance(boolean useLocation, FlightDataSource.FlightData currentTrip) {
		RunwayScoutFragment fragment = new RunwayScoutFragment();
		Bundle args = new Bundle();
		// A trip is used only when useLocation is false; otherwise the manager's current location
		// is used, which may be null.
		args.putParcelable(POSITION, (!useLocation && currentTrip != null) ? currentTrip.LOC : FlightDataManager.getLocation());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView root = new ScrollView(baseActivity);
		LinearLayout list = new LinearLayout(baseActivity);
		list.setOrientation(LinearLayout.VERTICAL);
		root.addView(list);
		// A missing arguments bundle or position gives the "No position" title and no rows.
		final Location here = getArguments() == null ? null : getArguments().getParcelable(POSITION);
		ArrayList<ImageViewer.Runway> runways = new ArrayList<>();
		if (here != null) {
			// runway rows (ident "ICAO-RWY") within half a degree
			Cursor c = null;
			// The box is ±0.5° in both latitude and longitude, so it is narrower east to west away
			// from the equator. The pattern "%-%" keeps only idents that contain a hyphen.
			try {
				c = baseActivity.db.query("airports", ImageViewer.rwyFields, "ident like ? and lat between ? and ? and lon between ? and ?",
					new String[]{"%-%", "" + (here.getLatitude() - 0.5), "" + (here.getLatitude() + 0.5), "" + (here.getLongitude() - 0.5), "" + (here.getLongitude() + 0.5)},
					null, null, null);
				while (c.moveToNext()) runways.add(ImageViewer.getRunway(c));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Database.safeCloseCursor(c);
			}
		}
		final GeoPoint from = here == null ? null : new GeoPoint(here);
		// Each comparison builds fresh GeoPoints and measures in metres from the stored position,
		// so the nearest runway comes first.
		Collections.sort(runways, new Comparator<ImageViewer.Runway>() {
			public int compare(ImageViewer.Runway a, ImageViewer.Runway b) {
				return Float.compare(from.distanceToM(new GeoPoint(a.lat, a.lon)), from.distanceToM(new GeoPoint(b.lat, b.lon)));
			}
		});
		TextView title = new TextView(baseActivity);
		title.setText(here == null ? "No position" : runways.isEmpty() ? "No runways nearby" : "Nearest runways");
		list.addView(title);
		// Only the first 20 after sorting are shown; with fewer, all of them are.
		for (ImageViewer.Runway r : runways.subList(0, Math.min(20, runways.size()))) {
			TextView row = new TextView(baseActivity);
			row.setText(String.format("%s %s  %s  %d ft", r.icao, r.runwayname, baseActivity.getRadialString(from, new GeoPoint(r.lat, r.lon)), r.len));
			row.setPadding(0, BaseActivity.S(8), 0, BaseActivity.S(8));
			// The runwayFinder listener reads the runway back from this tag.
			row.setTag(R.id.TAG_RUNWAY, r);
			row.setOnClickListener(baseActivity.runwayFinder);
			list.addView(row);
		}
		return root;
	}
}
