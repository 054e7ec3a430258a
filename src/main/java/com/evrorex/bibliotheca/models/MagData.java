/*
 * Read-only listing entry with no setters. Every value, including the gold flag and the age
 * rating, is text, so callers compare strings rather than numbers.
 */
package com.evrorex.bibliotheca.models;

/**
 * One magazine in a library or category listing.
 */
public class MagData {

    private String magName;
    private String imgPath;
    private String objectID;
    private String isGold;
    private String ageRat;

    public String getMagName() {
        return magName;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getObjectID() {
        return objectID;
    }

    public String getIsGold() {
        return isGold;
    }

    public String getAgeRat() {
        return ageRat;
    }
}
