// Stand-in for the Umeng analytics SDK: events and lifecycle calls are written to the log, and the
// online parameters are read from the device-side copy, the SharedPreferences file PARAMS_FILE,
// which a user or a test writes; there is no server to update it from.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static final String PARAMS_FILE = "umeng_online_params";

    private static final String TAG = "MobclickAgent";

    public static void setDefaultReportPolicy(Context context, int policy) {
    }

    public static void onError(Context context) {
    }

    public static void updateOnlineConfig(Context context) {
        Log.i(TAG, "updateOnlineConfig: no server, the device-side copy stays");
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "onEvent " + eventId + " " + label);
    }

    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(PARAMS_FILE, Context.MODE_PRIVATE).getString(key, "");
    }
}
