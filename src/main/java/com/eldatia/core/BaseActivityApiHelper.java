/*
 * Puts NotificationChannel construction and class-based getSystemService behind static calls with
 * BaseActivity as the context, and adds a noop method that does nothing.
 */
package com.eldatia.core;

import android.app.NotificationChannel;

public final class BaseActivityApiHelper
{
  public static NotificationChannel createNotificationChannel(String id, CharSequence channelName, int importance)
  {
    return new NotificationChannel(id, channelName, importance);
  }

  public static Object getSystemService(BaseActivity activity, Class serviceClass)
  {
    return activity.getSystemService(serviceClass);
  }

  public static void noop()
  {

  }

}
