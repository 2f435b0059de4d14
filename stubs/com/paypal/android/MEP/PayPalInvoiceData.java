// Stand-in for the PayPal MEP invoice data: it holds what the app sets.
package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PayPalInvoiceData {
    private final ArrayList<PayPalInvoiceItem> mInvoiceItems = new ArrayList<PayPalInvoiceItem>();
    private BigDecimal mTax;
    private BigDecimal mShipping;

    public void setTax(BigDecimal tax) {
        mTax = tax;
    }

    public void setShipping(BigDecimal shipping) {
        mShipping = shipping;
    }

    public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
        return mInvoiceItems;
    }
}
