package com.evrorex.bibliotheca.models;

/**
 * The answer to a user sync: status is Success, Refresh (with a new user_token), Logout or
 * Failure.
 */
public class CheckSyncResponse {

    private String status;
    private String user_token;

    public String getStatus() {
        return status;
    }

    public String getUser_token() {
        return user_token;
    }
}
