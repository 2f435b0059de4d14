/*
 * Static helpers shared by the ad module: default preferences, connectivity checks through the
 * active network, market and web page launches through ACTION_VIEW intents, a dip-to-pixel
 * conversion, an MD5 hex digest and device id lookups. createKey chains getIMEI and getMD5, so it
 * yields "" whenever the device id is missing or the digest fails.
 */
package com.dordavex.ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;

/**
 * Device, network and market helpers of the ad module.
 */
public class CommonUtils {
    static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static boolean isNetConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A null NetworkInfo, when there is no active network, counts as disconnected instead of
        // throwing.
        return info != null && info.isConnected();
    }

    static boolean isWiFiActive(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only the type of the active network is checked, not whether it is connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    static boolean isMarketInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, getMarketUri(context.getPackageName()));
        // Asks whether any activity resolves a market details URI for this app's own package; flag
        // 0 adds no filtering.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private static Uri getMarketUri(String pkgName) {
        return Uri.parse("market://details?id=" + pkgName);
    }

    /**
     * Throws ActivityNotFoundException when nothing can open the market page.
     */
    static void viewMarketAppDetail(Context context, String pkgName) {
        viewUri(context, getMarketUri(pkgName));
    }

    static void viewWebpage(Context context, String url) {
        viewUri(context, Uri.parse(url));
    }

    private static void viewUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets callers pass a non-activity context such as the application, from which
        // startActivity without this flag throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static int getPixByDip(int dip) {
        // Adding 0.5 before the cast rounds to nearest: 10 dip at density 1.5 gives 15 + 0.5 =
        // 15.5, cast to 15; 3 dip gives 4.5 + 0.5 = 5.0, cast to 5.
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Lower-case hex; a null or empty text gives "".
     */
    static String getMD5(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Masking with 0xff turns the signed byte into 0..255 so %02x prints exactly two
                // digits: byte -1 becomes 255, printed "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (Exception e) {
            // A missing MD5 algorithm or UTF-8 charset gives "", the same result as empty input.
            return "";
        }
    }

    /**
     * The device id, or "" when it can't be read.
     */
    static String getIMEI(Context context) {
        try {
            // getDeviceId can throw, for example a SecurityException without the phone-state
            // permission; the catch below turns that into "".
            String id = getTelephonyManager(context).getDeviceId();
            return id == null ? "" : id;
        }
        catch (Exception e) {
            if (WLND.sTestMode) {
                e.printStackTrace();
            }
        }
        return "";
    }

    static String getNetworkOperator(Context context) {
        return getTelephonyManager(context).getNetworkOperatorName();
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * This device's removal key, from the package name and the device id; "" without a device id.
     */
    static String createKey(Context context) {
        String imei = getIMEI(context);
        if (TextUtils.isEmpty(imei)) {
            return "";
        }
        // The package name and device id are joined with no separator, so package "a.b" and id
        // "123" hash "a.b123", and the same device gets a different key for each app.
        return getMD5(context.getPackageName() + imei);
    }
}
