package com.evrorex.bibliotheca.utils;

/**
 * The payment choices a campaign screen gets from its dialogs. paymentType 1 is Google Play
 * billing; any other type goes to the web checkout.
 */
public interface CampaignCallback {

    void onMagazinePaymentSelected(int paymentType, String magazineId, String magazineName, String planName);

    void onBookPaymentSelected(int paymentType, String bookId, String bookName, String planName);

    void onRenewalPaymentSelected(int paymentType, String magazineId, String magazineName, String planName);

    void onIssuePaymentSelected(int paymentType, String issueId, String issueName, String planName);

    void onGoldPaymentSelected(int paymentType, String magazineId, String magazineName, String planName);

    void onOfferSelected(int paymentType, String offerId, String offerName, String planName, String price, boolean trial);

    void onDialogClosed();
}
