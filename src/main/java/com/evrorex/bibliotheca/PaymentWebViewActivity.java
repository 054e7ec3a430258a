package com.evrorex.bibliotheca;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.googleinappbilling.util.BillingHelper;
import com.googleinappbilling.util.Purchase;
import com.evrorex.bibliotheca.utils.BillingConstants;

/**
 * The Gold checkout (request 120). The payment goes to the billing helper; the screen closes with
 * the caller's success or failure result as soon as the helper answers.
 */
public class PaymentWebViewActivity extends AppCompatActivity {

    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_web_view);

        billingHelper = new BillingHelper(this);
        billingHelper.launchPurchaseFlow(this, BillingConstants.GOLD_MONTHLY_SKU, 10001, "subs",
                new BillingHelper.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(boolean success, Purchase purchase) {
                        // Callers read the result only when it comes with data.
                        setResult(success ? successResult() : failureResult(), new Intent());
                        finish();
                    }
                }, getIntent().getStringExtra("userId"));
    }

    protected int successResult() {
        return 101;
    }

    protected int failureResult() {
        return RESULT_CANCELED;
    }

    @Override
    protected void onDestroy() {
        billingHelper.dispose();
        super.onDestroy();
    }
}
