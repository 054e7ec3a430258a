package com.evrorex.bibliotheca.models;

import java.util.List;

/**
 * A page of magazines with the filters (facets) that apply to the whole result. Pages are
 * zero-based.
 */
public class MagDataResponse {

    private List<MagData> hits;
    private int page;
    private int nbPages;
    private Facets fact;

    public List<MagData> getHits() {
        return hits;
    }

    public int getPage() {
        return page;
    }

    public int getNbPages() {
        return nbPages;
    }

    // Callers read the facets without a null check; each list inside may still be null.
    public Facets getFact() {
        if (fact == null) {
            fact = new Facets();
        }
        return fact;
    }

    public static class Facets {

        private List<CollectionsData> collections;
        private List<CatData> cat;
        private List<LangData> lang;

        public List<CollectionsData> getCollections() {
            return collections;
        }

        public List<CatData> getCat() {
            return cat;
        }

        public List<LangData> getLang() {
            return lang;
        }
    }
}
