/*
 * Keeps a self-rescheduling alarm chain that periodically loads notification, icon and AirPush
 * ads. Boot only schedules the first alarm, one hour later, with no ads. Each ACTION_REPEAT_TASK
 * broadcast schedules the next alarm and then loads ads outside night hours. The gap between
 * alarms grows with the number of ad loads so far and with how many related apps are installed.
 */
package com.dordavex.ad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class BootReceiver extends BroadcastReceiver {
    public static final String ACTION_REPEAT_TASK = "com.dordavex.ad.ACTION_REPEAT_TASK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            checkRepeatTask(context, false);
            Log.d("action:" + action + ", boot completed. My app is running.");
        }
        else if (ACTION_REPEAT_TASK.equals(action)) {
            checkRepeatTask(context, true);
            Log.d("action:" + action + ", to check repeat task.");
        }
    }

    static void checkRepeatTask(Context context, boolean loadAd) {
        try {
            Intent intent = new Intent(context, BootReceiver.class);
            intent.setAction(ACTION_REPEAT_TASK);
            // The same request code and action always give the same PendingIntent, so cancel
            // removes any alarm already pending for this chain.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            
            int loadNotiAdCount = getLoadNotiAdCount(context);
            int ourAppCount = getOurAppCountInstalled(context);

            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pIntent);
            long interval;
            if (WLND.sTestMode) {
                interval = 1 * 10 * 1000;
            }
            else {
                if (loadAd) {
                    // Hours = 5 × (3 once more than 8 loads, else 1) × app count, plus a random
                    // 0–2. For example, 10 loads and 2 apps give 5×3×2 = 30, so the next run is 30
                    // to 32 hours away.
                    interval = (long )((5 * (loadNotiAdCount > 8 ? 3 : 1) * ourAppCount + 2 * Math.random()) * AlarmManager.INTERVAL_HOUR);
                }
                else {
                    interval = AlarmManager.INTERVAL_HOUR;
                }
            }
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pIntent);
            Umeng.onCreate(context);
            
            // The counter is raised before loading, whether or not any ad loads.
            if (loadAd && !atNight()) {
                setLoadNotiAdCount(context, loadNotiAdCount + 1);
                // About half the runs use Leadbolt directly. The rest try a custom notification ad
                // first and fall back to Leadbolt if it reports failure. AirPush loads in both
                // cases.
                double random = 2 * Math.random();
                if (random < 1) {
                    AdUtils.loadLeadboltNotifAd(context);
                    AdUtils.loadLeadboltIconAd(context);
                }
                else {
                    boolean result = CustomAd.requestNotificationAd(context);
                    if (!result) {
                        AdUtils.loadLeadboltNotifAd(context);
                        AdUtils.loadLeadboltIconAd(context);
                    }
                }
                AdUtils.loadAirPushAd(context);
            }
            Log.d("loadAd=" + loadAd + ", interval=" + interval + "ms, ourAppCount=" + ourAppCount);
        }
        catch (Exception e) {
            if (WLND.sTestMode) {
                e.printStackTrace();
            }
        }
        catch (Error e) {
            if (WLND.sTestMode) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Covers hours 0 through 6.
     */
    static boolean atNight() {
        // Uses the device's default time zone, so the hour is local.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        return hour < 7;
    }

    /**
     * Starts at 1 for this app. It adds 1 for each Umeng-listed package that is installed and is
     * not this app's own, compared case-insensitively. For example, count 3, with one entry being
     * this app and one other installed, gives 2.
     */
    static int getOurAppCountInstalled(Context context) {
        int count = Umeng.getIntParam(context, "old_banner_ad_count", 0);
        int totalCount = 1;
        String ownPackageName = context.getApplicationInfo().packageName;
        for (int i = 0; i < count; i++) {
            String pkgName = Umeng.getStringParam(context, "old_banner_ad_pkg_name_" + i, "");
            boolean same = ownPackageName.equalsIgnoreCase(pkgName);
            if (!same) {
                boolean installed = isInstalled(context, pkgName);
                if (installed) {
                    totalCount++;
                }
            }
        }
        return totalCount;
    }

    /**
     * Only packages with a launcher activity count. The scan stops with false at the first entry
     * missing its activity, application info or package name.
     */
    static boolean isInstalled(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo app:apps) {
            if (app == null) {
                return false;
            }
            ActivityInfo aInfo = app.activityInfo;
            if (aInfo == null) {
                return false;
            }
            ApplicationInfo appInfo = aInfo.applicationInfo;
            if (appInfo == null) {
                return false;
            }
            String pkg = appInfo.packageName;
            if (pkg == null) {
                return false;
            }
            boolean installed = pkg.equalsIgnoreCase(pkgName);
            if (installed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read straight from preferences on each call, with no cache; the setter below uses the same
     * key.
     */
    static int getLoadNotiAdCount(Context context) {
        final String key = "load_noti_ad_count";
        return CommonUtils.getPref(context).getInt(key, 0);
    }

    static boolean setLoadNotiAdCount(Context context, int count) {
        final String key = "load_noti_ad_count";
        return CommonUtils.getPref(context).edit().putInt(key, count).commit();
    }

}
