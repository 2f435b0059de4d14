package com.dordavex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.paypal.android.MEP.PayPal;
import com.zz.thumbracing.frame.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PurchaseTest extends ModuleTestBase {
    private AboutActivity about() {
        return Robolectric.setupActivity(AboutActivity.class);
    }

    private View view(Activity activity, String id) {
        return activity.findViewById(CustomAd.getResId(activity, "id", id));
    }

    private void deviceId(String id) {
        // Sets the device id the module reads through TelephonyManager; tests that skip this call
        // leave no device id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    /** Pays through the PayPal button, the test handing in the paid result, and waits for the key. */
    private AlertDialog payAndObtainKey(AboutActivity about) throws InterruptedException {
        ((ViewGroup) view(about, "paypal_btn_layout")).getChildAt(0).performClick();
        Intent checkout = shadowOf(about).getNextStartedActivityForResult().intent;
        shadowOf(about).receiveResult(checkout, Activity.RESULT_OK, new Intent());
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Polls up to 200 times at 50 ms, about 10 seconds, until a newer dialog replaces the
        // progress dialog.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == progress; i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(progress.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aboutShowsCopyrightStarsAndTheRemoveAdsSectionOncePayPalIsReady() throws Exception {
        AboutActivity about = about();
        assertEquals("Thumb Racing, version 1.0 (1)", ((TextView) view(about, "copyright")).getText().toString());
        Spanned stars = (Spanned) ((TextView) view(about, "star")).getText();
        ImageSpan[] spans = stars.getSpans(0, stars.length(), ImageSpan.class);
        // The rating is five image spans, the first with a drawable.
        assertTrue(spans.length == 5 && spans[0].getDrawable() != null);
        assertEquals(View.VISIBLE, view(about, "remove_ads_layout").getVisibility());
        assertEquals("Remove all ads for US$ 1.97", ((TextView) view(about, "price")).getText().toString());
        assertEquals(1, ((ViewGroup) view(about, "paypal_btn_layout")).getChildCount());

        // Clearing PayPal's singleton makes the next About screen find PayPal not ready: the
        // section is hidden and a failed initialisation is logged.
        ReflectionHelpers.setStaticField(PayPal.class, "sInstance", null);
        about = about();
        assertEquals(View.GONE, view(about, "remove_ads_layout").getVisibility());
        assertTrue(logged("MobclickAgent", "onEvent purchase InitializePaypal=failed"));
        // purchase returns false and starts initialisation instead, which awaitPayPal then waits
        // for.
        assertFalse("not ready: initialised instead", AboutActivity.purchase(about, "1.97", "tag", 1));
        awaitPayPal();
        assertTrue(PayPal.getInstance().isLibraryInitialized());
    }

    @Test
    public void paidPurchaseStoresAValidKeyAndShowsItWithCopy() throws Exception {
        deviceId("356938035643809");
        AboutActivity about = about();
        AlertDialog payOk = payAndObtainKey(about);
        payOk.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button copies the key to the clipboard, and the dialog message also shows
        // it.
        String key = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        assertTrue(key.length() > 0 && shadowOf(payOk).getMessage().toString().contains(key));
        // Only the MD5 of the key is stored under purchase_key, not the key itself.
        assertEquals(CommonUtils.getMD5(key), CommonUtils.getPref(app).getString("purchase_key", null));

        pastGracePeriod();
        WLND.checkPurchaseKey(app);
        // A valid stored key keeps isJustInstalled true past the grace period, so ads stay held
        // back.
        assertTrue("ads held back", AdUtils.isJustInstalled(app));
    }

    @Test
    public void checkoutCarriesPriceRecipientAndDeviceIdAndItsAnswersAreHandled() {
        deviceId("356938035643809");
        AboutActivity about = about();
        ((ViewGroup) view(about, "paypal_btn_layout")).getChildAt(0).performClick();
        Intent checkout = shadowOf(about).getNextStartedActivityForResult().intent;
        // The price travels as a string, next to the recipient and the device id as the custom id.
        assertEquals("1.97", checkout.getStringExtra("subtotal"));
        assertEquals("support@mail.example", checkout.getStringExtra("recipient"));
        assertEquals("356938035643809", checkout.getStringExtra("customID"));

        shadowOf(about).receiveResult(checkout, Activity.RESULT_CANCELED, null);
        assertTrue(logged("MobclickAgent", "onEvent purchase Pay=canceled"));

        // Result code 2 with an error id produces the failure toast.
        shadowOf(about).receiveResult(checkout, 2, new Intent().putExtra("com.paypal.android.ERROR_ID", "580022"));
        assertEquals("The payment failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutADeviceIdThePaidPurchaseNamesTheSupportEmail() throws Exception {
        // No device id is set, so after payment the dialog names the support address instead of a
        // key.
        AlertDialog failed = payAndObtainKey(about());
        assertTrue(shadowOf(failed).getMessage().toString().contains("support@mail.example"));
        pastGracePeriod();
        WLND.checkPurchaseKey(app);
        // No valid key is stored, so ads return after the grace period.
        assertFalse(AdUtils.isJustInstalled(app));
    }

    @Test
    public void enteredKeyIsStoredAndAWrongOrEmptyOneLetsAdsReturnAfterTheGracePeriod() {
        deviceId("356938035643809");
        // Both a wrong and an empty key are stored as their MD5, which for the empty one is "",
        // yet neither keeps the ads away.
        for (String typed : new String[] {"wrong", ""}) {
            AboutActivity about = about();
            view(about, "enter_key").performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(CommonUtils.getMD5(typed), CommonUtils.getPref(app).getString("purchase_key", null));
            assertEquals("The key is saved; it is checked at the next start.", ShadowToast.getTextOfLatestToast());

            pastGracePeriod();
            WLND.checkPurchaseKey(app);
            assertFalse(AdUtils.isJustInstalled(app));
        }
    }

    @Test
    public void purchaseKeyTipShowsOnceADayAtMostSixTimesAndOpensAboutWithoutDialogAd() {
        pastGracePeriod();
        // A last tip one day ago makes the tip due again.
        WLND.sLastTipPurchaseKeyTime = SystemClock.elapsedRealtime() - Duration.ofDays(1).toMillis();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The tip does not show at once; eight seconds of looper time let the delayed tip appear.
        ShadowLooper.idleMainLooper(8, SECONDS);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove ads", shadowOf(tip).getTitle().toString());
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_ABOUT, intent.getAction());
        // ACTION_ABOUT resolves to AboutActivity through the manifest.
        assertEquals(AboutActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        params("dialog_ad_id", "5", "dialog_ad_title", "New game", "dialog_ad_message", "Try it",
                "dialog_ad_confirm_name", "Get it", "dialog_ad_pkg_name", "com.example.racer2");
        // The About screen opened from the tip gets the tip's intent, and even with a complete
        // dialog ad in the parameters no new dialog shows.
        Robolectric.buildActivity(AboutActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(8, SECONDS);
        assertEquals("no dialog ad, no tip on the same day", tip, ShadowAlertDialog.getLatestAlertDialog());

        WLND.sLastTipPurchaseKeyTime = SystemClock.elapsedRealtime() - Duration.ofDays(1).toMillis();
        // Six tips already counted reach the cap, so the due tip is skipped and the dialog ad
        // shows instead.
        WLND.setTipsCountOfPurchaseKey(app, 6);
        Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper(8, SECONDS);
        assertEquals("a dialog ad instead", "New game",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
