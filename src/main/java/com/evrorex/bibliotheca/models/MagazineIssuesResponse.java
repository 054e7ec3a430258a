package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * A page of a magazine's issues (20 a page, newest first) with the magazine, the gold status and
 * the edition ids the user owns.
 */
public class MagazineIssuesResponse {

    private GetMagazineData magazine;
    private ArrayList<Issues> issues;
    private String gold_status;
    private ArrayList<String> subscribed;
    private ArrayList<String> purchased;
    private String currency_symbol;

    public GetMagazineData getMagazine() {
        return magazine;
    }

    public ArrayList<Issues> getIssues() {
        return issues;
    }

    public String getGold_status() {
        return gold_status;
    }

    public ArrayList<String> getSubscribed() {
        return subscribed;
    }

    public ArrayList<String> getPurchased() {
        return purchased;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }
}
