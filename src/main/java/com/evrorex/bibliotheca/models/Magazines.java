package com.evrorex.bibliotheca.models;

/**
 * A magazine as shown in a related-magazines row: mn is the name, an_lmi the cover image path,
 * mg the gold flag.
 */
public class Magazines {

    private String mg;
    private String mn;
    private String an_lmi;
    private String mid;

    public void setMg(String mg) {
        this.mg = mg;
    }

    public String getMn() {
        return mn;
    }

    public void setMn(String mn) {
        this.mn = mn;
    }

    public String getAn_lmi() {
        return an_lmi;
    }

    public void setAn_lmi(String an_lmi) {
        this.an_lmi = an_lmi;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }
}
