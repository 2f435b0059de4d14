/*
 * Tests the Our Market screen: its drawer list built from old-ad parameters, icons loaded in the
 * background with the default icon as fallback, icon loads held back during a fling, closing the
 * drawer, and the grace period before the game shows the market. Icons arrive from a real thread,
 * so the tests poll with sleeps and main-looper drains until the icon changes or a limit passes.
 */
package com.dordavex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class OurMarketTest extends ModuleTestBase {
    /**
     * A file URI to a real drawable in the source tree, so the loader can open and decode it
     * without a network.
     */
    private static final String ICON = new File("src/main/res/drawable/icon.png").toURI().toString();

    private void apps() {
        // Two apps: the first has a valid icon and a package name; the second has a malformed icon
        // URL and only a website, so each covers one branch of icon loading and of opening.
        params("old_banner_ad_count", "2",
                "old_banner_ad_name_0", "Racer 1", "old_banner_ad_description_0", "The first",
                "old_banner_ad_icon_url_0", ICON, "old_banner_ad_pkg_name_0", "com.example.racer1",
                "old_banner_ad_name_1", "Racer 2", "old_banner_ad_description_1", "The second",
                "old_banner_ad_icon_url_1", "not a url", "old_banner_ad_website_1", "http://racer2.example/");
    }

    private static boolean defaultIcon(ImageView icon) {
        // True while the drawable comes from icon_def, the placeholder shown until a fetch
        // succeeds.
        return shadowOf(icon.getDrawable()).getCreatedFromResId()
                == CustomAd.getResId(icon.getContext(), "drawable", "icon_def");
    }

    private static void awaitFetch(ImageView icon) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about 2 seconds; each round also runs main-looper tasks
        // because the bitmap is delivered by a posted runnable, and a timeout returns quietly for
        // the asserts to judge.
        for (int wait = 0; wait < 100 && defaultIcon(icon); wait++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static View row(ListView list, int position) {
        // Passing no view to reuse builds a fresh row, so each call requests its icon again.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void drawerListsTheAppsWithTheirIconsAndARowOpensTheApp() throws Exception {
        apps();
        OurMarketActivity market = Robolectric.setupActivity(OurMarketActivity.class);
        assertFalse(market.isFinishing());
        ListView list = market.findViewById(CustomAd.getResId(market, "id", "app_list"));
        assertEquals(2, list.getAdapter().getCount());
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < 2; i++) {
            View row = row(list, i);
            TextView name = row.findViewById(CustomAd.getResId(market, "id", "name"));
            TextView content = row.findViewById(CustomAd.getResId(market, "id", "content"));
            names.add(name.getText() + "/" + content.getText());
            ImageView icon = row.findViewById(CustomAd.getResId(market, "id", "icon"));
            awaitFetch(icon);
            // Racer 2's icon URL cannot be parsed, so only its row keeps the default icon.
            assertEquals("fetched, else the malformed URL", name.getText().equals("Racer 2"), defaultIcon(icon));
            list.performItemClick(row, i, i);
            String opened = shadowOf(app).getNextStartedActivity().getDataString();
            // Racer 1 has a package, so its row opens the market page; Racer 2 has only a website.
            assertEquals(name.getText().equals("Racer 1") ? "market://details?id=com.example.racer1"
                    : "http://racer2.example/", opened);
        }
        // A set, because the row order is not asserted.
        assertEquals(Set.of("Racer 1/The first", "Racer 2/The second"), names);
        assertTrue(logged("MobclickAgent", "onEvent our_market click->com.example.racer1"));
    }

    @Test
    public void iconsWaitWhileTheListFlings() throws Exception {
        apps();
        OurMarketActivity market = Robolectric.setupActivity(OurMarketActivity.class);
        ListView list = market.findViewById(CustomAd.getResId(market, "id", "app_list"));
        // The fling is reported before the row is built, so its icon request waits.
        scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // The query string makes new URL keys, so no bitmap cached for the plain URL can satisfy
        // them and each icon must be fetched.
        params("old_banner_ad_icon_url_0", ICON + "?fling", "old_banner_ad_icon_url_1", ICON + "?fling");
        ImageView icon = row(list, 0).findViewById(CustomAd.getResId(market, "id", "icon"));
        // Gives an unheld fetch time to finish and post; the default icon must still be there
        // afterwards.
        Thread.sleep(300);
        idle();
        assertTrue(defaultIcon(icon));
        // Returning to idle lets the queued fetch go ahead.
        scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        awaitFetch(icon);
        assertFalse(defaultIcon(icon));
    }

    private static void scrollState(ListView list, int state) {
        // Calls the list's hidden scroll-state reporter through reflection, so the scroll listener
        // receives the state as it would during real scrolling.
        ReflectionHelpers.callInstanceMethod(list, "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, state));
    }

    @Test
    public void hideClosesTheDrawerAndEndsTheActivityAndNoAppsEndItAtOnce() {
        apps();
        OurMarketActivity market = Robolectric.setupActivity(OurMarketActivity.class);
        // Two seconds of main-looper time let the drawer finish opening.
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(((SlidingDrawer) market.findViewById(CustomAd.getResId(market, "id", "slidingdrawer"))).isOpened());
        market.findViewById(CustomAd.getResId(market, "id", "hide")).performClick();
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(market.isFinishing());

        params("old_banner_ad_count", "0");
        // With no apps the activity finishes during setup.
        assertTrue(Robolectric.setupActivity(OurMarketActivity.class).isFinishing());
    }

    @Test
    public void gameShowsTheMarketOnlyAfterTheGracePeriod() {
        apps();
        OurMarketActivity activity = Robolectric.setupActivity(OurMarketActivity.class);
        // Before pastGracePeriod, initialize returns false; after it, true.
        assertFalse(new OurMarket().initialize(activity, new LinearLayout(activity), false));
        pastGracePeriod();
        assertTrue(new OurMarket().initialize(activity, new LinearLayout(activity), false));
    }
}
