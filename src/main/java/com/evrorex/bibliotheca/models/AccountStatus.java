package com.evrorex.bibliotheca.models;

/**
 * The account (subscription) state of a user.
 */
public class AccountStatus {

    private String status;
    private String subscription;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getSubscription() {
        return subscription;
    }

    public String getMessage() {
        return message;
    }
}
