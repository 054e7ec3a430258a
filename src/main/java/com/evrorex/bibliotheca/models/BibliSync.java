/*
 * Holds the thirteen string values of a user sync request. The constructor is the only place they
 * are set, and there are no getters or setters, so an instance stays as built.
 */
package com.evrorex.bibliotheca.models;

/**
 * The body of a user sync request.
 */
public class BibliSync {

    private String udid;
    private String app_version;
    private String country;
    private String os;
    private String lang;
    private String adid;
    private String uid;
    private String uuid;
    private String dev;
    private String app_name;
    private String ctp;
    private String storeID;
    private String app_open_count;

    /**
     * Every parameter is a String, so swapped arguments still compile and callers must keep this
     * order. The open count is passed as text too.
     */
    public BibliSync(String udid, String app_version, String country, String os, String lang, String adid,
                     String uid, String uuid, String dev, String app_name, String ctp, String storeID,
                     String app_open_count) {
        this.udid = udid;
        this.app_version = app_version;
        this.country = country;
        this.os = os;
        this.lang = lang;
        this.adid = adid;
        this.uid = uid;
        this.uuid = uuid;
        this.dev = dev;
        this.app_name = app_name;
        this.ctp = ctp;
        this.storeID = storeID;
        this.app_open_count = app_open_count;
    }
}
