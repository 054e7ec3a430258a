/*
 * Write-only request body with four setters and no getters, so nothing in this class reads the
 * values back.
 */
package com.evrorex.bibliotheca.models;

public class UserId {

    private String uid;
    private String udid;
    private String dev;
    private String os;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setDev(String dev) {
        this.dev = dev;
    }

    public void setOs(String os) {
        this.os = os;
    }
}
