/*
 * Tests how the main screen's banner container is filled: the custom banner built from online
 * parameters, the AdMob view with the custom banner as fallback, the cases that leave it empty,
 * the choice between old and new ads, the Leadbolt section and the one-time dialog ad. Most tests
 * call pastGracePeriod first, because during the grace period no ads are shown. ModuleTestBase
 * resets the cached statics, so tip counts start over in each test. Outcomes are read from the
 * view tree, started intents, toasts and analytics log lines.
 */
package com.dordavex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.zz.thumbracing.R;
import com.zz.thumbracing.frame.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BannerAdTest extends ModuleTestBase {
    /**
     * The new ad has both a package name and a website, so a click prefers the market page and
     * falls back to the site.
     */
    private static final String[] NEW_AD = {"new_banner_ad_name", "Racer 2",
            "new_banner_ad_description", "Drive faster", "new_banner_ad_pkg_name", "com.example.racer2",
            "new_banner_ad_website", "http://racer2.example/"};

    private LinearLayout mainBannerLayout() {
        return Robolectric.setupActivity(MainActivity.class).findViewById(R.id.ad_layout);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** With checkActivities on, only the website can be opened: there is no market app. */
    private void browserOnly(String url) {
        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "com.example.browser");
        // checkActivities makes startActivity throw for an intent that nothing resolves; with only
        // the browser registered, the market intent fails and the banner takes its website path.
        shadowOf(app).checkActivities(true);
    }

    @Test
    public void customBannerShowsTheNewAdAndItsClickOpensTheMarketPageElseTheWebsite() {
        pastGracePeriod();
        params(NEW_AD);
        // At 100 percent the custom banner is the only choice, so the layout gets it and no AdMob
        // view.
        params("show_custom_banner_ad_percent", "100");
        LinearLayout layout = mainBannerLayout();
        assertEquals(1, layout.getChildCount());
        ViewGroup banner = (ViewGroup) layout.getChildAt(0);
        // Expected tree: the banner's first child holds the name and description texts, and its
        // second child is the icon.
        ViewGroup texts = (ViewGroup) banner.getChildAt(0);
        assertEquals("Racer 2", ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals("Drive faster", ((TextView) texts.getChildAt(1)).getText().toString());
        // The tag is the click target: the package name when there is one, else the website.
        assertEquals("com.example.racer2", banner.getTag());
        assertTrue(banner.getBackground() != null && ((ImageView) banner.getChildAt(1)).getDrawable() != null);

        banner.performClick();
        assertEquals("market://details?id=com.example.racer2", nextStarted().getDataString());
        // Even the successful market click is logged both as a click and as a present event, each
        // naming the package.
        assertTrue(logged("MobclickAgent", "onEvent custom_banner_ad click->com.example.racer2"));
        assertTrue(logged("MobclickAgent", "onEvent custom_banner_ad present->com.example.racer2"));

        browserOnly("http://racer2.example/");
        banner.performClick();
        assertEquals("http://racer2.example/", nextStarted().getDataString());
        // The website fallback logs a present event naming the URL.
        assertTrue(logged("MobclickAgent", "onEvent custom_banner_ad present->http://racer2.example/"));
    }

    @Test
    public void admobFailureFallsBackToTheCustomBannerAndATestAdTipsAtMostFourTimes() {
        pastGracePeriod();
        params(NEW_AD);
        // At 0 percent AdMob comes first; since no AdMob ad is served, the custom banner is added
        // after it as the second child.
        params("show_custom_banner_ad_percent", "0");
        LinearLayout layout = mainBannerLayout();
        assertEquals(2, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof AdView);
        // The AdMob view is given this fixed background colour.
        assertEquals(0xffeff3ff, ((ColorDrawable) layout.getChildAt(0).getBackground()).getColor());
        assertEquals("com.example.racer2", layout.getChildAt(1).getTag());
        assertEquals(0, ShadowToast.shownToastCount());

        // Test mode turns on the remove-ads tip toast; five loads give only four toasts, so the
        // tip count is capped at four.
        WLND.sTestMode = true;
        for (int i = 0; i < 5; i++) {
            AdUtils.loadAdmobAd(Robolectric.setupActivity(MainActivity.class), layout, R.string.tip_remove_ads);
            // Drains the main looper so each load's posted work, the toast included, runs before
            // the next load.
            idle();
        }
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.tip_remove_ads), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("MobclickAgent", "onEvent admob_ad show->"));
    }

    @Test
    public void noBannerInTheGracePeriodOfflineOrWhenTheLikeParamSaysNo() {
        params(NEW_AD);
        params("show_custom_banner_ad_percent", "100", "show_banner_ad_if_like", "false");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LinearLayout layout = new LinearLayout(main);
        // No pastGracePeriod yet, so a fresh install shows nothing even with a 100 percent custom
        // banner.
        AdUtils.loadAdmobAd(main, layout, 0);
        assertEquals("grace period", 0, layout.getChildCount());

        pastGracePeriod();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the module's connectivity check false.
        shadowOf(cm).setActiveNetworkInfo(null);
        AdUtils.loadAdmobAd(main, layout, 0);
        assertEquals("offline", 0, layout.getChildCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        AdUtils.loadAdmobAd(main, layout, 0);
        assertEquals("like param false", 0, layout.getChildCount());

        // With the like flag set to false, show_banner_ad_if_like no longer applies, and the
        // banner shows.
        AdUtils.setLikeAd(app, false);
        AdUtils.loadAdmobAd(main, layout, 0);
        assertEquals("dont-like param defaults to true", 1, layout.getChildCount());
    }

    @Test
    public void customBannerNeedsNameDescriptionAndTargetAndPicksOldAdsByPercent() {
        params("new_banner_ad_name", "Racer 2", "new_banner_ad_description", "Drive faster");
        // A name and description alone give no banner: there is neither a package nor a website to
        // open, so the result is null.
        assertNull(CustomAd.createCustomBannerAd(app));

        // One old ad and 0 percent for the new ad force the old one; it has no package, so its
        // website becomes the tag.
        params("old_banner_ad_count", "1", "show_new_banner_ad_percent", "0",
                "old_banner_ad_name_0", "Racer 1", "old_banner_ad_description_0", "The first",
                "old_banner_ad_website_0", "http://racer1.example/");
        assertEquals("http://racer1.example/", CustomAd.createCustomBannerAd(app).getTag());
        params(NEW_AD);
        params("show_new_banner_ad_percent", "100");
        assertEquals("com.example.racer2", CustomAd.createCustomBannerAd(app).getTag());
    }

    @Test
    public void leadboltBannerLoadsItsSectionOnlyAfterTheGracePeriod() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LinearLayout layout = main.findViewById(R.id.ad_layout);
        AdUtils.loadLeadboltBannerAd(main, layout);
        idle();
        // Before the grace period no Leadbolt section is requested, even after the looper runs.
        assertFalse(logged("AdController", "loadAd section=YOUR_LEADBOLT_BANNER_ID"));

        pastGracePeriod();
        AdUtils.loadLeadboltBannerAd(main, layout);
        idle();
        assertTrue(logged("AdController", "loadAd section=YOUR_LEADBOLT_BANNER_ID"));
    }

    @Test
    public void dialogAdShowsOncePerValidNewIdAndItsButtonOpensTheAd() {
        pastGracePeriod();
        params("dialog_ad_id", "1", "dialog_ad_title", "New game", "dialog_ad_message", "Try it");
        Robolectric.setupActivity(MainActivity.class);
        // Dialog ad 1 has no confirm name and no target, so no dialog shows.
        assertNull("no confirm name, no target", ShadowAlertDialog.getLatestAlertDialog());

        // Id 2 keeps the title and message that params already wrote to the file and adds the
        // missing fields.
        params("dialog_ad_id", "2", "dialog_ad_confirm_name", "Get it", "dialog_ad_site", "http://racer2.example/");
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New game", shadowOf(dialog).getTitle().toString());
        assertEquals("Try it", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://racer2.example/", nextStarted().getDataString());
        assertTrue(logged("MobclickAgent", "onEvent custom_dialog_ad click->http://racer2.example/"));

        Robolectric.setupActivity(MainActivity.class);
        // A second setup with the same id shows no new dialog, so the latest dialog is still the
        // same object.
        assertEquals("same id again", dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
