/*
 * Mutable record of one downloaded edition, with plain getters and setters and no checks.
 */
package com.evrorex.bibliotheca.models;

/**
 * A downloaded library edition. currentMilliTime is when it was downloaded, in milliseconds as text.
 */
public class LibraryDownload {

    private String magazineId;
    private String editionId;
    /**
     * Kept as text, so comparing or sorting by time needs Long.parseLong first. As strings, "999"
     * sorts after "1000".
     */
    private String currentMilliTime;

    public String getMagazineId() {
        return magazineId;
    }

    public void setMagazineId(String magazineId) {
        this.magazineId = magazineId;
    }

    public String getEditionId() {
        return editionId;
    }

    public void setEditionId(String editionId) {
        this.editionId = editionId;
    }

    public String getCurrentMilliTime() {
        return currentMilliTime;
    }

    public void setCurrentMilliTime(String currentMilliTime) {
        this.currentMilliTime = currentMilliTime;
    }
}
