/*
 * Bound service that hands out a plain Binder and clears all notifications through BaseActivity
 * when the app's task is removed.
 */
package com.eldatia.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class NavigationService extends Service {
    private final IBinder mBinder = new Binder();

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        BaseActivity.killAllNotifications(getApplicationContext());
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
