/*
 * Builds three kinds of custom ad from parameters read through Umeng.getStringParam and
 * Umeng.getIntParam: a status-bar notification, an alert dialog shown over an Activity, and a
 * 320x50 dp banner view. Each builder first reads its ad's text and targets. It then rejects the
 * ad unless the text is present and at least one of a package name or a website is set. Next it
 * builds the UI and records MobclickAgent events labelled with the package name, or else the
 * website. The notification and dialog paths share one gate: not just installed, network
 * connected, and a new-ad flag set. Drawables, layouts and ids are looked up by name at runtime
 * through getResId.
 */
package com.dordavex.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

/**
 * 自定义广告
 * 
 */
public class CustomAd {
	/**
	 * 请求自定义状态栏广告
	 * 
	 * @param context
	 *            上下文
	 * @return true-插入广告；fasle-未插入广告
	 */
	static boolean requestNotificationAd(Context context) {
		// result stays false on every early return and becomes true only after the notification
		// has been posted.
		boolean result = false;

		// These three gates run in order, and each returns false before any ad parameter is read:
		// just installed, no network, or no new notification ad.
		if (AdUtils.isJustInstalled(context)) {
			Log.d("testMode=false, " + "isJustInstalled=true, "
					+ "do not show custom noti ad.");

			return result;
		}

		if (!CommonUtils.isNetConnected(context)) {
			Log.d("isNetConnected=false, do not show custom noti ad.");

			return result;
		}

		if (!Umeng.hasNewNotiAd(context)) {
			Log
					.d("hasNewNotiAd=false, "
							+ "do not show custom noti ad.");

			return result;
		}

		String title = Umeng.getStringParam(context, "noti_ad_title", null);
		String ticker = Umeng.getStringParam(context, "noti_ad_ticker", null);
		// The notification body reuses the ticker text, so only one text parameter beyond the
		// title is needed.
		String message = ticker;
		final String pkgName = Umeng.getStringParam(context,
				"noti_ad_pkg_name", null);
		final String website = Umeng
				.getStringParam(context, "noti_ad_site", null);

		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(ticker)
				|| !(!TextUtils.isEmpty(pkgName) || !TextUtils
						.isEmpty(website))) {
			Log
					.d("custom noti ad content is invalid, "
							+ "do not show custom noti ad.");

			return result;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (!TextUtils.isEmpty(pkgName)) {
			if (CommonUtils.isMarketInstalled(context)) {
				intent.setData(Uri.parse("market://details?id=" + pkgName));
			} else {
				intent.setData(Uri.parse("http://market.android.com/details?"
						+ "id=" + pkgName));
			}
		} else {
			intent.setData(Uri.parse(website));
		}
		// The context need not be an Activity, so the activity started from the PendingIntent must
		// be given its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The icon is the host package's drawable named "icon", resolved at runtime; getIdentifier
		// yields 0 if there is no such resource.
		Notification notification = new Notification(getResId(context,
				"drawable", "icon"), ticker, System.currentTimeMillis());
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(context, title, message, contentIntent);
		// FLAG_AUTO_CANCEL removes the notification from the status bar once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed notification id means a later call replaces the previous custom notification
		// instead of adding a second one.
		notificationManager.notify(54684, notification);

		// Umeng
		MobclickAgent.onEvent(context, "custom_noti_ad", "show->"
				+ (TextUtils.isEmpty(pkgName) ? (TextUtils.isEmpty(website) ? ""
						: website) : pkgName));

		result = true;
		Log.d("request custom noti ad successfully.");

		return result;
	}

	/**
	 * 请求自定义对话框广告
	 * 
	 * @param context
	 *            上下文
	 * @return true-弹出对话框；false-未弹出对话框
	 */
	static boolean requestDialogAd(final Activity context) {
		// The gating and return rules are the same as for the notification, but the new-ad flag is
		// the dialog one.
		boolean result = false;

		if (AdUtils.isJustInstalled(context)) {
			Log.d("testMode=false, " + "isJustInstalled=true, "
					+ "do not show custom dialog ad.");

			return result;
		}

		if (!CommonUtils.isNetConnected(context)) {
			Log.d("isNetConnected=false, do not show custom dialog ad.");

			return result;
		}

		if (!Umeng.hasNewDialogAd(context)) {
			Log.d("hasNewNotiAd=false, " + "do not show custom dialog ad.");

			return result;
		}

		String title = Umeng.getStringParam(context, "dialog_ad_title", null);
		String message = Umeng.getStringParam(context, "dialog_ad_message",
				null);
		String confirmName = Umeng.getStringParam(context,
				"dialog_ad_confirm_name", null);
		final String pkgName = Umeng.getStringParam(context,
				"dialog_ad_pkg_name", null);
		final String website = Umeng.getStringParam(context, "dialog_ad_site",
				null);

		// The dialog needs a title, a message, a button label and at least one of pkgName or
		// website.
		if (TextUtils.isEmpty(title)
				|| TextUtils.isEmpty(message)
				|| TextUtils.isEmpty(confirmName)
				|| !(!TextUtils.isEmpty(pkgName) || !TextUtils
						.isEmpty(website))) {
			Log.d("custom noti ad content is invalid, "
					+ "do not show custom dialog ad.");

			return result;
		}

		final String validId = TextUtils.isEmpty(pkgName) ? (TextUtils
				.isEmpty(website) ? "" : website) : pkgName;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// Tapping the confirm button logs a click and passes both targets to
		// Umeng.presentCustomAd, tagged with the same "custom_dialog_ad" source label used for the
		// events.
		builder.setPositiveButton(confirmName,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Umeng
						MobclickAgent.onEvent(context, "custom_dialog_ad",
								"click->" + validId);

						if (!TextUtils.isEmpty(pkgName)
								|| !TextUtils.isEmpty(website)) {
							Umeng.presentCustomAd(context, "custom_dialog_ad",
									pkgName, website);
						}
					}
				});
		// A null listener means Cancel only dismisses the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);
		// AlertDialog needs an Activity window, which is why this method takes an Activity; the
		// show event is logged after the dialog is displayed.
		builder.show();

		// Umeng
		MobclickAgent.onEvent(context, "custom_dialog_ad", "show->" + validId);

		result = true;
		Log.d("request custom dialog ad successfully.");

		return result;
	}

	/**
	 * 创建自定义条幅广告
	 * 
	 * @param context
	 *            上下文
	 * @return not NULL=获取到自定义条幅广告；NULL=未获取到自定义条幅广告
	 */
	static View createCustomBannerAd(final Context context) {
		View customAdView = null;

		// oldCount is the number of indexed "old" banner ads; percent is the chance, out of 100,
		// of showing the single "new" ad, and defaults to 30.
		int oldCount = Umeng.getIntParam(context, "old_banner_ad_count", 0);
		int percent = Umeng.getIntParam(context, "show_new_banner_ad_percent",
				30);
		String name = null;
		String description = null;
		String pkgName = null;
		String website = null;

		// The new ad is always used when there are no old ads; otherwise it is used when a random
		// value in [0,100) falls below percent, so percent 30 picks it about 30% of the time.
		if (oldCount < 1
				|| (Math.random() * 100) < percent) {
			name = Umeng.getStringParam(context, "new_banner_ad_name", null);
			description = Umeng.getStringParam(context,
					"new_banner_ad_description", null);
			pkgName = Umeng.getStringParam(context, "new_banner_ad_pkg_name",
					null);
			website = Umeng.getStringParam(context, "new_banner_ad_website",
					null);
		} else {
			// adIndex is uniform over 0..oldCount-1; e.g. oldCount 3 and random 0.72 give (int)
			// 2.16 = 2, so every key gets the suffix "_2".
			int adIndex = (int) (Math.random() * oldCount);
			name = Umeng.getStringParam(context, "old_banner_ad_name_"
					+ adIndex, null);
			description = Umeng.getStringParam(context,
					"old_banner_ad_description_" + adIndex, null);
			// Old ads default their targets to "" rather than null; TextUtils.isEmpty treats both
			// the same in the check below.
			pkgName = Umeng.getStringParam(context, "old_banner_ad_pkg_name_"
					+ adIndex, "");
			website = Umeng.getStringParam(context, "old_banner_ad_website_"
					+ adIndex, "");
		}

		// An invalid ad returns null instead of a view, so the caller can tell that no custom
		// banner is available.
		if (TextUtils.isEmpty(name)
				|| TextUtils.isEmpty(description)
				|| !(!TextUtils.isEmpty(pkgName) || !TextUtils
						.isEmpty(website))) {
			Log.d("custom banner ad content is invalid, "
					+ "return customAdView=NULL.");

			return customAdView;
		}

		// The outer row is 320x50 dp; its two children, a 260 dp text column and a 60 dp click
		// image, together fill that width exactly.
		LinearLayout layout = new LinearLayout(context);
		layout
				.setLayoutParams(new LinearLayout.LayoutParams(
						CommonUtils.getPixByDip(320),
						CommonUtils.getPixByDip(50)));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(getResId(context, "drawable", "admob_bg"));
		int padding = CommonUtils.getPixByDip(1);
		layout.setPadding(padding, padding, padding, padding);
		LinearLayout portrayalLayout = new LinearLayout(context);
		portrayalLayout.setLayoutParams(new LinearLayout.LayoutParams(
				CommonUtils.getPixByDip(260), CommonUtils.getPixByDip(50)));
		portrayalLayout.setOrientation(LinearLayout.VERTICAL);
		TextView nameText = new TextView(context);
		nameText
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		nameText.setText(name);
		nameText.setTextColor(Color.WHITE);
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		nameText.setLines(1);
		// The same 8 dp left indent is applied to both text lines so they align.
		int leftPadding = CommonUtils.getPixByDip(8);
		nameText.setPadding(leftPadding, 0, 0, 0);
		TextView descriptionText = new TextView(context);
		descriptionText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		descriptionText.setText(description);
		descriptionText.setTextColor(Color.WHITE);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		descriptionText.setMaxLines(2);
		descriptionText.setGravity(Gravity.CENTER_VERTICAL);
		descriptionText.setPadding(leftPadding, 0, 0, 0);
		ImageView clickImage = new ImageView(context);
		clickImage.setLayoutParams(new LinearLayout.LayoutParams(CommonUtils
				.getPixByDip(60), CommonUtils.getPixByDip(50)));
		clickImage.setImageResource(getResId(context, "drawable", "admob_click"));
		// padding is reused here, now as 8 dp on all sides of the click image.
		padding = CommonUtils.getPixByDip(8);
		clickImage.setPadding(padding, padding, padding, padding);
		portrayalLayout.addView(nameText);
		portrayalLayout.addView(descriptionText);
		layout.addView(portrayalLayout);
		layout.addView(clickImage);
		final String validId = TextUtils.isEmpty(pkgName) ? (TextUtils
				.isEmpty(website) ? "" : website) : pkgName;
		// The tag holds the same id used in the click event, so code holding the view can tell
		// which ad it shows.
		layout.setTag(validId);
		// pkgName and website are reassigned above, so final copies are made for the anonymous
		// listener to capture.
		final String clickPkgName = pkgName;
		final String clickWebsite = website;
		// A tap anywhere on the banner, not just the image, logs the click and presents the ad's
		// target.
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Umeng
				MobclickAgent.onEvent(context, "custom_banner_ad", "click->"
						+ validId);

				if (!TextUtils.isEmpty(clickPkgName)
						|| !TextUtils.isEmpty(clickWebsite)) {
					Umeng.presentCustomAd(context, "custom_banner_ad",
							clickPkgName, clickWebsite);
				}
			}

		});
		customAdView = layout;
		Log.d("create custom banner ad successfully.");

		return customAdView;
	}

	/**
	 * 取得资源ID
	 * 
	 * @param context
	 *            上下文
	 * @param type
	 *            类型：如id、layout等
	 * @param name
	 *            名字，如字符串名字
	 */
	static int getResId(Context context, String type, String name) {
		// The fully qualified "package:type/name" string lets defType and defPackage be null; the
		// lookup returns 0 when nothing matches.
		return context.getResources().getIdentifier(
				context.getPackageName() + ":" + type + "/" + name, null, null);
	}
}
