/*
 * Launches the core activity using this build's version code and name.
 */
package com.eldatia.web;

import android.os.Bundle;

import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.StartupChecks;

public class WebEldaTiaActivity extends EldaTiaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        StartupChecks.VersionCheck.VERSION_CODE = BuildConfig.VERSION_CODE;
        StartupChecks.VersionCheck.VERSION_NAME = BuildConfig.VERSION_NAME;
        // Called after the assignments so anything super.onCreate reads from VersionCheck sees
        // this build's values.
        super.onCreate(savedInstanceState);
    }
}
