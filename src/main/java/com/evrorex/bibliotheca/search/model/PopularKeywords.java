package com.evrorex.bibliotheca.search.model;

/**
 * A search term that many readers use.
 */
public class PopularKeywords {

    private String keyword;

    public String getKeyword() {
        return keyword;
    }
}
