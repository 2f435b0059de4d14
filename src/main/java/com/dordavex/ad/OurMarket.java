/*
 * Shows the indexed "old" banner ads as a list inside a sliding drawer that is inflated by name
 * into a caller's ViewGroup. initialize must succeed before the other methods do anything useful.
 * It fixes the display order through mAppIndex, starts the IconLoader, and wires the list and
 * buttons to this object. The adapter and the item-click handler both map a list position through
 * mAppIndex to the parameter keys of one ad. Fling scrolling pauses the icon loader, and destroy
 * releases it.
 */
package com.dordavex.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.net.URL;

/**
 * 我们的应用市场
 * 
 */
public class OurMarket implements AdapterView.OnItemClickListener,
		View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Set in initialize and then used as the context for every parameter and resource lookup.
	 */
	private Activity mActivity;
	/**
	 * Maps each list position to an ad index; its length is the list's item count.
	 */
	private int[] mAppIndex;
	private IconLoader mIconLoader;

	private SlidingDrawer mSlidingDrawer;
	private ListView mAppList;
	private Button mHide;
	private Button mMore;

	/**
	 * showAlways skips the just-installed check. The method returns true only when the drawer is
	 * added and wired; any exception returns false, with a stack trace only in test mode.
	 */
	public boolean initialize(final Activity activity, ViewGroup parent,
			boolean showAlways) {
		try {
			if (activity == null || parent == null) {
				Log.d("activity=NULL || rootLayout=NULL, "
						+ "do not show our market.");

				return false;
			}

			if (!showAlways && AdUtils.isJustInstalled(activity)) {
				Log.d("showAlways=false isJustInstalled=true, "
						+ "do not show our market.");

				return false;
			}

			mActivity = activity;

			// The market lists only old ads, so it needs at least one.
			int oldCount = Umeng.getIntParam(activity, "old_banner_ad_count", 0);
			if (oldCount < 1) {
				Log.d("oldAdCount<1, do not show our market.");

				return false;
			}

			// The list order comes from Umeng.getRandomIndexs(oldCount), and list row i shows ad
			// mAppIndex[i].
			mAppIndex = Umeng.getRandomIndexs(oldCount);
			// The loader gets the "icon_def" drawable id and is resumed straight away, so rows can
			// load icons as soon as they bind.
			mIconLoader = new IconLoader(CustomAd.getResId(mActivity,
					"drawable", "icon_def"));
			mIconLoader.resume();
			View view = LayoutInflater.from(activity).inflate(
					CustomAd.getResId(mActivity, "layout", "app_extend"), null);
			parent.addView(view);
			mSlidingDrawer = (SlidingDrawer) view.findViewById(CustomAd
					.getResId(mActivity, "id", "slidingdrawer"));
			mAppList = (ListView) view.findViewById(CustomAd.getResId(
					mActivity, "id", "app_list"));
			mHide = (Button) view.findViewById(CustomAd.getResId(mActivity,
					"id", "hide"));
			mMore = (Button) view.findViewById(CustomAd.getResId(mActivity,
					"id", "more"));
			// The adapter reads mAppIndex, so that array must be assigned before this point.
			mAppList.setAdapter(new AppListAdapter(activity));
			mAppList.setOnItemClickListener(this);
			mAppList.setOnScrollListener(this);
			mHide.setOnClickListener(this);
			mMore.setOnClickListener(this);
			Log.d("show our market.");

			return true;
		} catch (Exception ex) {
			if (WLND.sTestMode) {
				ex.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Exceptions are swallowed, so calling this after a failed initialize, when mSlidingDrawer is
	 * still null, does nothing.
	 */
	public void open() {
		try {
			mSlidingDrawer.animateOpen();
			Log.d(null);
		} catch (Exception ex) {
			if (WLND.sTestMode) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns false when the drawer cannot be queried, for example when initialize did not
	 * succeed.
	 */
	public boolean isOpened() {
		boolean result = false;

		try {
			return mSlidingDrawer.isOpened();
		} catch (Exception ex) {
			if (WLND.sTestMode) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	public void close() {
		try {
			mSlidingDrawer.animateClose();
			Log.d(null);
		} catch (Exception ex) {
			if (WLND.sTestMode) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only the icon loader is released; the inflated drawer stays in the parent view.
	 */
	public void destroy() {
		if (mIconLoader != null) {
			mIconLoader.destroy();
		}
		Log.d("mIconLoader=" + mIconLoader);
	}

	/**
	 * Only the hide button acts here: it animates the drawer closed.
	 */
	public void onClick(View v) {
		if (v == mHide) {
			close();
		}
	}

	public SlidingDrawer getSlidingDrawer() {
		return mSlidingDrawer;
	}

	/**
	 * 马上下载
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list position is mapped through mAppIndex; e.g. with mAppIndex {2,0,1}, position 0
		// reads the "_2" keys.
		String pkgName = Umeng.getStringParam(mActivity,
				"old_banner_ad_pkg_name_" + mAppIndex[position], "");
		String website = Umeng.getStringParam(mActivity,
				"old_banner_ad_website_" + mAppIndex[position], "");
		String validId = TextUtils.isEmpty(pkgName) ? (TextUtils
				.isEmpty(website) ? "" : website) : pkgName;
		// Umeng
		MobclickAgent.onEvent(mActivity, "our_market", "click->" + validId);

		Umeng.presentCustomAd(mActivity, "our_market", pkgName, website);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Any state other than a fling, whether idle or touch scrolling, resumes loading, so icons
	 * fill in once the list slows down.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// pause icon loading while the list is flinging
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mIconLoader.pause();
		} else {
			mIconLoader.resume();
		}
	}

	private class AppListAdapter extends BaseAdapter {
		private Context mContext;

		public AppListAdapter(Context context) {
			super();
			mContext = context;
		}

		public int getCount() {
			return mAppIndex == null ? 0 : mAppIndex.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each recycled row keeps its child views in a Holder stored as the view's tag, so
		 * findViewById runs only when a new row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						CustomAd.getResId(mActivity, "layout", "app_item"),
						null);
				holder = new Holder();
				convertView.setTag(holder);
				holder.icon = (ImageView) convertView.findViewById(CustomAd
						.getResId(mActivity, "id", "icon"));
				holder.name = (TextView) convertView.findViewById(CustomAd
						.getResId(mActivity, "id", "name"));
				holder.content = (TextView) convertView.findViewById(CustomAd
						.getResId(mActivity, "id", "content"));
				holder.action = (Button) convertView.findViewById(CustomAd
						.getResId(mActivity, "id", "action"));

			} else {
				holder = (Holder) convertView.getTag();
			}

			// Missing parameters default to "", so a row shows empty text rather than failing.
			String name = Umeng.getStringParam(mContext,
					"old_banner_ad_name_" + mAppIndex[position], "");
			String content = Umeng.getStringParam(mContext,
					"old_banner_ad_description_" + mAppIndex[position], "");
			String iconUrl = Umeng.getStringParam(mContext,
					"old_banner_ad_icon_url_" + mAppIndex[position], "");

			URL url = null;
			try {
				url = new URL(iconUrl);
			} catch (Exception ex) {
				// malformed URL: the loader gets null
			}
			mIconLoader.loadPhoto(holder.icon, url);

			holder.name.setText(name);
			holder.content.setText(content);

			return convertView;
		}

		private final class Holder {
			public ImageView icon;
			public TextView name;
			public TextView content;
			public Button action;
		}
	}
}
