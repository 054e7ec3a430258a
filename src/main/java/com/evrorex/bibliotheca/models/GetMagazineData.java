/*
 * Carries ten string attributes of one magazine, with plain getters and setters. Only the
 * first-issue date getter changes what it returns, turning null into an empty string. Every other
 * getter can return null for a field that was never set.
 */
package com.evrorex.bibliotheca.models;

/**
 * The stored details of one magazine.
 */
public class GetMagazineData {

    private String mid;
    private String mag_Name;
    /**
     * Kept as text, as is isAdsupported, so callers compare strings rather than test a boolean.
     */
    private String mag_gold;
    private String isAdsupported;
    private String pcat;
    private String scat;
    private String pubId;
    private String originCode;
    private String magLanguage;
    private String and_first_issue_date;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMag_Name() {
        return mag_Name;
    }

    public void setMag_Name(String mag_Name) {
        this.mag_Name = mag_Name;
    }

    public String getMag_gold() {
        return mag_gold;
    }

    public void setMag_gold(String mag_gold) {
        this.mag_gold = mag_gold;
    }

    public String getIsAdsupported() {
        return isAdsupported;
    }

    public void setIsAdsupported(String isAdsupported) {
        this.isAdsupported = isAdsupported;
    }

    public String getPcat() {
        return pcat;
    }

    public void setPcat(String pcat) {
        this.pcat = pcat;
    }

    public String getScat() {
        return scat;
    }

    public void setScat(String scat) {
        this.scat = scat;
    }

    public String getPubId() {
        return pubId;
    }

    public void setPubId(String pubId) {
        this.pubId = pubId;
    }

    public String getOriginCode() {
        return originCode;
    }

    public void setOriginCode(String originCode) {
        this.originCode = originCode;
    }

    public String getMagLanguage() {
        return magLanguage;
    }

    public void setMagLanguage(String magLanguage) {
        this.magLanguage = magLanguage;
    }

    // Never null: paging compares it with the last issue's publish date.
    public String getAnd_first_issue_date() {
        return and_first_issue_date == null ? "" : and_first_issue_date;
    }

    /**
     * A null stored here still reads back as an empty string, so callers of the getter cannot tell
     * a missing date from an empty one.
     */
    public void setAnd_first_issue_date(String and_first_issue_date) {
        this.and_first_issue_date = and_first_issue_date;
    }
}
