/*
 * Mutable user row with a getter and a setter for each of its eight text fields and no checks, so
 * whatever is set is stored as given.
 */
package com.evrorex.bibliotheca.models;

/**
 * The stored user row. A guest has an empty or "0" user id.
 */
public class UserDetails {

    /**
     * A guest test must also cover an unset field, because this starts out null, for example
     * userID == null || userID.isEmpty() || "0".equals(userID). Integer.parseInt would throw on
     * the empty string.
     */
    private String userID;
    private String uuID;
    private String usrFName;
    private String usrEmail;
    private String ageRating;
    private String storeID;
    private String country_Code;
    /**
     * A flag kept as text rather than a boolean, so callers compare its string value.
     */
    private String isFBUser;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUuID() {
        return uuID;
    }

    public void setUuID(String uuID) {
        this.uuID = uuID;
    }

    public String getUsrFName() {
        return usrFName;
    }

    public void setUsrFName(String usrFName) {
        this.usrFName = usrFName;
    }

    public String getUsrEmail() {
        return usrEmail;
    }

    public void setUsrEmail(String usrEmail) {
        this.usrEmail = usrEmail;
    }

    public String getAgeRating() {
        return ageRating;
    }

    public void setAgeRating(String ageRating) {
        this.ageRating = ageRating;
    }

    public String getStoreID() {
        return storeID;
    }

    public void setStoreID(String storeID) {
        this.storeID = storeID;
    }

    public String getCountry_Code() {
        return country_Code;
    }

    public void setCountry_Code(String country_Code) {
        this.country_Code = country_Code;
    }

    public String getIsFBUser() {
        return isFBUser;
    }

    public void setIsFBUser(String isFBUser) {
        this.isFBUser = isFBUser;
    }

}
