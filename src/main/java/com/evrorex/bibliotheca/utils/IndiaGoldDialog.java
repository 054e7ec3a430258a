/*
 * Builds a three-button alert. The positive and neutral buttons report a Gold payment choice to
 * the host activity, and the negative button or a cancel reports that the dialog closed. The
 * magazine id, name and plan given to the constructor go back unchanged with the chosen type, so
 * the activity knows which offer was picked.
 */
package com.evrorex.bibliotheca.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrorex.bibliotheca.R;

/**
 * Lets a user in India choose how to pay for Gold: Google Play (payment type 1) or card (payment
 * type 2). The choice goes back to the activity, which must implement CampaignCallback.
 */
public class IndiaGoldDialog extends AlertDialog {

    private static final int PAYMENT_GOOGLE_PLAY = 1;
    private static final int PAYMENT_CARD = 2;

    private CampaignCallback callback;
    private String magazineId;
    private String magazineName;
    private String planName;

    public IndiaGoldDialog(Activity activity, String magazineId, String magazineName, String planName) {
        super(activity);
        // The cast throws ClassCastException during construction if the activity does not
        // implement CampaignCallback, before any button is set.
        this.callback = (CampaignCallback) activity;
        this.magazineId = magazineId;
        this.magazineName = magazineName;
        this.planName = planName;

        setTitle(R.string.india_gold_title);
        setMessage(activity.getString(R.string.india_gold_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.india_gold_google_play), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectPayment(PAYMENT_GOOGLE_PLAY);
            }
        });
        setButton(BUTTON_NEUTRAL, activity.getString(R.string.india_gold_card), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectPayment(PAYMENT_CARD);
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.india_gold_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onDialogClosed();
            }
        });
        // A back press, or an outside touch where that is enabled, cancels without going through
        // the negative button. This listener makes those paths also end in onDialogClosed, while a
        // button click dismisses without firing it.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onDialogClosed();
            }
        });
    }

    private void selectPayment(int paymentType) {
        // Both payment buttons share this path, so the two choices differ only in the paymentType
        // sent.
        callback.onGoldPaymentSelected(paymentType, magazineId, magazineName, planName);
    }
}
