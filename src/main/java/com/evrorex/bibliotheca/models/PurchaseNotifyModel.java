/*
 * Read-only bundle with getters only, so its values come from outside the class. The returned
 * lists are the stored objects, not copies. IssueDetailsHolder has matching fields with setters.
 */
package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * The purchase state after a purchase, handed to the issue list.
 */
public class PurchaseNotifyModel {

    private ArrayList<String> subscribedIssueList;
    private ArrayList<String> singleIssuePurchase;
    private UserDetails userDetails;
    private String goldStatus;

    public ArrayList<String> getSubscribedIssueList() {
        return subscribedIssueList;
    }

    public ArrayList<String> getSingleIssuePurchase() {
        return singleIssuePurchase;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public String getGoldStatus() {
        return goldStatus;
    }

}
