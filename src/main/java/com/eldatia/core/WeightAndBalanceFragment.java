package com.eldatia.core;

/**
 * The weight and balance screen.
 */
public class WeightAndBalanceFragment extends BaseFragment {
	public static WeightAndBalanceFragment newInstance() {
		// SKEL
		return new WeightAndBalanceFragment();
	}
}
