/*
 * Base for the module's Robolectric tests. Before each test it clears cached statics in AdUtils
 * and WLND, waits for PayPal, and resets WLND's test-mode and last-tip fields. Its helpers write
 * online parameters, move the install time back, register resolvable activities, drain the main
 * looper and search log output.
 */
package com.dordavex.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.mobclick.android.MobclickAgent;
import com.paypal.android.MEP.PayPal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Resets the module's cached statics, which outlive each test's fresh preferences. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    protected Application app;

    @Before
    public void resetModule() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling these cached values makes them load again from this test's fresh preferences;
        // otherwise the like flag or tip counts would carry over from an earlier test.
        ReflectionHelpers.setStaticField(AdUtils.class, "sLikeAd", null);
        ReflectionHelpers.setStaticField(AdUtils.class, "sTipsCountOfSetAd", null);
        ReflectionHelpers.setStaticField(WLND.class, "sTipsCountOfPurchaseKey", null);
        // Waits so that a PayPal initialisation started for this test's application does not race
        // the test.
        awaitPayPal();
        WLND.sTestMode = false;
        WLND.sLastTipPurchaseKeyTime = 0;
    }

    /** Waits for the PayPal initialisation that App starts in the background. */
    protected static void awaitPayPal() throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 seconds, and returns without failing if PayPal
        // never appears; callers assert afterwards.
        for (int i = 0; i < 250 && PayPal.getInstance() == null; i++) {
            Thread.sleep(20);
        }
    }

    /** Online parameters, as key, value pairs, in the Umeng stand-in's device-side copy. */
    protected void params(String... keyValues) {
        SharedPreferences.Editor editor = app.getSharedPreferences(MobclickAgent.PARAMS_FILE,
                Context.MODE_PRIVATE).edit();
        // Steps by two, taking even indexes as keys and odd ones as values; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        // commit writes synchronously, so the module sees the values as soon as this returns.
        editor.commit();
    }

    protected void pastGracePeriod() {
        // Seven hours before now: 7 * 60 * 60 * 1000L = 25,200,000 ms, and the L keeps the
        // arithmetic in long.
        AdUtils.setInstalledTime(app, System.currentTimeMillis() - 7 * 60 * 60 * 1000L);
    }

    /** Lets the package manager find an activity of the package for the intent. */
    protected void resolves(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // The entry carries both activity and application info with the package set, so the shadow
        // package manager can return it when this intent is resolved.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches the whole message exactly, not a substring.
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
