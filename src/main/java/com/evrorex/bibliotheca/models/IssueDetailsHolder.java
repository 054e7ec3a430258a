/*
 * Mutable carrier that groups the issues, their prices, the user's purchase and subscription
 * lists, the gold status, user details, magazine metadata and a forex price so they travel
 * together. Every field except geoBasedGoldUser has a getter and a setter. None of them checks or
 * copies its value, and every reference starts out null.
 */
package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * Everything the issue list needs at once. The price list is read by the same index as the
 * issue list, so it must be at least as long.
 */
public class IssueDetailsHolder {

    private ArrayList<Issues> issueList;
    /**
     * Null until set. Reads use the issue index, so with 30 issues this list needs at least 30
     * entries; otherwise get(29) throws IndexOutOfBoundsException.
     */
    private ArrayList<SingleIssuePrice> issuePriceList;
    private String goldStatus;
    private UserDetails userDetails;
    private GetMagazineData metaData;
    /**
     * This list and the next are null until set. Each setter stores the list object itself, so
     * later changes by the caller show through the getters.
     */
    private ArrayList<String> subscribedIssueListArray;
    private ArrayList<String> singleIssuePurchasedList;
    private ForexPrice forexPrice;
    /**
     * There is no setter here, so the value stays false unless something fills the field
     * reflectively.
     */
    private boolean geoBasedGoldUser;

    public ArrayList<Issues> getIssueList() {
        return issueList;
    }

    public void setIssueList(ArrayList<Issues> issueList) {
        this.issueList = issueList;
    }

    public ArrayList<SingleIssuePrice> getIssuePriceList() {
        return issuePriceList;
    }

    public void setIssuePriceList(ArrayList<SingleIssuePrice> issuePriceList) {
        this.issuePriceList = issuePriceList;
    }

    public String getGoldStatus() {
        return goldStatus;
    }

    public void setGoldStatus(String goldStatus) {
        this.goldStatus = goldStatus;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    public GetMagazineData getMetaData() {
        return metaData;
    }

    public void setMetaData(GetMagazineData metaData) {
        this.metaData = metaData;
    }

    public ArrayList<String> getSubscribedIssueListArray() {
        return subscribedIssueListArray;
    }

    public void setSubscribedIssueListArray(ArrayList<String> subscribedIssueListArray) {
        this.subscribedIssueListArray = subscribedIssueListArray;
    }

    public ArrayList<String> getSingleIssuePurchasedList() {
        return singleIssuePurchasedList;
    }

    public void setSingleIssuePurchasedList(ArrayList<String> singleIssuePurchasedList) {
        this.singleIssuePurchasedList = singleIssuePurchasedList;
    }

    public ForexPrice getForexPrice() {
        return forexPrice;
    }

    public void setForexPrice(ForexPrice forexPrice) {
        this.forexPrice = forexPrice;
    }

    public boolean isGeoBasedGoldUser() {
        return geoBasedGoldUser;
    }

}
