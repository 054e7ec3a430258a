package com.evrorex.bibliotheca.models;

/**
 * The answer to a password change: "1" done, "-1" wrong old password.
 */
public class UserChangePassword {

    private String response;

    public String getResponse() {
        return response;
    }
}
