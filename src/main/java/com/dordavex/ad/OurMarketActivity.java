/*
 * Shows the ad market full screen with no title bar, inside a LinearLayout owned by this Activity.
 * It opens the drawer at once and finishes when the drawer is closed or when the market cannot be
 * shown. Lifecycle events are forwarded to WLND, and the market's icon loader is released on
 * destroy.
 */
package com.dordavex.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

public class OurMarketActivity extends Activity {
	private OurMarket mOurMarket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout linear = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		linear.setLayoutParams(params);

		mOurMarket = new OurMarket();
		// showAlways is true, so the market shows here even right after install.
		boolean showed = mOurMarket.initialize(this, linear, true);
		SlidingDrawer slidingDrawer = mOurMarket.getSlidingDrawer();
		// The close listener ends the Activity once the user shuts the drawer.
		if (showed && slidingDrawer != null) {
			mOurMarket.open();
			slidingDrawer
					.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
						public void onDrawerClosed() {
							finish();
						}
					});
		} else {
			// Finishing when the market cannot be shown still lets the rest of onCreate run, so
			// the empty layout is set and WLND is still notified.
			finish();
		}

		setContentView(linear);

		WLND.onActivityCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		WLND.onActivityResume(this);
	}

	@Override
	protected void onPause() {
		// WLND is notified before super.onPause, the reverse of the order used in onResume.
		WLND.onActivityPause(this);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mOurMarket != null) {
			mOurMarket.destroy();
		}

		super.onDestroy();
	}
}
