package com.aldator.weharley.common.extras;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the active network. Tasks poll isConnected from background threads; Post picks a photo
 * quality from isConnectedWifi and isConnectedFast.
 */
public class ConnectivityHelper {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, so every check below tests for null first.
        return manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Only Wi-Fi counts; any other connected type, Ethernet included, answers false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Any connected network but a mobile one is fast; a mobile one is slow on the 2G types (GPRS,
     * EDGE, CDMA, 1xRTT, iDEN) and when its type is unknown.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) return false;
        // Non-mobile types count as fast without looking at their subtype.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            // 3G, LTE and any subtype not listed above count as fast.
            default:
                return true;
        }
    }
}
