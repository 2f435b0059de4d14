// Stand-in for the AirPush SDK: it shows nothing and logs the app id it was asked to load for.
package com.airpush.android;

import android.content.Context;
import android.util.Log;

public class Airpush {
    public Airpush(Context context, String appId, String apiKey, boolean testMode,
            boolean enablePushNotification, boolean enableIconAd) {
        Log.i("Airpush", "load appId=" + appId + " testMode=" + testMode);
    }
}
