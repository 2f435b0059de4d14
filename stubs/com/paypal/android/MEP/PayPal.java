// Stand-in for the PayPal MEP billing library: no payment service is reached here; its checkout
// activity always answers unpaid.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {
    private static PayPal sInstance;

    private String mLanguage;
    private int mFeesPayer;
    private boolean mShippingEnabled;
    private boolean mDynamicAmountCalculationEnabled;

    public static PayPal getInstance() {
        return sInstance;
    }

    public static PayPal initWithAppID(Context context, String appId, int server) {
        sInstance = new PayPal();
        return sInstance;
    }

    public boolean isLibraryInitialized() {
        return this == sInstance;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setFeesPayer(int feesPayer) {
        mFeesPayer = feesPayer;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        mShippingEnabled = shippingEnabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        mDynamicAmountCalculationEnabled = enabled;
    }

    public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
        return new CheckoutButton(context);
    }

    /** The intent carries the payment's amount, recipient and custom id to the checkout activity. */
    public Intent checkout(PayPalPayment payment, Context context) {
        Intent intent = new Intent(context, PayPalActivity.class);
        intent.putExtra("subtotal", payment.mSubtotal.toPlainString());
        intent.putExtra("recipient", payment.mRecipient);
        intent.putExtra("customID", payment.mCustomID);
        return intent;
    }
}
