/*
 * Wraps the MobclickAgent analytics library: it forwards activity lifecycle calls, reads online
 * config parameters as typed values with defaults, and records events. The two hasNew checks
 * compare an ad id from the online config with the last id kept in the default shared preferences,
 * so each new id is reported once. presentCustomAd opens an ad's market page or web page and logs
 * an event only when opening it succeeded.
 */
package com.dordavex.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengConstants;

import java.util.ArrayList;

/**
 * Wrap the UMeng APIs to post events.<br>
 */
public class Umeng
{
	public static final String KEY_NEW_BANNER_AD_NAME = "new_banner_ad_name";
	public static final String KEY_NEW_BANNER_AD_DESCRIPTION = "new_banner_ad_description";
	public static final String KEY_NEW_BANNER_AD_PKG_NAME = "new_banner_ad_pkg_name";
	public static final String KEY_NEW_BANNER_AD_WEBSITE = "new_banner_ad_website";
	public static final String KEY_SHOW_BANNER_AD_IF_LIKE = "show_banner_ad_if_like";
	public static final String KEY_SHOW_BANNER_AD_IF_DONT_LIKE = "show_banner_ad_if_dont_like";
	public static final String KEY_OLD_BANNER_AD_COUNT = "old_banner_ad_count";
	public static final String KEY_PREFIX_OLD_BANNER_AD_NAME = "old_banner_ad_name_";
	public static final String KEY_PREFIX_OLD_BANNER_AD_DESCRIPTION = "old_banner_ad_description_";
	public static final String KEY_PREFIX_OLD_BANNER_AD_ICON_URL = "old_banner_ad_icon_url_";
	public static final String KEY_PREFIX_OLD_BANNER_AD_PKG_NAME = "old_banner_ad_pkg_name_";
	public static final String KEY_PREFIX_OLD_BANNER_AD_WEBSITE = "old_banner_ad_website_";
	public static final String KEY_SHOW_CUSTOM_BANNER_AD_PERCENT = "show_custom_banner_ad_percent";
	public static final String KEY_SHOW_NEW_BANNER_AD_PERCENT = "show_new_banner_ad_percent";

	public static final String KEY_NOTI_AD_ID = "noti_ad_id";
	public static final String KEY_NOTI_AD_TITLE = "noti_ad_title";
	public static final String KEY_NOTI_AD_TICKER = "noti_ad_ticker";
	public static final String KEY_NOTI_AD_PKG_NAME = "noti_ad_pkg_name";
	public static final String KEY_NOTI_AD_WEBSITE = "noti_ad_site";

	public static final String KEY_DIALOG_AD_ID = "dialog_ad_id";
	public static final String KEY_DIALOG_AD_TITLE = "dialog_ad_title";
	public static final String KEY_DIALOG_AD_MESSAGE = "dialog_ad_message";
	public static final String KEY_DIALOG_AD_PKG_NAME = "dialog_ad_pkg_name";
	public static final String KEY_DIALOG_AD_WEBSITE = "dialog_ad_site";
	public static final String KEY_DIALOG_AD_CONFIRM_NAME = "dialog_ad_confirm_name";

	public static final String KEY_ADS_REMOVAL_KEY = "ads_removal_key";

	public static final String EVENT_ID_PURCHASE = "purchase";
	public static final String EVENT_ID_ABOUT = "about";
	public static final String EVENT_ID_SETTINGS = "settings";
	public static final String EVENT_ID_OUR_MARKET = "our_market";
	public static final String EVENT_ID_ADMOB_AD = "admob_ad";
	public static final String EVENT_ID_CUSTOM_DIALOG_AD = "custom_dialog_ad";
	public static final String EVENT_ID_CUSTOM_BANNER_AD = "custom_banner_ad";
	public static final String EVENT_ID_CUSTOM_NOTI_AD = "custom_noti_ad";

	public static final String LABEL_ABOUT_TO_RATE = "to rate";
	public static final String LABEL_PREFIX_CLICK = "click->";
	public static final String LABEL_PREFIX_SHOW = "show->";
	public static final String LABEL_PREFIX_PRESENT = "present->";
	public static final String LABEL_SETTINGS_FIRST_SET_LIKE_AD = "firstSetLikeAd->";

	/**
	 * Returns true once per change of the configured id. Example: stored 3 and config 4 gives true
	 * and stores 4, and the next call sees 4 and 4 and gives false. A missing or unparsable config
	 * id reads as -1 and gives false without storing anything. Any different id counts as new,
	 * even a lower one.
	 */
	static boolean hasNewNotiAd(Context context)
	{
		final SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(context);
		long lastId= pref.getLong("last_noti_ad_id", -1);
		long currentId= Umeng.getLongParam(context, KEY_NOTI_AD_ID, -1);

		boolean hasNewNotiAd;
		if(lastId != currentId && currentId >= 0)
		{
			hasNewNotiAd= true;
			// commit writes synchronously, so a later call in the same run already sees the new id
			// and returns false.
			pref.edit().putLong("last_noti_ad_id", currentId).commit();
			Log.d("lastId:"+lastId+" currentId:"+currentId+", hasNewNotiAd=true");
		}
		else
		{
			hasNewNotiAd= false;
			Log.d("lastId:"+lastId+" currentId:"+currentId+", hasNewNotiAd=false");
		}

		return hasNewNotiAd;
	}

	/**
	 * Same rule as hasNewNotiAd, under its own preference key, so notification ads and dialog ads
	 * are tracked apart.
	 */
	static boolean hasNewDialogAd(Context context)
	{
		final SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(context);
		long lastId= pref.getLong("last_dialog_ad_id", -1);
		long currentId= Umeng.getLongParam(context, KEY_DIALOG_AD_ID, -1);

		boolean hasNewDialogAd;
		if(lastId != currentId && currentId >= 0)
		{
			hasNewDialogAd= true;
			pref.edit().putLong("last_dialog_ad_id", currentId).commit();
			Log.d("lastId:"+lastId+" currentId:"+currentId+", hasNewDialogAd=true");
		}
		else
		{
			hasNewDialogAd= false;
			Log.d("lastId:"+lastId+" currentId:"+currentId+", hasNewDialogAd=false");
		}

		return hasNewDialogAd;
	}

	/**
	 * The market page for pkgName is preferred. The website is used only when pkgName is empty or
	 * when opening the market throws. The "present->" event is sent only after the open call
	 * returns without an exception, labelled with whichever target was opened. If both are empty,
	 * nothing happens.
	 */
	static void presentCustomAd(Context context, String eventId, String pkgName, String website)
	{
		if(!TextUtils.isEmpty(pkgName))
		{
			try
			{
				CommonUtils.viewMarketAppDetail(context, pkgName);
				MobclickAgent.onEvent(context, eventId, LABEL_PREFIX_PRESENT+pkgName);
			}
			catch(Exception ex)
			{
				if(!TextUtils.isEmpty(website))
				{
					try
					{
						CommonUtils.viewWebpage(context, website);
						MobclickAgent.onEvent(context, eventId, LABEL_PREFIX_PRESENT+website);
					}
					catch(Exception ex2)
					{
						// do nothing.
					}
				}
			}
		}
		else if(!TextUtils.isEmpty(website))
		{
			try
			{
				CommonUtils.viewWebpage(context, website);
				MobclickAgent.onEvent(context, eventId, LABEL_PREFIX_PRESENT+website);
			}
			catch(Exception ex)
			{
				// do nothing.
			}
		}
	}

	/**
	 * Builds a random permutation of 0..maxNum-1 by putting each i into a randomly chosen free
	 * slot, redrawing whenever the slot is taken. Example with maxNum 3: slots 2, 0, 1 give [1, 2,
	 * 0]. Redraws grow as slots fill, and each contains check scans the list. maxNum 0 gives an
	 * empty array.
	 */
	static int[] getRandomIndexs(int maxNum)
	{
		final ArrayList<Integer> indexs= new ArrayList<Integer>(maxNum);
		int index;
		int[] resultArray= new int[maxNum];

		for(int i=0; i<maxNum; ++i)
		{
			index= (int)(Math.random()*maxNum);

			while(indexs.contains(index))
			{
				index= (int)(Math.random()*maxNum);
			}

			resultArray[index]= i;
			indexs.add(index);
		}

		return resultArray;
	}

	static void onCreate(final Context context)
	{
		// Enables update caching, sets the report policy, turns on error reporting and requests
		// the online config that the get*Param methods read.
		UmengConstants.enableCacheInUpdate= true;
		MobclickAgent.setDefaultReportPolicy(context, 4);
		MobclickAgent.onError(context);
		MobclickAgent.updateOnlineConfig(context);
		Log.d(null);
	}

	static void onActivityPause(final Activity activity)
	{
		MobclickAgent.onPause(activity);
		Log.d(null);
	}

	static void onActivityResume(final Activity activity)
	{
		MobclickAgent.onResume(activity);
		Log.d(null);
	}

	public static String getStringParam(final Context context, final String key, final String defValue)
	{
		final String param= MobclickAgent.getConfigParams(context, key);
		// A null or empty config value falls back to defValue.
		return TextUtils.isEmpty(param)? defValue : param;
	}

	/**
	 * Example: "12" gives 12, while "abc" makes Integer.valueOf throw, the exception is swallowed,
	 * and defValue is returned.
	 */
	public static int getIntParam(final Context context, final String key, final int defValue)
	{
		int param= defValue;
		final String str= MobclickAgent.getConfigParams(context, key);
		if(!TextUtils.isEmpty(str))
		{
			try
			{
				param= Integer.valueOf(str);
			}
			catch(Exception ex)
			{
				// do nothing.
			}
		}

		return param;
	}

	public static long getLongParam(final Context context, final String key, final long defValue)
	{
		long param= defValue;
		final String str= MobclickAgent.getConfigParams(context, key);
		if(!TextUtils.isEmpty(str))
		{
			try
			{
				// Parsing works as in getIntParam: a value that cannot be parsed leaves defValue.
				param= Long.valueOf(str);
			}
			catch(Exception ex)
			{
				// do nothing.
			}
		}

		return param;
	}

	public static boolean getBooleanParam(final Context context, final String key, final boolean defValue)
	{
		boolean param= defValue;
		final String str= MobclickAgent.getConfigParams(context, key);
		if(!TextUtils.isEmpty(str))
		{
			try
			{
				// Boolean.valueOf does not throw. Any non-empty text other than "true" in any case
				// gives false, not defValue, so "yes" yields false.
				param= Boolean.valueOf(str);
			}
			catch(Exception ex)
			{
				// do nothing.
			}
		}

		return param;
	}
}
