/*
 * Mutable search-result entry. Name, image path and object id have getters and setters, while the
 * gold flag is an int with only a setter.
 */
package com.evrorex.bibliotheca.search.model;

/**
 * A magazine found by a search.
 */
public class MagHit {

    private String magName;
    private String imgPath;
    private String objectID;
    /**
     * Numeric here, unlike MagData, which keeps its gold flag as a string.
     */
    private int isGold;

    public String getMagName() {
        return magName;
    }

    public void setMagName(String magName) {
        this.magName = magName;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getObjectID() {
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public void setIsGold(int isGold) {
        this.isGold = isGold;
    }
}
