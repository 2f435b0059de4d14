/*
 * Static entry points the host app calls from its Application and Activity callbacks, with shared
 * static settings for test mode, PayPal id, price and email. onApplicationCreate checks the
 * purchase key, stores the mode and PayPal id, schedules the repeat task and starts PayPal setup
 * on a background thread. onActivityCreate checks the key again and then shows a custom dialog ad,
 * or else a throttled purchase tip. The check methods end the process through killSelf when a
 * manifest meta-data value, a permission or a component does not match.
 */
package com.dordavex.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.paypal.android.MEP.PayPal;

import java.util.Locale;

/**
 * Global class items.
 */
public class WLND
{
	/**
	 * Controls stack-trace printing and picks the PayPal app id and environment argument in
	 * initPaypalLibrary.
	 */
	static boolean sTestMode= false; // must false for product package!
	static String sPayPalApplicationId= "YOUR_PAYPAL_APP_ID";
	static String sPrice= "3.99";
	static String sEmail= "support@mail.example";

	public static void setPrice(final String price)
	{
		sPrice= price;
	}

	public static void setEmail(final String email)
	{
		sEmail= email;
	}

	public static void onApplicationCreate(final Application application, final boolean testMode, final String payPalApplicationId)
	{
		checkPurchaseKey(application);

		// Both fields must be set before initPaypalLibrary, because its background thread reads
		// them.
		sTestMode= testMode;
		sPayPalApplicationId= payPalApplicationId;
		BootReceiver.checkRepeatTask(application, false);
		initPaypalLibrary(application);
	}

	public static void onActivityCreate(final Activity activity)
	{
		checkPurchaseKey(activity);

		// The purchase tip is tried only when the intent lacks the skip extra and no custom dialog
		// ad was requested. The tip's own button sets that extra, so the screen it opens does not
		// start another dialog.
		if(!activity.getIntent().getBooleanExtra(com.dordavex.ad.Settings.EXTRA_SKIP_CUSTOM_DIALOG_AD, false) && !CustomAd.requestDialogAd(activity))
		{
			showTipPurchaseKeyDialog(activity);
		}
	}

	public static void onActivityResume(final Activity activity)
	{
		Umeng.onActivityResume(activity);
	}

	public static void onActivityPause(final Activity activity)
	{
		Umeng.onActivityPause(activity);
	}

	/**
	 * Parses the SDK level from its string. At level 8 or above it kills its own process, and
	 * below that it uses restartPackage. Every exception or error is swallowed and printed only in
	 * test mode.
	 */
	@SuppressWarnings("deprecation")
	public static void killSelf(final Context context)
	{
		try
		{
			if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 8)
			{
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(android.os.Process.myUid());
			}
			else
			{
				final ActivityManager am= (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(context.getPackageName());
			}
		}
		catch(Exception ex)
		{
			if(WLND.sTestMode) ex.printStackTrace();
		}
		catch(Error er)
		{
			if(WLND.sTestMode) er.printStackTrace();
		}
	}

	/**
	 * Does nothing when key or value is empty. Otherwise any difference from the manifest
	 * meta-data value ends the process.
	 */
	public static void checkMetaData(final Context context, final String key, final String value)
	{
		if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
		{
			return;
		}

		if(!value.equals(AdUtils.getMetaData(context, key)))
		{
			WLND.killSelf(context);
		}
	}

	public static void checkPermisson(final Context context, final String permission)
	{
		final PackageManager pm= context.getPackageManager();
		// Ends the process when the permission is not granted to this package.
		if(pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
		{
			WLND.killSelf(context);
		}
	}

	/** Kills the process unless the component is a declared activity, receiver or service. */
	public static void checkComponent(final Context context, final String componentName)
	{
		final PackageManager pm= context.getPackageManager();
		final ComponentName component= new ComponentName(context, componentName);

		// The lookups run in order, and each failure falls through to the next. The process is
		// killed only when all three lookups throw.
		try
		{
			pm.getActivityInfo(component, 0);
		}
		catch(Exception activityEx)
		{
			if(WLND.sTestMode) activityEx.printStackTrace();

			try
			{
				pm.getReceiverInfo(component, 0);
			}
			catch(Exception receiverEx)
			{
				if(WLND.sTestMode) receiverEx.printStackTrace();

				try
				{
					pm.getServiceInfo(component, 0);
				}
				catch(Exception serviceEx)
				{
					if(WLND.sTestMode) serviceEx.printStackTrace();

					WLND.killSelf(context);
				}
			}
		}
	}

/////////////////////////////////////////////////////////////////////////////////////////////////
// private methods.

	static void initPaypalLibrary(final Context context)
	{
		// Setup runs only when no PayPal instance exists. It happens on a new thread so the caller
		// is not blocked, and failures are swallowed. showTipPurchaseKeyDialog later waits for
		// isLibraryInitialized.
		final PayPal pp= PayPal.getInstance();
		if(pp == null)
		{
			final Thread libraryInitializationThread= new Thread()
			{
				public void run()
				{
					try
					{
						final PayPal pp= PayPal.initWithAppID(context, sTestMode? "YOUR_PAYPAL_APP_ID" : sPayPalApplicationId, sTestMode? 0 : 1);
						// Builds a tag such as "en_US" from the default locale.
						pp.setLanguage(Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
						pp.setFeesPayer(1);
						pp.setShippingEnabled(false);
						// If you would like the library to compute shipping based upon the recipient and
						//   shipping list you provide, set the DynamicAmountCalculation to true.
						pp.setDynamicAmountCalculationEnabled(false);
					}
					catch(Exception ex)
					{
						if(WLND.sTestMode) ex.printStackTrace();
					}
				}
			};
			libraryInitializationThread.start();
		}
	}

	static void checkPurchaseKey(final Context context)
	{
		// Compares, ignoring case, the MD5 of the value CommonUtils.createKey builds with the
		// stored "purchase_key". An empty digest never matches.
		final String key= CommonUtils.getMD5(CommonUtils.createKey(context));
		if(!TextUtils.isEmpty(key) && key.equalsIgnoreCase(CommonUtils.getPref(context).getString("purchase_key", "")))
		{
			AdUtils.setInstalledTime(context, System.currentTimeMillis()-19800000L); // turn back 5.5 hours.
			Log.d("checking removal key is OK!");
		}
		else
		{
			Log.d("Removal key is invalid!");
		}
	}

	private static final String KEY_TIPS_COUNT_OF_PURCHASE_KEY= "key_tips_count_of_purchase_key";
	/**
	 * Uptime in milliseconds, held only in memory, so it resets to 0 with each new process. While
	 * device uptime is under one day, a fresh process therefore fails the one-day check.
	 */
	static long sLastTipPurchaseKeyTime= 0;

	/**
	 * Returns true when the tip is scheduled, not when it is shown. Up to six tips pass the count
	 * check: count 5 passes, is shown and becomes 6, and then it is blocked.
	 */
	private static boolean showTipPurchaseKeyDialog(final Activity context)
	{
		if(AdUtils.isJustInstalled(context))
		{
			Log.d("testMode=false, isJustInstalled=true, do not show purchase dialog ad.");
			return false;
		}
		if(!CommonUtils.isNetConnected(context))
		{
			Log.d("isNetConnected=false, do not show purchase dialog ad.");
			return false;
		}

		final int tipsCount= getTipsCountOfPurchaseKey(context);
		if(tipsCount > 5 || android.os.SystemClock.elapsedRealtime() - sLastTipPurchaseKeyTime < DateUtils.DAY_IN_MILLIS)
		{
			Log.d("tipsCount>5, currentTime - lastTime < one day, do not show purchase dialog ad.");
			return false;
		}

		final Handler handler= new Handler();
		// Runs 8 seconds later on the calling thread's looper. The runnable checks again that the
		// activity is still alive and PayPal is initialized; if not, nothing is shown and the
		// count stays unchanged.
		handler.postDelayed(
			new Runnable(){
				public void run()
				{
					if(context == null || context.isFinishing() || context.getWindow() == null) return;
					if(PayPal.getInstance() == null || !PayPal.getInstance().isLibraryInitialized()) return; 

					// The count and time advance only when the dialog is actually built.
					setTipsCountOfPurchaseKey(context, getTipsCountOfPurchaseKey(context)+1);
					sLastTipPurchaseKeyTime= android.os.SystemClock.elapsedRealtime();
					final AlertDialog.Builder builder= new AlertDialog.Builder(context);
					builder.setTitle(CustomAd.getResId(context, "string", "dialog_title_tip_purchase_key"));
					builder.setMessage(CustomAd.getResId(context, "string", "dialog_message_tip_purchase_key"));
					builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
								Intent intent= new Intent(com.dordavex.ad.Settings.ACTION_ABOUT);
								intent.putExtra(com.dordavex.ad.Settings.EXTRA_SKIP_CUSTOM_DIALOG_AD, true);
								intent.setPackage(context.getPackageName());
								context.startActivity(intent);
							}
						}
					);
					builder.show();

					Log.d("request purchase dialog ad successfully.");
				}
			}, 
			8*1000
		);

		return true;
	}

	/**
	 * Cached count. Null means it is read again from preferences on the next get.
	 */
	private static Integer sTipsCountOfPurchaseKey= null;

	static int getTipsCountOfPurchaseKey(final Context context)
	{
		if(sTipsCountOfPurchaseKey == null)
		{
			sTipsCountOfPurchaseKey= Integer.valueOf(CommonUtils.getPref(context).getInt(KEY_TIPS_COUNT_OF_PURCHASE_KEY, 0));
		}
		return sTipsCountOfPurchaseKey.intValue();
	}

	static boolean setTipsCountOfPurchaseKey(final Context context, final int count)
	{
		// Writes the new count and then clears the cache, so the next get reads the stored value.
		// The result of commit is returned.
		final boolean ok= CommonUtils.getPref(context).edit().putInt(KEY_TIPS_COUNT_OF_PURCHASE_KEY, count).commit();
		sTipsCountOfPurchaseKey= null;
		return ok;
	}
}
