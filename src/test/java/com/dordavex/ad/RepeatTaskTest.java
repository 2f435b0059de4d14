/*
 * Tests the ad module under Robolectric: how BootReceiver reschedules its repeating alarm by local
 * hour, the custom notification ad, the choice of Leadbolt notification section, the manifest
 * integrity checks that end the process, and the Umeng parameter readers. The helpers hour() and
 * ends() change JVM-wide state, the default time zone and the security manager, which restore()
 * puts back after each test. Within a test, hour() has to run before secondsToNextRepeat() so the
 * receiver sees the intended local hour.
 */
package com.dordavex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.zz.thumbracing.frame.MainActivity;

import java.security.Permission;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class RepeatTaskTest extends ModuleTestBase {
    /**
     * Captured when the test instance is built, before any hour() call, so restore() can bring
     * back the real zone.
     */
    private final TimeZone mDefaultZone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(mDefaultZone);
        // ends() clears the manager itself only when the check returns normally, so a check that
        // throws would otherwise leave it installed for later tests.
        System.setSecurityManager(null);
    }

    /** Makes the local hour the given one now. */
    private static void hour(int hour) {
        // The current UTC hour is subtracted and the result is folded into -12..11. Example: UTC
        // hour 20 and wanted hour 12 give floorMod(4, 24) - 12 = -8, so GMT-8 reads 12.
        int offset = Math.floorMod(hour - (int) (System.currentTimeMillis() / 3600000 % 24) + 12, 24) - 12;
        // %+d always writes the sign, as in GMT-8 or GMT+0.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    /**
     * Sends the action to a fresh receiver, reads the earliest scheduled alarm and returns its
     * distance from SystemClock.elapsedRealtime() in whole seconds, truncated.
     */
    private long secondsToNextRepeat(String action) {
        new BootReceiver().onReceive(app, new Intent(action));
        long at = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs();
        return (at - SystemClock.elapsedRealtime()) / 1000;
    }

    @Test
    public void repeatTaskReschedulesByTheRuleAndLoadsAdsOutsideTheNight() {
        assertEquals(BootReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        // Takes any alarm already scheduled off the shadow's list, so the peeks below see the one
        // the receiver sets.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals("boot", 3600, secondsToNextRepeat(Intent.ACTION_BOOT_COMPLETED));
        hour(12);
        long seconds = secondsToNextRepeat(BootReceiver.ACTION_REPEAT_TASK);
        // At local noon, still inside the grace period, the next repeat falls 5 to 7 hours ahead
        // and Airpush is not loaded.
        assertTrue(seconds >= 5 * 3600 && seconds < 7 * 3600);
        assertFalse("grace period", logged("Airpush", "load appId=YOUR_AIRPUSH_APP_ID testMode=false"));

        pastGracePeriod();
        params("old_banner_ad_count", "1", "old_banner_ad_pkg_name_0", "com.example.racer1");
        resolves(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), "com.example.racer1");
        CommonUtils.getPref(app).edit().putInt("load_noti_ad_count", 9).commit();
        seconds = secondsToNextRepeat(BootReceiver.ACTION_REPEAT_TASK);
        // Once past the grace period, with the count at 9, the delay grows to 30 to 32 hours and
        // the count rises to 10.
        assertTrue(seconds >= 30 * 3600 && seconds < 32 * 3600);
        assertEquals(10, BootReceiver.getLoadNotiAdCount(app));
        assertTrue(logged("AdController", "loadIcon section=YOUR_LEADBOLT_ICON_ID"));
        assertTrue(logged("Airpush", "load appId=YOUR_AIRPUSH_APP_ID testMode=false"));

        hour(0);
        WLND.sTestMode = true;
        // At local midnight in test mode the delay is 10 seconds, and the next assertion checks
        // that the count stays at 10.
        assertEquals(10, secondsToNextRepeat(BootReceiver.ACTION_REPEAT_TASK));
        assertEquals("night", 10, BootReceiver.getLoadNotiAdCount(app));
        hour(7);
        assertFalse(BootReceiver.atNight());
    }

    @Test
    public void customNotificationAdPostsOncePerValidNewIdAndOpensTheMarket() {
        pastGracePeriod();
        params("noti_ad_id", "1", "noti_ad_title", "Racer 2", "noti_ad_ticker", "Drive faster");
        assertFalse("no target", CustomAd.requestNotificationAd(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] expected = {"http://market.android.com/details?id=com.example.racer2",
                "market://details?id=com.example.racer2"};
        // Ids 2 and 3 each post once, and repeating an id returns false. The market handler is
        // registered only after id 2, so id 2 expects the http link and id 3 the market: link.
        for (int id = 2; id <= 3; id++) {
            params("noti_ad_id", "" + id, "noti_ad_pkg_name", "com.example.racer2");
            assertTrue(CustomAd.requestNotificationAd(app));
            assertFalse("same id", CustomAd.requestNotificationAd(app));
            Notification notification = shadowOf(nm).getNotification(54684);
            assertEquals(expected[id - 2], shadowOf(notification.contentIntent).getSavedIntent().getDataString());
            resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())),
                    "com.example.market");
        }
    }

    @Test
    public void likePreferencePicksTheLeadboltNotificationSection() {
        pastGracePeriod();
        AdUtils.loadLeadboltNotifAd(app);
        assertTrue(logged("AdController", "loadNotification section=YOUR_LEADBOLT_LIKE_NOTI_ID"));
        AdUtils.setLikeAd(app, false);
        assertFalse(AdUtils.isLikeAd(app));
        // With the like preference off, the dont-like section is loaded instead.
        AdUtils.loadLeadboltNotifAd(app);
        assertTrue(logged("AdController", "loadNotification section=YOUR_LEADBOLT_DONT_LIKE_NOTI_ID"));
    }

    private boolean ends(Runnable check) {
        final boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that every permission check passes, including the one
            // setSecurityManager(null) makes.
            public void checkPermission(Permission perm) {
            }

            // Turns System.exit into a SecurityException and records that it was attempted.
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit");
            }
        });
        // Forgets kills from earlier calls so wasKilled reflects only this check.
        ShadowProcess.clearKilledProcesses();
        check.run();
        System.setSecurityManager(null);
        // The exit attempt and the process kill must agree, so each check either does both or
        // neither.
        assertEquals(exited[0], ShadowProcess.wasKilled(android.os.Process.myPid()));
        return exited[0];
    }

    @Test
    public void integrityChecksEndTheProcessWhenTheManifestDiffers() {
        // The checks pass for the declared meta-data value, permission and components, and end the
        // process on any mismatch.
        assertFalse(ends(() -> WLND.checkMetaData(app, AdUtils.KEY_AIRPUSH_APP_ID, "YOUR_AIRPUSH_APP_ID")));
        assertTrue(ends(() -> WLND.checkMetaData(app, AdUtils.KEY_AIRPUSH_APP_ID, "1234")));
        assertFalse(ends(() -> WLND.checkPermisson(app, android.Manifest.permission.READ_PHONE_STATE)));
        assertTrue(ends(() -> WLND.checkPermisson(app, android.Manifest.permission.CAMERA)));
        assertFalse(ends(() -> WLND.checkComponent(app, AboutActivity.class.getName())));
        assertFalse(ends(() -> WLND.checkComponent(app, BootReceiver.class.getName())));
        assertTrue(ends(() -> WLND.checkComponent(app, "com.dordavex.ad.Missing")));
    }

    @Test
    public void umengReportsLifecycleAndReadsParamsWithDefaults() {
        // setup() runs the activity through onResume, and pause() then triggers onPause, each
        // logged with the activity's class name.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertTrue(logged("MobclickAgent", "onResume " + MainActivity.class.getName()));
        assertTrue(logged("MobclickAgent", "onPause " + MainActivity.class.getName()));
        params("int", "12", "bad", "twelve", "long", "12345678901", "bool", "false", "text", "on");
        assertEquals(12, Umeng.getIntParam(app, "int", 3));
        // A value that does not parse, or a missing one, falls back to the default.
        assertEquals(3, Umeng.getIntParam(app, "bad", 3));
        assertEquals(3, Umeng.getIntParam(app, "missing", 3));
        // The value 12345678901 exceeds the int range but parses as a long.
        assertEquals(12345678901L, Umeng.getLongParam(app, "long", 3));
        assertEquals(3L, Umeng.getLongParam(app, "bad", 3));
        assertFalse(Umeng.getBooleanParam(app, "bool", true));
        assertTrue(Umeng.getBooleanParam(app, "missing", true));
        assertEquals("on", Umeng.getStringParam(app, "text", "off"));
        assertEquals("off", Umeng.getStringParam(app, "missing", "off"));
    }
}
