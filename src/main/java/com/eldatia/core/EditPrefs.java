package com.eldatia.core;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * The preferences screen.
 */
public class EditPrefs extends PreferenceActivity {
	/** One page of preferences; the argument "pref-resource" names which ("states" ...). */
	public static class PrefsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// SKEL
			super.onCreate(savedInstanceState);
		}
	}
}
