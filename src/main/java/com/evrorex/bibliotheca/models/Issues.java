package com.evrorex.bibliotheca.models;

/**
 * One edition of a magazine. downloadPercentage is "" or "0" before a download starts and "100"
 * once it is finished.
 */
public class Issues {

    private String mid;
    private String editionId;
    private String editionName;
    private String editionDescription;
    private String editionImage;
    private String editionPrice;
    private String editionPriceIdentifier;
    private String editionPublished;
    private String downloadPercentage = "";

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getEditionId() {
        return editionId;
    }

    public String getEditionName() {
        return editionName;
    }

    public String getEditionDescription() {
        return editionDescription;
    }

    public String getEditionImage() {
        return editionImage;
    }

    public String getEditionPrice() {
        return editionPrice;
    }

    public String getEditionPriceIdentifier() {
        return editionPriceIdentifier;
    }

    public String getEditionPublished() {
        return editionPublished;
    }

    // Never null: the adapters call equals on it unguarded.
    public String getDownloadPercentage() {
        return downloadPercentage == null ? "" : downloadPercentage;
    }

    public void setDownloadPercentage(String downloadPercentage) {
        this.downloadPercentage = downloadPercentage;
    }
}
