package com.evrorex.bibliotheca.models;

/**
 * The account (subscription) state of a user.
 */
public class AccountStatus {

    private String subscription;
    private String message;

    public String getSubscription() {
        return subscription;
    }

    public String getMessage() {
        return message;
    }
}
