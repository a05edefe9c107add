package com.eldatia.core;

/**
 * Airport details, weather and other airport information in tabs (tab 2 is the weather).
 */
public class MergedDetailFragment extends BaseFragment {
	public static MergedDetailFragment newInstance(String icao, boolean usePlanView, int tabIndex) {
		// SKEL
		return new MergedDetailFragment();
	}
}
