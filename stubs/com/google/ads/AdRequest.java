// Stand-in for the AdMob SDK's AdRequest: no ad network is reached here.
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
        NO_FILL
    }

    boolean mTesting;

    public void setTesting(boolean testing) {
        mTesting = testing;
    }
}
