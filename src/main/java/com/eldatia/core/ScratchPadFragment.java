package com.eldatia.core;

/**
 * The scratch pad screen.
 */
public class ScratchPadFragment extends BaseFragment {
	public static ScratchPadFragment newInstance() {
		// SKEL
		return new ScratchPadFragment();
	}
}
