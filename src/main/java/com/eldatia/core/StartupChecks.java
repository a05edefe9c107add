/*
 * Runs the app's startup checks one after another on a background thread, in the order getFlow
 * returns them. Each check is a Runnable. Most extend StartupCheck, whose SynchronizedErrorDialog
 * posts a dialog to the activity and blocks the startup thread until the user dismisses it, so a
 * later check never starts while an earlier one is still waiting on the user. The permissions
 * check blocks the same way, waiting on its own object until it is notified. The version check
 * fetches the latest release number, and optionally a beta number, and offers an update when
 * either is newer than the installed build.
 */
package com.eldatia.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.eldatia.core.users.WebLogin;

import java.io.IOException;
import java.util.ArrayList;

public class StartupChecks extends Thread {
    public EldaTiaActivity app;

    public StartupChecks(EldaTiaActivity app) {
        super("Startup flow");
        this.app = app;
    }

    /**
     * run executes the checks in this order, so the permission request comes before every check
     * that reaches the network, the database or the preferences.
     */
    protected Runnable[] getFlow() {
        return new Runnable[] {app.permissionsCheck,
                new SettingsCheck(app, Settings.System.getInt(app.getContentResolver(),
                        Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0),
                        "Don't Keep Activities",
                        "Don't keep activities in developer options is turned on. This will make the activity manager aggressively finish activities and processes as soon as they are no longer needed which could destabilize EldaTia app. You should turn this functionality off if you encounter unexpected behavior.",
                        new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)),
                new WebLogin(app),
                new VersionCheck(app),
                new DatabaseChecks(app),
                new ChangeLog(app, 2),
                new StatesSelectedCheck(app),
                new DatabaseChecks.ChartsRevisionCheck(app),
                new PollDialogs(app)
        };
    }

    @Override
    public void run() {
        // Set before any check runs, so it is already true while WebLogin and the others execute.
        app.loginAllowed = true;
        for (Runnable r : getFlow()) {
            r.run();
        }
    }

    /**
     * Base class for checks that take an activity; subclasses do their work in run and use
     * SynchronizedErrorDialog to wait for the user.
     */
    public static abstract class StartupCheck implements Runnable {
        protected BaseActivity baseActivity;
        protected EldaTiaActivity fullActivity;

        public StartupCheck(BaseActivity baseActivity) {
            this.baseActivity = baseActivity;
            // fullActivity is null unless the activity is a EldaTiaActivity. Checks that use it
            // need a EldaTiaActivity.
            fullActivity = baseActivity instanceof EldaTiaActivity ? (EldaTiaActivity)baseActivity : null;
        }

        public void SynchronizedErrorDialog(String title, String message, String okText, Runnable onOk) {
            SynchronizedErrorDialog(new ErrorDialog(baseActivity, title, message, okText, onOk));
        }

        /**
         * The dismiss callback notifies on the dialog object and this thread waits on that same
         * object. Both therefore run inside synchronized (dialog), as Java's wait and notify
         * require, and the caller's thread stays blocked until the dismiss callback runs.
         */
        public void SynchronizedErrorDialog(final ErrorDialog dialog) {
            dialog.setOnDismiss(new Runnable() {
                @Override
                public void run() {
                    synchronized (dialog) {
                        dialog.notify();
                    }
                }
            });
            dialog.setNotificationID(null);
            baseActivity.post(dialog);
            // block until the dialog is dismissed
            synchronized (dialog) {
                while (true) {
                    try {
                        // An interrupt only restarts the wait; the loop exits on the first notify
                        // or other wakeup.
                        dialog.wait();
                        break;
                    } catch (InterruptedException e1) {}
                }
            }
        }
    }

    public static class PermissionsCheck extends StartupCheck {
        private ArrayList<String> permissions = new ArrayList<String>();
        /**
         * Request code passed to requestPermissions, which comes back with the permission result.
         */
        private final static int REQUEST_BASE = 1000;

        public PermissionsCheck(EldaTiaActivity app) {
            super(app);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.CALL_PHONE);
            permissions.add(Manifest.permission.USE_CREDENTIALS);
            permissions.add("com.android.launcher.permission.INSTALL_SHORTCUT");
            permissions.add("com.google.android.providers.gsf.permission.READ_GSERVICES");
        }

        @Override
        public void run() {
            // Asks for all eight permissions in one request. It then waits on this same object,
            // since the flow uses app.permissionsCheck, until something notifies it, which holds
            // back every later check.
            ActivityCompat.requestPermissions(fullActivity, permissions.toArray(new String[permissions.size()]), REQUEST_BASE);
            synchronized (fullActivity.permissionsCheck) {
                while (true) {
                    try {
                        fullActivity.permissionsCheck.wait();
                        break;
                    } catch (InterruptedException e) {}
                }
            }
        }
    }

    private class SettingsCheck extends StartupCheck {
        int value;
        String title, message;
        Intent intent;

        public SettingsCheck(EldaTiaActivity app, int value, String title, String message, Intent intent) {
            super(app);
            this.value = value;
            this.title = title;
            this.message = message;
            this.intent = intent;
        }

        @Override
        public void run() {
            // Skipped when the setting reads 0 or when any text or the intent is missing. For the
            // flow's check, the value is the always-finish-activities setting.
            if (value == 0 || title == null || message == null || intent == null)
                return;
            // Blocks until the dialog is dismissed; Adjust opens the intent's settings screen.
            SynchronizedErrorDialog(title, message, "Adjust", new Runnable() {
                @Override
                public void run() {
                    fullActivity.startActivity(intent);
                }
            });
        }
    }

    private class StatesSelectedCheck extends StartupCheck {
        public StatesSelectedCheck(EldaTiaActivity app) {
            super(app);
        }
        @Override
        public void run() {
            // Asks only when the database is usable and no states have been chosen.
            if (fullActivity.isDatabaseUsable()) {
                if (!fullActivity.statesSelected()) {
                    SynchronizedErrorDialog("Select Territories", "You have not selected which states you would like to pre-download data for.\n\nWould you like to do so in the application preferences now?", "Select", new Runnable() {
                        @Override
                        public void run() {
                            // Opens the preferences screen directly on PrefsFragment, passing
                            // pref-resource = states and no header list, and flags the screen for
                            // the charts check.
                            Bundle args = new Bundle();
                            args.putString("pref-resource", "states");
                            Intent i = new Intent(fullActivity, EditPrefs.class);
                            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EditPrefs.PrefsFragment.class.getName());
                            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
                            i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                            i.putExtra(BaseActivity.ELDATIA_VALUE_CHECK_CHARTS, true);
                            fullActivity.startActivityForResult(i, 0);
                        }
                    });
                }
            }
        }
    };

    public static class VersionCheck extends StartupCheck {
        /**
         * Filled once per process by initVersionInfo. A value of 0 or less means it has not been
         * read yet, so the lookup is tried again.
         */
        public static int VERSION_CODE;
        public static String VERSION_NAME;

        public VersionCheck(EldaTiaActivity app) {
            super(app);
            initVersionInfo(app);
        }

        @Override
        public void run() {
            // With no network there is no check and no dialog.
            if (!NetworkState.active()) {
                return;
            }
            int latestVersion;
            Fetcher f = new Fetcher(BaseActivity.getEldaTiaFullUrl("/eldatia.ver", false), false);
            String version = null, beta = null;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(fullActivity);
            boolean betaEnabled = pref.getBoolean("betaReleases", false);
            try {
                version = f.httpDownloadToString();
                if (betaEnabled) {
                    f.setURL(BaseActivity.getEldaTiaFullUrl("/eldatia.beta", false));
                    beta = f.httpDownloadToString();
                }
            } catch (IOException e) {
                // If the release number was fetched but the beta fetch failed, the check goes on
                // with beta null. If the release fetch itself failed, the check ends here.
                if (version == null) {
                    return;
                }
            }
            // which is most recent?
            try {
                int releaseVersion = Integer.parseInt(version.trim());
                // Without a beta number, the beta side equals the installed code, so only the
                // release can be newer.
                int betaVersion = beta == null ? VERSION_CODE : Integer.parseInt(beta.trim());
                latestVersion = Math.max(releaseVersion, betaVersion);

                if (latestVersion > VERSION_CODE) {
                    // The update is labelled beta only when the release is not newer. Installed
                    // 50, release 50, beta 52 gives latest 52 and isBeta true. Release 51 with
                    // beta 52 gives isBeta false and the release URL.
                    boolean isBeta = releaseVersion <= VERSION_CODE;
                    String betaVal = isBeta ? "Beta " : "";
                    final String url = isBeta ? fullActivity.newBetaUrl : fullActivity.newVersionUrl;
                    SynchronizedErrorDialog("New " + betaVal + "Version Available", "A newer " + betaVal.toLowerCase() + "version of EldaTia is now available.", "Update",
                            new Runnable() {
                                @Override
                                public void run() {
                                    fullActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                            });
                }
            } catch (Exception e) {
                // Reached when a fetched body is not a number, for example when a WiFi sign-in
                // page answers instead. The dialog is shown only on WiFi and is posted without
                // waiting, unlike the update dialog, so the flow continues.
                if (NetworkState.isWifiActive(fullActivity)) {
                    String wifi = NetworkState.getSSID();
                    ErrorDialog d = new ErrorDialog(
                            fullActivity,
                            "Version Check Failed",
                            "Unable to determine the latest application version. Additional information may be required for full internet access using \"" + wifi + "\".\n\nYou may need to open a browser to complete WiFi setup, choose another network or turn off WiFi on your device.",
                            "Open Browser", new Runnable() {
                        @Override
                        public void run() {
                            fullActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.flightapp.example")));
                        }
                    }
                            , "Manage WiFi", new Runnable() {
                        @Override
                        public void run() {
                            fullActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }
                    );
                    d.setNotificationID(null);
                    fullActivity.post(d);
                }
            }
        }

        public static void initVersionInfo(Context ctx) {
            // Runs the package lookup only while no positive code is stored; if the package is not
            // found, the fields keep their current values.
            if (VERSION_CODE <= 0) {
                try {
                    PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    VERSION_CODE = pInfo.versionCode;
                    VERSION_NAME = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
