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

    public void setEditionId(String editionId) {
        this.editionId = editionId;
    }

    public String getEditionName() {
        return editionName;
    }

    public void setEditionName(String editionName) {
        this.editionName = editionName;
    }

    public String getEditionDescription() {
        return editionDescription;
    }

    public void setEditionDescription(String editionDescription) {
        this.editionDescription = editionDescription;
    }

    public String getEditionImage() {
        return editionImage;
    }

    public void setEditionImage(String editionImage) {
        this.editionImage = editionImage;
    }

    public String getEditionPrice() {
        return editionPrice;
    }

    public void setEditionPrice(String editionPrice) {
        this.editionPrice = editionPrice;
    }

    public String getEditionPriceIdentifier() {
        return editionPriceIdentifier;
    }

    public void setEditionPriceIdentifier(String editionPriceIdentifier) {
        this.editionPriceIdentifier = editionPriceIdentifier;
    }

    public String getEditionPublished() {
        return editionPublished;
    }

    public void setEditionPublished(String editionPublished) {
        this.editionPublished = editionPublished;
    }

    // Never null: the adapters call equals on it unguarded.
    public String getDownloadPercentage() {
        return downloadPercentage == null ? "" : downloadPercentage;
    }

    public void setDownnloadPercentage(String downloadPercentage) {
        this.downloadPercentage = downloadPercentage;
    }
}
