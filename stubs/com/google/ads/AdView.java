// Stand-in for the AdMob SDK's AdView: no ad network is reached here, so a request set for
// testing is received and any other fails with NO_FILL, through the listener on the UI thread.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    private AdListener mListener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (request.mTesting) {
                    mListener.onReceiveAd(AdView.this);
                }
                else {
                    mListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
                }
            }
        });
    }
}
