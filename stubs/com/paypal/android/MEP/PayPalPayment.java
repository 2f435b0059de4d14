// Stand-in for the PayPal MEP payment: it holds what the app sets.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
    String mCurrencyType;
    String mRecipient;
    BigDecimal mSubtotal;
    int mPaymentType;
    String mMerchantName;
    String mDescription;
    String mCustomID;
    String mMemo;
    PayPalInvoiceData mInvoiceData;

    public void setCurrencyType(String currencyType) {
        mCurrencyType = currencyType;
    }

    public void setRecipient(String recipient) {
        mRecipient = recipient;
    }

    public void setSubtotal(BigDecimal subtotal) {
        mSubtotal = subtotal;
    }

    public void setPaymentType(int paymentType) {
        mPaymentType = paymentType;
    }

    public void setMerchantName(String merchantName) {
        mMerchantName = merchantName;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setCustomID(String customID) {
        mCustomID = customID;
    }

    public void setMemo(String memo) {
        mMemo = memo;
    }

    public void setInvoiceData(PayPalInvoiceData invoiceData) {
        mInvoiceData = invoiceData;
    }
}
