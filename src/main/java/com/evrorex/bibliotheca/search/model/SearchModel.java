/*
 * Write-only search request: it has setters only, and nothing in the class reads the values back.
 */
package com.evrorex.bibliotheca.search.model;

/**
 * The parameters of a magazine search.
 */
public class SearchModel {

    /**
     * A primitive, so it holds 0 rather than being absent when never set.
     */
    private int hitsPerPage;
    private String pt;
    /**
     * Boxed, so unlike hitsPerPage it stays null when never set, and a null-skipping serialiser
     * would leave it out.
     */
    private Integer page;
    private String query;
    private String age_rating;
    private String country;
    private String ad;
    private String ctp;

    public void setHitsPerPage(int hitsPerPage) {
        this.hitsPerPage = hitsPerPage;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setAge_rating(String age_rating) {
        this.age_rating = age_rating;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setAd(String ad) {
        this.ad = ad;
    }

    public void setCtp(String ctp) {
        this.ctp = ctp;
    }
}
