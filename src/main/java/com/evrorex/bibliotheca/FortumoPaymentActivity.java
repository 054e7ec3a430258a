package com.evrorex.bibliotheca;

/**
 * The mobile payment screen (request 310): 311 when paid, 312 when not.
 */
public class FortumoPaymentActivity extends PaymentWebViewActivity {

    @Override
    protected int successResult() {
        return 311;
    }

    @Override
    protected int failureResult() {
        return 312;
    }
}
