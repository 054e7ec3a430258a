package com.evrorex.bibliotheca.goldpayment;

import com.evrorex.bibliotheca.PaymentWebViewActivity;

/**
 * The Gold purchase from the settings (request 55): 65 when paid.
 */
public class GoldPaymentActivity extends PaymentWebViewActivity {

    @Override
    protected int successResult() {
        return 65;
    }
}
