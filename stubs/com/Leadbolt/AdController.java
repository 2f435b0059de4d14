// Stand-in for the Leadbolt SDK's AdController: it shows nothing and logs what it was asked to load.
package com.Leadbolt;

import android.content.Context;
import android.util.Log;

public class AdController {
    private static final String TAG = "AdController";

    private final String mSectionId;

    public AdController(Context context, String sectionId) {
        mSectionId = sectionId;
    }

    public void setAsynchTask(boolean asynchTask) {
    }

    public void setUseLocation(boolean useLocation) {
    }

    public void loadAd() {
        Log.i(TAG, "loadAd section=" + mSectionId);
    }

    public void loadIcon() {
        Log.i(TAG, "loadIcon section=" + mSectionId);
    }

    public void loadNotification() {
        Log.i(TAG, "loadNotification section=" + mSectionId);
    }
}
