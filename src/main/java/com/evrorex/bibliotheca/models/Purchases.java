/*
 * Mutable collection entry with paired getters and setters and no logic. Each value is stored
 * exactly as given, with no trimming or validation.
 */
package com.evrorex.bibliotheca.models;

/**
 * A magazine in the user's collection (favourites).
 */
public class Purchases {

    private String magId;
    private String magName;
    private String magLang;
    /**
     * Kept as text, as in UserDetails and LoginResponse, so callers compare it as a string.
     */
    private String ageRating;

    public String getMagId() {
        return magId;
    }

    public void setMagId(String magId) {
        this.magId = magId;
    }

    public String getMagName() {
        return magName;
    }

    public void setMagName(String magName) {
        this.magName = magName;
    }

    public String getMagLang() {
        return magLang;
    }

    public void setMagLang(String magLang) {
        this.magLang = magLang;
    }

    public String getAgeRating() {
        return ageRating;
    }

    public void setAgeRating(String ageRating) {
        this.ageRating = ageRating;
    }
}
