package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that BaseActivity shows in its fragment container.
 */
public class BaseFragment extends Fragment {
	protected BaseActivity baseActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		baseActivity = (BaseActivity)context;
	}

	/** Reads the preferences this fragment uses. */
	public void recheckPrefs(SharedPreferences prefs) {
		// SKEL
	}

	/** A text that is equal for fragments that show the same content. */
	public String getSignature() {
		// SKEL
		return null;
	}

	/** Closes this fragment. */
	public void done() {
		// SKEL
	}

	public boolean post(Runnable r) {
		return baseActivity != null && baseActivity.post(r);
	}
}
