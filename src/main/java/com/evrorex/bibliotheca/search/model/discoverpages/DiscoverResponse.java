package com.evrorex.bibliotheca.search.model.discoverpages;

import java.util.List;

/**
 * The matching pages of one issue.
 */
public class DiscoverResponse {

    private List<Hit> hits;

    public List<Hit> getHits() {
        return hits;
    }
}
