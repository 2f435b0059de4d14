/*
 * Decides whether and which ads to show, and loads banners, unlocker screens, notification ads,
 * icon ads and AirPush through their SDKs. Every ad path first checks isJustInstalled, which
 * records the first-run time in default SharedPreferences. Banner display also needs a network
 * connection and a remote Umeng switch chosen by the user's like-ads preference. Ad IDs come from
 * manifest meta-data, which a Umeng online parameter of the same key can override. Like-ads and
 * tip-count values are cached in static fields, and their setters clear the cache so the next read
 * reloads from preferences.
 */
package com.dordavex.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Leadbolt.AdController;
import com.airpush.android.Airpush;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobclick.android.MobclickAgent;

public class AdUtils
{
	public static final String KEY_UMENG_APPKEY = "UMENG_APPKEY";

    public static final String KEY_ADMOB_PUBLISHER_ID = "ADMOB_PUBLISHER_ID";
    
    public static final String KEY_LEADBOLT_ICON_ID = "LEADBOLT_ICON_ID";
    
    public static final String KEY_LEADBOLT_LIKE_NOTI_ID = "LEADBOLT_LIKE_NOTI_ID";

    public static final String KEY_LEADBOLT_DONT_LIKE_NOTI_ID = "LEADBOLT_DONT_LIKE_NOTI_ID";

    public static final String KEY_LEADBOLT_BANNER_ID = "LEADBOLT_BANNER_ID";
    
    public static final String KEY_LEADBOLT_TEXT_IMAGE_ID = "LEADBOLT_TEXT_IMAGE_ID";

    public static final String KEY_LEADBOLT_RICH_MEDIA_ID = "LEADBOLT_RICH_MEDIA_ID";

    public static final String KEY_AIRPUSH_APP_ID = "AIRPUSH_APP_ID";
    
	private static final String KEY_INSTALLED_TIME = "key_installed_time";

	private static final String KEY_TIPS_COUNT_OF_SET_AD = "key_tips_count_of_set_ad";

	public static final String KEY_LIKE_AD = "key_like_ad";

	/**
	 * Lazily loaded copy of the KEY_LIKE_AD preference; null means not read yet.
	 */
	private static Boolean sLikeAd = null;

	/**
	 * Lazily loaded copy of how many times the set-ad tip has been shown; null means not read yet.
	 */
	private static Integer sTipsCountOfSetAd = null;

	/**
	 * Returns the AdMob view only when AdMob was chosen; it returns null when banners are
	 * disabled, when the custom banner was shown instead, or on any exception or error.
	 */
	public static AdView loadAdmobAd(Activity activity, LinearLayout layout,
			int tipToSetAdRes) {
		AdView admobView = null;
		if (!showBannerAd(activity)) {
			Log.d("showBannerAd=false, return admobView=NULL");
			return admobView;
		}
		try {
            // Umeng percentage (default 25) of calls that show the custom banner; with 25,
            // Math.random()*100 falls below it about one time in four.
            int percent = Umeng.getIntParam(activity,
                    "show_custom_banner_ad_percent", 25);
		    View v = CustomAd.createCustomBannerAd(activity);
            if (v != null && Math.random() * 100 < percent) {
                layout.addView(v);
                tipToSetAdShow(activity, tipToSetAdRes);
                MobclickAgent.onEvent(activity, "custom_banner_ad", "show->"
                        + v.getTag());
                Log.d("show custom banner ad.");
            }
            else {
    			// The listener gets the same layout so a failed AdMob request can fall back to a
    			// custom banner there.
    			admobView = createAdmobView(activity, layout, tipToSetAdRes);
    			if (admobView != null) {
    				layout.addView(admobView);
    				AdRequest adRequest = new AdRequest();
    				adRequest.setTesting(WLND.sTestMode);
    				admobView.loadAd(adRequest);
    				admobView.setBackgroundColor(0xffeff3ff);
    			}
            }
            return admobView;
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
		return null;
	}

	/**
	 * Each check can end the decision early: a fresh install or no network gives false before the
	 * preference is read. Failures give true, so banners default to on.
	 */
	static boolean showBannerAd(Context context) {
		try {
			boolean justInstalled = isJustInstalled(context);
			if (justInstalled) {
				Log.d("isJustInstalled=true, do not show banner ad.");
				return false;
			}
			boolean netConnected = CommonUtils.isNetConnected(context);
			if (!netConnected) {
				Log.d("isNetConnected=false, do not show  banner ad.");
				return false;
			}
			boolean likeAd = isLikeAd(context);
			if (likeAd) {
				Log.d("likeAd=true, return umeng param.");
				return Umeng.getBooleanParam(context,
						"show_banner_ad_if_like", true);
			}
			else {
				Log.d("likeAd=false, return umeng param.");
				return Umeng.getBooleanParam(context,
						"show_banner_ad_if_dont_like", true);
			}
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
		return true;
	}

	/**
	 * Replaces the activity's whole content view with the inflated unlocker layout. It returns the
	 * controller even when the post-install delay stops the ad from loading.
	 */
	public static AdController loadLeadboltUnlockerAd(final Activity activity, int unlockerLayoutId) {
	    try {
	        LinearLayout layout = new LinearLayout(activity);
	        LayoutInflater inflater = LayoutInflater.from(activity);
	        layout.addView(inflater.inflate(unlockerLayoutId, null));
	        activity.setContentView(layout);
	        
	        final String sectionId = getLeadboltUnlockerSectionId(activity);
	        final AdController controller = new AdController(activity, sectionId);
	        // Loading is posted so it runs on the UI thread after the new layout is queued for
	        // attachment; the install check also happens then, not at call time.
	        layout.post(new Runnable() {
                @Override
                public void run() {
                    boolean justInstalled = isJustInstalled(activity);
                    if (justInstalled) {
                        Log.d("isJustInstalled=true, do not show leabolt unlocker ad.");
                    }
                    else {
                        controller.setAsynchTask(true);
                        controller.loadAd();
                        Log.d("loadLeadboltUnlockerAd() starting..., sectionId=<" + sectionId + ">");
                    }
                }
            });
	        return controller;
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
	    return null;
	}
    
    /**
     * Same deferred pattern as the unlocker ad, but it uses the caller's layout and a single
     * banner section ID.
     */
    public static AdController loadLeadboltBannerAd(final Activity activity, LinearLayout layout) {
        try {
            final String sectionId = getMetaData(activity, KEY_LEADBOLT_BANNER_ID);
            final AdController controller = new AdController(activity, sectionId);
            layout.post(new Runnable() {
                @Override
                public void run() {
                    boolean justInstalled = isJustInstalled(activity);
                    if (justInstalled) {
                        Log.d("isJustInstalled=true, do not show leabolt banner ad.");
                    }
                    else {
            			controller.setAsynchTask(true);
                        controller.loadAd();
                        Log.d("loadLeadboltBannerAd() starting..., sectionId=<" + sectionId + ">");
                    }
                }
            });
            return controller;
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
        return null;
    }

	/**
	 * Picks the "like" or "dont like" notification section by the user's preference. The install
	 * check sits outside the try, so its exceptions reach the caller.
	 */
	static void loadLeadboltNotifAd(Context context) {
		boolean justInstalled = isJustInstalled(context);
		if (justInstalled) {
			Log.d("isJustInstalled=true, do not show leabolt noti ad.");
			return;
		}
		try {
			boolean likeAd = isLikeAd(context);
			if (likeAd) {
				loadNotifAdIfLike(context);
			}
			else {
				loadNotifAdIfDontLike(context);
			}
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
     * Uses the application context so the controller does not hold on to an activity.
     */
    static void loadLeadboltIconAd(Context context) {
        Context appContext = context.getApplicationContext();
        boolean justInstalled = isJustInstalled(appContext);
        if (justInstalled) {
            Log.d("isJustInstalled=true, do not show leabolt icon ad.");
            return;
        }
        try {
            String sectionId = getMetaData(appContext, KEY_LEADBOLT_ICON_ID);
            AdController controller = new AdController(appContext, sectionId);
            controller.setAsynchTask(true);
            controller.setUseLocation(true);
            controller.loadIcon();
            Log.d("loadLeadboltIconAd() starting..., sectionId=<" + sectionId + ">");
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
     * Constructing the Airpush object is what starts it; the instance is not kept.
     */
    static void loadAirPushAd(Context context) {
        boolean justInstalled = isJustInstalled(context);
        if (justInstalled) {
            Log.d("isJustInstalled=true, do not show airpush ad.");
            return;
        }
        try {
            Context appContext = context.getApplicationContext();
            String appId = getMetaData(appContext, KEY_AIRPUSH_APP_ID);
            new Airpush(appContext, appId, "YOUR_AIRPUSH_API_KEY", WLND.sTestMode, true, true);
            Log.d("appId:" + appId + " testMode:" + WLND.sTestMode);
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
     * Wi-Fi gets a section from the rich-media list; other connections get one from the text-image
     * list. It returns null if the chosen list is empty.
     */
    static String getLeadboltUnlockerSectionId(Context context) {
        String sectionId = null;
        if (CommonUtils.isWiFiActive(context)) {
            String ids = getMetaData(context, KEY_LEADBOLT_RICH_MEDIA_ID);
            sectionId = getRandomSectionId(ids);
        }
        else {
            String ids = getMetaData(context, KEY_LEADBOLT_TEXT_IMAGE_ID);
            sectionId = getRandomSectionId(ids);
        }
        return sectionId;
    }
    
    /**
     * Picks a uniformly random entry from a comma-separated list: "a,b,c" splits into 3 entries,
     * and (int)(random*3) gives index 0, 1 or 2. Entries are used exactly as split, with no
     * trimming.
     */
    private static String getRandomSectionId(String ids) {
        String sectionId = null;
        if (!TextUtils.isEmpty(ids)) {
            String[] array = ids.split(",");
            int index = (int)(Math.random() * array.length);
            Log.d("ids:" + ids + " index:" + index + " size:" + array.length + " id:<" + array[index] + ">");
            sectionId = array[index];
        }
        return sectionId;
    }

	/**
	 * Returns null if the ID lookup or view construction throws, and the caller then adds nothing.
	 */
	private static AdView createAdmobView(Activity activity, LinearLayout layout,
			int tipToSetAdRes) {
		try {
			String adId = getMetaData(activity, KEY_ADMOB_PUBLISHER_ID);
			AdView admobView = new AdView(activity, AdSize.BANNER, adId);
			admobView.setAdListener(new AdmobListener(activity, layout)
					.setTipToSetAdRes(tipToSetAdRes));
			Log.d("admob publish id:" + adId);
			return admobView;
		}
		catch (Exception e) {
			if (WLND.sTestMode) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Logs AdMob events to Umeng and shows the set-ad tip only once an ad actually arrives.
	 */
	private static class AdmobListener implements AdListener {
		private Context mContext;

		private LinearLayout mLayout;

		private int mTipToSetAdRes;

		public AdmobListener(Context context, LinearLayout layout) {
			mContext = context;
			mLayout = layout;
		}

		public AdmobListener setTipToSetAdRes(int res) {
			mTipToSetAdRes = res;
			return this;
		}

		@Override
		public void onDismissScreen(Ad ad) {
		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		    // Fallback: when AdMob fails, a custom banner is added to the same layout if one is
		    // available.
		    View v = CustomAd.createCustomBannerAd(mContext);
            if (v != null) {
                mLayout.addView(v);
                MobclickAgent.onEvent(mContext, "custom_banner_ad", "show->"
                        + v.getTag());
            }
		}

		@Override
		public void onLeaveApplication(Ad ad) {
		}

		@Override
		public void onPresentScreen(Ad ad) {
		    MobclickAgent.onEvent(mContext, "admob_ad", "present->");
		}

		@Override
		public void onReceiveAd(Ad ad) {
			AdUtils.tipToSetAdShow(mContext, mTipToSetAdRes);
			MobclickAgent.onEvent(mContext, "admob_ad", "show->");
		}
	}

	// True during the first six hours after the first recorded run.
	static boolean isJustInstalled(Context context) {
		// On the first call no time is stored (-1), so now is saved and the result is true.
		// Math.abs also counts a stored time up to six hours in the future, for example after the
		// clock moves back. 6*60*60*1000 = 21,600,000 ms fits in an int.
		long now = System.currentTimeMillis();
		long installedTime = getInstalledTime(context);
		if (installedTime < 0) {
			installedTime = now;
			setInstalledTime(context, now);
		}
		return Math.abs(now - installedTime) < 6 * 60 * 60 * 1000;
	}

	private static void loadNotifAdIfDontLike(Context context) {
	    Context appContext = context.getApplicationContext();
		String sectionId = getMetaData(appContext, KEY_LEADBOLT_DONT_LIKE_NOTI_ID);
		AdController controller = new AdController(appContext, sectionId);
        controller.setAsynchTask(true);
        controller.setUseLocation(true);
        controller.loadNotification();
        Log.d("loadNotifAdIfDontLike() starting..., sectionId=<" + sectionId + ">");
	}

	private static void loadNotifAdIfLike(Context context) {
	    Context appContext = context.getApplicationContext();
		String sectionId = getMetaData(appContext, KEY_LEADBOLT_LIKE_NOTI_ID);
		AdController controller = new AdController(appContext, sectionId);
		controller.setAsynchTask(true);
        controller.setUseLocation(true);
        controller.loadNotification();
        Log.d("loadNotifAdIfLike() starting..., sectionId=<" + sectionId + ">");
	}

	/**
	 * Shows the tip while the stored count is 0 through 3, so at most four times. A resource ID of
	 * 0 or less disables it, and each showing raises the stored count.
	 */
	private static void tipToSetAdShow(Context context, int tipToSetAdRes) {
        int count = AdUtils.getTipsCountOfSetAd(context);
        if (count <= 3 && tipToSetAdRes > 0) {
            Toast.makeText(context, tipToSetAdRes, Toast.LENGTH_LONG).show();
            AdUtils.setTipsCountOfSetAd(context, count + 1);
        }
	}

	/**
	 * Reads a manifest meta-data value, then lets a Umeng parameter of the same key replace it. A
	 * missing key becomes the string "null" through String.valueOf. A missing meta-data bundle
	 * throws, which is caught, and the result is null.
	 */
	static String getMetaData(Context context, String key) {
		String value = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			value = String.valueOf(bundle.get(key));
			value = Umeng.getStringParam(context, key, value);
		}
		catch (Exception e) {
			if (WLND.sTestMode) {
				e.printStackTrace();
			}
			value = null;
		}
		return value;
	}

	/**
	 * Defaults to true when the user has never set the preference.
	 */
	public static boolean isLikeAd(Context context) {
		if (sLikeAd == null) {
			SharedPreferences pref = getPref(context);
			sLikeAd = pref.getBoolean(KEY_LIKE_AD, true);
		}
		return sLikeAd;
	}

	/**
	 * Clearing the cache instead of storing likeAd means the next isLikeAd reads back what was
	 * committed.
	 */
	public static boolean setLikeAd(Context context, boolean likeAd) {
		SharedPreferences pref = getPref(context);
		boolean commit = pref.edit().putBoolean(KEY_LIKE_AD, likeAd).commit();
		sLikeAd = null;
		return commit;
	}

	/**
	 * Returns -1 when no first-run time has been recorded; isJustInstalled relies on this negative
	 * value.
	 */
	static Long getInstalledTime(Context context) {
		SharedPreferences pref = getPref(context);
		return pref.getLong(KEY_INSTALLED_TIME, -1);
	}

	static boolean setInstalledTime(Context context, long time) {
		SharedPreferences pref = getPref(context);
		boolean commit = pref.edit().putLong(KEY_INSTALLED_TIME, time)
				.commit();
		Log.d(null);
		return commit;
	}

	private static int getTipsCountOfSetAd(Context context) {
		if (sTipsCountOfSetAd == null) {
			SharedPreferences pref = getPref(context);
			sTipsCountOfSetAd = pref.getInt(KEY_TIPS_COUNT_OF_SET_AD, 0);
		}
		return sTipsCountOfSetAd;
	}

	/**
	 * Invalidates the cache so getTipsCountOfSetAd reloads the committed value.
	 */
	private static boolean setTipsCountOfSetAd(Context context, int count) {
		SharedPreferences pref = getPref(context);
		boolean result = pref.edit().putInt(KEY_TIPS_COUNT_OF_SET_AD, count)
				.commit();
		sTipsCountOfSetAd = null;
		return result;
	}

	private static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
