/*
 * Turns each app event into a Flurry event with a fixed event name and fixed parameter keys. Every
 * public method passes alternating keys and values to log, which pairs them into a map and hands
 * it to FlurryAgent.logEvent. Instances hold no state of their own.
 */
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

    /**
     * keysAndValues must have an even length with each key before its value; an odd count makes
     * keysAndValues[i + 1] run past the end and throw ArrayIndexOutOfBoundsException.
     */
    private static void log(String event, String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // For example ("Country", "IN") gives {Country=IN}. A repeated key keeps its last
            // value because HashMap.put replaces it, and a null value is put into the map as it
            // is.
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        FlurryAgent.logEvent(event, params);
    }

    public void logPurchaseEvent(String purchaseType, String type, String userId, String millis) {
        log("Purchase", "PurchaseType", purchaseType, "Type", type, "UserId", userId, "Time", millis);
    }

    public void logInterestsChanged(String uuid, String magNames) {
        log("My Interests Changed", "Uuid", uuid, "Magazines", magNames);
    }

    public void logCountry(String countryCode) {
        log("Country", "Country", countryCode);
    }

    public void logPayment(String page, String paymentType, String transactionId, String paymentMode) {
        log("Payment", "Page", page, "PaymentType", paymentType, "TransactionId", transactionId,
                "PaymentMode", paymentMode);
    }

    public void logPurchaseEnd(String purchaseType, String endStatus, String userId, String logMsg) {
        log("Purchase End", "PurchaseType", purchaseType, "Status", endStatus, "UserId", userId,
                "Message", logMsg);
    }

    public void logPurchaseStart(String purchaseType) {
        log("Purchase Start", "PurchaseType", purchaseType);
    }

    public void logPurchaseSuccess(String purchaseType, String logMsg) {
        log("Purchase Success", "PurchaseType", purchaseType, "Message", logMsg);
    }

    public void logCampaignAction(String action) {
        log("Campaign", "Action", action);
    }

    /**
     * All twelve fields arrive already as strings, so the caller formats the dates, time and
     * position before they become parameters of one Search event.
     */
    public void logSearch(String magName, String magId, String query, String storeId, String userId,
                          String countryCode, String platform, String timestamp, String day,
                          String month, String year, String position) {
        log("Search", "MagName", magName, "MagId", magId, "Query", query, "StoreId", storeId,
                "UserId", userId, "Country", countryCode, "Platform", platform, "Timestamp", timestamp,
                "Day", day, "Month", month, "Year", year, "Position", position);
    }
}
