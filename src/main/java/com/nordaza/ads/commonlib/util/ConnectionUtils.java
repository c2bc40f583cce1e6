/*
 * Classifies the device's current network by asking ConnectivityManager for the active network.
 * Every public check goes through getActiveNetwork. That method turns a null context, a missing
 * service or a thrown exception into null, and callers treat null as no connection.
 */
package com.nordaza.ads.commonlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state through ConnectivityManager.
 */
public class ConnectionUtils {
    /**
     * Codes returned by getNetworkType.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_OTHER = 5;

    /**
     * Never throws: any exception from the system service is logged and reported as null.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.error("getActiveNetworkInfo: " + e.toString());
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Same result as isWifi.
     */
    public static boolean isWifiConnected(Context context) {
        return isWifi(context);
    }

    /**
     * 0 none, 1 wifi, 2/3/4 mobile 2G/3G/4G, 5 other.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that is still connecting is not connected and counts as none.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // Connected but neither Wi-Fi nor mobile, such as Ethernet, gives 5.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_OTHER;
        }
        // Only the listed subtypes map to 2G and only LTE maps to 4G; every other mobile subtype,
        // unknown ones included, falls to 3G, so EDGE gives 2, LTE gives 4 and HSPA gives 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_4G;
            default:
                return NETWORK_3G;
        }
    }
}
