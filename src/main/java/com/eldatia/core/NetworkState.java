/*
 * Keeps connectivity state in static fields: whether a network is active, the Wi-Fi SSID (or the
 * hotspot's SSID) and whether the server answers. Broadcasts and the public update calls run the
 * refresh on a background task, and the synchronized updateStatus recomputes the three values. It
 * notifies registered listeners when any value changed or when the caller forced it. The getters
 * read the cached values under the same class lock, and getLocalIpAddress lists local IPv4
 * addresses separately from this state.
 */
package com.eldatia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

public class NetworkState extends BroadcastReceiver {

    private static boolean isActive = false;
    /**
     * An empty string means no SSID; getSSID turns it into null for callers.
     */
    private static String ssid = "";
    private static boolean isInternet = false;

    public static abstract class NetworkChangedListener {
        abstract void onNetworkChanged(boolean isActive, String ssid);
    }

    /**
     * Registration, removal and notification all lock the class, so registering waits while a
     * notification pass is running.
     */
    private static LinkedList<NetworkChangedListener> onNetworkStatusChanged =
            new LinkedList<NetworkChangedListener>();

    public static synchronized void registerOnNetworkStatusChanged(NetworkChangedListener listener) {
        onNetworkStatusChanged.add(listener);
    }

    public static synchronized void unregisterOnNetworkStatusChanged(NetworkChangedListener listener) {
        onNetworkStatusChanged.remove(listener);
    }

    /**
     * Forced updates notify listeners even when nothing changed.
     */
    public static void forceUpdate(final Context context) {
        BaseActivity.backgroundTaskImmediate(new Thread("Network Status Update (forced)") {
            public void run() {
                updateStatus(context, true);
            }
        });
    }

    public static void updateStatus(final Context context) {
        BaseActivity.backgroundTaskImmediate(new Thread("Network Status Update") {
            public void run() {
                updateStatus(context, false);
            }
        });
    }

    /**
     * The class lock serialises concurrent refreshes and blocks the getters while the reachability
     * probe runs.
     */
    private static synchronized void updateStatus(final Context context, boolean forceNotify) {

        // Old values are kept only to decide afterwards whether listeners need notifying.
        boolean oldActive = isActive;
        boolean oldInternet = isInternet;
        String oldSSID = ssid;

        isActive = isWifiActive(context);
        ssid = getCurrentSSID(context);

        if (ssid.equals("")) {
            // No SSID from the normal API, so check whether Wifi is in "hot spot" mode
            // and use the hotspot's SSID instead.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method wifiApEnabled = null;
            Method wifiApConfig = null;
            // getDeclaredMethods lists only methods declared by the runtime class itself; if
            // either method is not found, ssid stays empty.
            Method[] methods = wifi.getClass().getDeclaredMethods();
            for(Method method: methods) {
                if (method.getName().equals("isWifiApEnabled")) {
                    wifiApEnabled = method;
                }
                if (method.getName().equals("getWifiApConfiguration")) {
                    wifiApConfig = method;
                }
            }
            if (wifiApEnabled != null && wifiApConfig != null) {
                try {
                    // Invocation failures are printed and leave ssid empty.
                    Boolean isHotspot = (Boolean) wifiApEnabled.invoke(wifi);
                    if (isHotspot != null && isHotspot) {
                        final WifiConfiguration config = (WifiConfiguration) wifiApConfig.invoke(wifi);
                        if (config != null && config.SSID != null) {
                            ssid = config.SSID;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        // An active network doesn't mean the internet is reachable, so probe the server.
        isInternet = isActive && Fetcher.isUrlAvailable(BaseActivity.getEldaTiaFullUrl("/eldatia.ver", false), 2000);


        if (forceNotify || oldActive != isActive || oldInternet != isInternet || !ssid.equals(oldSSID)) {
            Log.v("EldaTia", "SSID:" + ssid + ", active: " + isActive + ", internet: " + isInternet + ", update forced: " + forceNotify);
            // Listeners run on the background thread while the class lock is held, and each
            // receives the SSID as null when it is empty.
            for(int i = 0; i < onNetworkStatusChanged.size(); ++i) {
                NetworkChangedListener l = onNetworkStatusChanged.get(i);
                l.onNetworkChanged(isActive, getSSID());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only schedules the refresh, so the broadcast receiver returns without waiting for the
        // probe.
        updateStatus(context);
    }

    public static synchronized String getCurrentSSID(Context context) {
        WifiManager wifiMng = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMng.getConnectionInfo();
        String rawSSID = "";
        try {
            rawSSID = wifiInfo.getSSID();
            // Strips a leading and trailing double quote, or clears a value that is exactly "0x";
            // "\"Home\"" becomes Home. Any exception, such as a null SSID reaching replaceAll,
            // yields "", so the result is never null.
            rawSSID = rawSSID.replaceAll("(^\")|(^0x$)|(\"$)", "");
        } catch (Exception e) {
            rawSSID = "";
        }
        return rawSSID;
    }

    /**
     * From API 23 the active network counts only if it has a Wi-Fi, cellular, Ethernet or
     * Bluetooth transport; older versions rely on the connected flag of the active network info.
     */
    public static synchronized boolean isWifiActive(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNet = connManager.getActiveNetwork();
            if (activeNet == null) return false;
            NetworkCapabilities caps = connManager.getNetworkCapabilities(activeNet);
            // Without capabilities the network is treated as inactive.
            if (caps != null) {
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)  ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
            }
            return false;
        }

        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        return !(activeNetInfo == null || !activeNetInfo.isConnected());
    }

    public static synchronized String getSSID() {
        return ssid.equals("") ? null : ssid;
    }

    public static synchronized boolean active() {
        return isActive;
    }

    public static synchronized boolean internet() {
        return isInternet;
    }

    /**
     * Overrides the cached value until the next refresh and notifies no listener.
     */
    public static synchronized void setIsInternet(boolean internet) { isInternet = internet; }

    public static String getLocalIpAddress() {
        try {
            String ip = null;
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                 NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                 Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                 while (enumInetAddress.hasMoreElements()) {
                     InetAddress inetAddress = enumInetAddress.nextElement();

                     if (inetAddress.isLoopbackAddress()) {
                         continue;
                     }

                     String newip = inetAddress.getHostAddress();
                     if (newip.contains(":")) {  // Prune ipv6
                         continue;
                     }

                     if (ip == null) {
                         ip = newip;
                     } else {
                         ip += ", " + newip;
                     }
                 }
            }
            return ip;
        } catch (SocketException ex) {
            Log.e("NetworkSate", ex.toString());
        }
        return null;
    }
}
