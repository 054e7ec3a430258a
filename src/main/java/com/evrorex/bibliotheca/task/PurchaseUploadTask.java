package com.evrorex.bibliotheca.task;

import android.os.AsyncTask;

import com.googleinappbilling.util.BillingHelper;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.models.Flag;

import java.io.IOException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

/**
 * Uploads a store purchase so the server can validate it and upgrade the account. The listener
 * gets the server's flag: "1" accepted, "-2" no connection, anything else a failed validation.
 */
public class PurchaseUploadTask extends AsyncTask<Void, Void, String> {

    public interface PurchaseUploadListener {
        void onPurchaseUploaded(String status, String msg);
    }

    private PurchaseUploadListener listener;
    private String userId;
    private String productId;
    private String purchaseData;
    private String price;
    private String countryCode;

    /**
     * The task starts itself here, so callers must not execute it again. The device id, the
     * subscription flag, the e-mail and the billing helper are not part of the upload.
     */
    public PurchaseUploadTask(PurchaseUploadListener listener, String userId, String productId, String purchaseData,
                              String deviceId, String subscription, String price, String countryCode, String email,
                              BillingHelper billing) {
        super();
        this.listener = listener;
        this.userId = userId;
        this.productId = productId;
        this.purchaseData = purchaseData;
        this.price = price;
        this.countryCode = countryCode;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... params) {
        Map<String, String> fields = new HashMap<>();
        fields.put("uid", userId);
        fields.put("product", productId);
        fields.put("purchase_data", purchaseData);
        fields.put("price", price);
        fields.put("currency", currencyOf(countryCode));

        Call<Flag> call = ApiServiceFactory.servicesRootService().uploadPurchase(fields);
        try {
            Flag flag = call.execute().body();
            // Retrofit gives a null body for a non-2xx answer, which counts as refused.
            if (flag == null || flag.getFlag() == null) {
                return "0";
            }
            return flag.getFlag();
        } catch (IOException e) {
            e.printStackTrace();
            return "-2";
        }
    }

    /**
     * The currency of the user's country, for example "INR" for "IN"; "USD" when unknown.
     */
    private String currencyOf(String countryCode) {
        try {
            return Currency.getInstance(new Locale("", countryCode)).getCurrencyCode();
        } catch (Exception e) {
            return "USD";
        }
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);
        if (listener != null) {
            String msg;
            if (status.equals("1")) {
                msg = "Purchase of " + productId + " accepted";
            } else if (status.equals("-2")) {
                msg = "No connection while uploading " + productId;
            } else {
                msg = "Purchase of " + productId + " refused (" + status + ")";
            }
            listener.onPurchaseUploaded(status, msg);
        }
    }
}
