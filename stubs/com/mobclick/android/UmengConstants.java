// Stand-in for the Umeng analytics SDK's UmengConstants.
package com.mobclick.android;

public class UmengConstants {
    public static boolean enableCacheInUpdate = false;
}
