/*
 * Shows either the whole preferences screen or one page chosen by a resource name, and fills in
 * the territory check boxes and the storage choices at run time. Every exit returns RESULT_OK with
 * the starting intent's extras, which is how a flag such as the charts check comes back to the
 * caller. A changed data server is put into that result instead of being saved.
 */
package com.eldatia.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import java.io.File;
import java.util.LinkedHashSet;

/**
 * The preferences screen. A data server typed here is not stored at once: it goes back to the
 * main activity in the result (extra "dataserver"), which checks it before taking it.
 */
public class EditPrefs extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started without a page, it shows all preferences
		if (savedInstanceState == null && getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
		// The starting extras are copied into the result, so they come back on every exit, even
		// when nothing changed.
		setResult(RESULT_OK, new Intent().putExtras(getIntent()));
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only PrefsFragment may be shown by class name through EXTRA_SHOW_FRAGMENT; any other
		// name is refused.
		return PrefsFragment.class.getName().equals(fragmentName);
	}

	/** One page of preferences; the argument "pref-resource" names which ("states" ...). */
	public static class PrefsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			String name = (getArguments() != null) ? getArguments().getString("pref-resource") : null;
			// An unknown or missing name gives 0, which falls back to the full preferences
			// resource.
			int id = (name != null) ? getResources().getIdentifier(name, "xml", getActivity().getPackageName()) : 0;
			addPreferencesFromResource((id != 0) ? id : R.xml.preferences);

			// One check box a territory, named by its abbreviation
			PreferenceGroup states = (PreferenceGroup) findPreference("states");
			// Only the states page has this group; on other pages findPreference returns null and
			// no boxes are added.
			if (states != null) {
				for (StateBoundary b : StateBoundaries.boundaries) {
					CheckBoxPreference state = new CheckBoxPreference(getActivity());
					// The key is the abbreviation, the same key that statesSelected reads.
					state.setKey(b.abbrev);
					state.setTitle(b.abbrev);
					states.addPreference(state);
				}
			}

			// The storage locations: the folder in use and the root of each storage volume
			StorageLocationPreference storage = (StorageLocationPreference) findPreference("sdcardLocation");
			if (storage != null) {
				// A LinkedHashSet keeps the order in which items were added and drops duplicates,
				// so the folder in use stays first and a root found twice is listed once.
				LinkedHashSet<String> roots = new LinkedHashSet<String>();
				if (storage.getValue() != null)
					roots.add(storage.getValue());
				roots.add(Environment.getExternalStorageDirectory().getPath());
				// Each app folder is cut back to its volume root; for example
				// /storage/X/Android/data/pkg/files becomes /storage/X.
				for (File f : getActivity().getExternalFilesDirs(null)) {
					if (f != null)
						roots.add(f.getPath().replaceFirst("/Android/data/.*$", ""));
				}
				String[] entries = roots.toArray(new String[0]);
				storage.setEntries(entries);
				storage.setEntryValues(entries);
			}

			EditTextPreference server = (EditTextPreference) findPreference("dataserver");
			if (server != null) {
				server.setText(BaseActivity.getServerCurrent(getActivity()));
				server.setSummary(server.getText());
				server.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The new server goes into the activity's result; returning false leaves
						// the stored preference unchanged.
						getActivity().setResult(RESULT_OK, new Intent(getActivity().getIntent()).putExtra("dataserver", (String)newValue));
						preference.setSummary("Checking " + newValue + " when you go back");
						return false;
					}
				});
			}
		}
	}
}
