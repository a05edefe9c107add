/*
 * A list preference for the storage folder that checks the chosen path before it is saved. The
 * change listener creates the folder if it does not exist, shows a toast with the outcome, and
 * accepts the new value only when the folder exists or was just created. show opens the dialog
 * with the restart warning turned off.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import androidx.preference.PreferenceManager;

import java.io.File;

public class StorageLocationPreference extends ListPreference {

    private boolean showChangeWarning = true;

    public StorageLocationPreference(Context context) {
        this(context, null);
    }

    public StorageLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void show() {
        // The flag stays off for this object from then on, so later successful changes show the
        // plain success message.
        showChangeWarning = false;
        showDialog(null);
    }

    private void init() {
        setOnPreferenceChangeListener(changeListener);
    }

    private OnPreferenceChangeListener changeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            String current = pref.getString("sdcardLocation", "/mnt/sdcard");
            File next = new File((String)newValue);
            String message;
            boolean success = false;
            // mkdir creates only the last path element, so a path whose parent is missing fails. A
            // path that exists as a file also goes to mkdir, which fails.
            if (!next.exists() || !next.isDirectory()) {
                success = next.mkdir();
            } else {
                success = true;
            }
            if (!success) {
                message = "Cannot change storage location to " + next.getPath();
            } else if (showChangeWarning) {
                message = "New storage location will not take effect until the app is restarted, any data remaining in " + current + " must be removed manually.";
            } else {
                message = "Storage location changed successfully";
            }
            BaseActivity.toast(getContext(), message);
            // Returning false rejects the value, so the stored location stays as it was.
            return success;
        }
    };
}
