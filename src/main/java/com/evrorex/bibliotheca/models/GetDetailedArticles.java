/*
 * Wraps a list of articles. The getter hands back the same list object, so changes a caller makes
 * show here, and it is null until something fills it.
 */
package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * Recommended articles.
 */
public class GetDetailedArticles {

    private ArrayList<Articles> mArticlesList;

    public ArrayList<Articles> getmArticlesList() {
        return mArticlesList;
    }

    /**
     * An article and the magazine (mid) it comes from.
     */
    public static class Articles {

        /**
         * All four fields lack setters and can only be read.
         */
        private String title;
        private String magName;
        private String mid;
        private String img;

        public String getTitle() {
            return title;
        }

        public String getMagName() {
            return magName;
        }

        public String getMid() {
            return mid;
        }

        public String getImg() {
            return img;
        }
    }
}
