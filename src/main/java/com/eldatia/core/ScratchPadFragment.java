/*
 * Keeps one free-text note, stored in the default shared preferences under "scratchpad". The text
 * is loaded when the view is made and written back whenever the fragment pauses. That makes pad,
 * set in onCreateView, a precondition for onPause.
 */
package com.eldatia.core;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

/**
 * The scratch pad screen: a note kept across starts (clearances, frequencies, ATIS).
 */
public class ScratchPadFragment extends BaseFragment {
	private EditText pad;

	public static ScratchPadFragment newInstance() {
		return new ScratchPadFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pad = new EditText(getContext());
		// Multi-line text with capital letters forced by the keyboard.
		pad.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		pad.setGravity(Gravity.TOP);
		pad.setHint("Scratch pad");
		pad.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("scratchpad", ""));
		return pad;
	}

	@Override
	public void onPause() {
		super.onPause();
		// apply writes in the background, so pausing does not wait on storage; the next
		// onCreateView reads the same key.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("scratchpad", pad.getText().toString()).apply();
	}
}
