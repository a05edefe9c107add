/*
 * Gives fragments their hosting BaseActivity, a text signature that tells whether two fragments
 * show the same content, and a posted way to close themselves.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.TreeSet;

/**
 * Base of the fragments that BaseActivity shows in its fragment container.
 */
public class BaseFragment extends Fragment {
	protected BaseActivity baseActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a BaseActivity; any other context fails this cast.
		baseActivity = (BaseActivity)context;
	}

	/** Reads the preferences this fragment uses; the base uses none. */
	public void recheckPrefs(SharedPreferences prefs) {
	}

	/** A text that is equal for fragments that show the same content: the class and its arguments. */
	public String getSignature() {
		StringBuilder signature = new StringBuilder(getClass().getName());
		Bundle args = getArguments();
		if (args != null) {
			// The keys are sorted so the signature does not depend on bundle order; for example,
			// arguments b=2 and a=1 give the class name followed by ;a=1;b=2.
			for (String key : new TreeSet<String>(args.keySet()))
				signature.append(';').append(key).append('=').append(args.get(key));
		}
		return signature.toString();
	}

	/** Closes this fragment; posted, as a fragment may close itself while it is being made. */
	public void done() {
		post(new Runnable() {
			@Override
			public void run() {
				baseActivity.removeTopFragment();
			}
		});
	}

	public boolean post(Runnable r) {
		// Before attachment nothing is posted and false is returned, so done then does nothing.
		return baseActivity != null && baseActivity.post(r);
	}
}
