package com.evrorex.bibliotheca.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Named analytics events; each hands its fields to Flurry.
 */
public class AnalyticsLogger {


    public AnalyticsLogger(Context context) {
    }

    public void logPurchaseEvent(String purchaseType, String type, String userId, String millis) {
        HashMap<String, String> params = new HashMap<>();
        params.put("PurchaseType", purchaseType);
        params.put("Type", type);
        params.put("UserId", userId);
        params.put("Time", millis);
        FlurryAgent.logEvent("Purchase", params);
    }

    public void logInterestsChanged(String uuid, String magNames) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Uuid", uuid);
        params.put("Magazines", magNames);
        FlurryAgent.logEvent("My Interests Changed", params);
    }

    public void logCountry(String countryCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Country", countryCode);
        FlurryAgent.logEvent("Country", params);
    }

    public void logPayment(String page, String paymentType, String transactionId, String paymentMode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Page", page);
        params.put("PaymentType", paymentType);
        params.put("TransactionId", transactionId);
        params.put("PaymentMode", paymentMode);
        FlurryAgent.logEvent("Payment", params);
    }

    public void logPurchaseEnd(String purchaseType, String endStatus, String userId, String logMsg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("PurchaseType", purchaseType);
        params.put("Status", endStatus);
        params.put("UserId", userId);
        params.put("Message", logMsg);
        FlurryAgent.logEvent("Purchase End", params);
    }

    public void logPurchaseStart(String purchaseType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("PurchaseType", purchaseType);
        FlurryAgent.logEvent("Purchase Start", params);
    }

    public void logPurchaseSuccess(String purchaseType, String logMsg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("PurchaseType", purchaseType);
        params.put("Message", logMsg);
        FlurryAgent.logEvent("Purchase Success", params);
    }

    public void logCampaignAction(String action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Action", action);
        FlurryAgent.logEvent("Campaign", params);
    }

    public void logSearch(String magName, String magId, String query, String storeId, String userId,
                          String countryCode, String platform, String timestamp, String day,
                          String month, String year, String position) {
        HashMap<String, String> params = new HashMap<>();
        params.put("MagName", magName);
        params.put("MagId", magId);
        params.put("Query", query);
        params.put("StoreId", storeId);
        params.put("UserId", userId);
        params.put("Country", countryCode);
        params.put("Platform", platform);
        params.put("Timestamp", timestamp);
        params.put("Day", day);
        params.put("Month", month);
        params.put("Year", year);
        params.put("Position", position);
        FlurryAgent.logEvent("Search", params);
    }
}
