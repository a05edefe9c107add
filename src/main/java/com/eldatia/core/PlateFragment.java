package com.eldatia.core;

/**
 * Shows an approach plate or other document.
 */
public class PlateFragment extends BaseFragment {
	public static PlateFragment newInstance(Plate plate) {
		// SKEL
		return new PlateFragment();
	}
}
