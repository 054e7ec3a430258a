package com.evrorex.bibliotheca.search.model.discoverpages;

/**
 * A page of an issue that matches the query; highLight is the matching text.
 */
public class Page {

    private int page;
    private String highLight;

    public int getPage() {
        return page;
    }

    public String getHighLight() {
        return highLight;
    }
}
