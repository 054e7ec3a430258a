package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * A titled row of articles on the home screen. Its type and show-more flag are not used here.
 */
public class HomeSection {

    private String title;
    private String subTitle;
    private ArrayList<GetDetailedArticles.Articles> articlesList;

    public HomeSection(String title, String subTitle, int type, ArrayList<GetDetailedArticles.Articles> articlesList, boolean showMore) {
        this.title = title;
        this.subTitle = subTitle;
        this.articlesList = articlesList;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    // May be null when the server sent no articles.
    public ArrayList<GetDetailedArticles.Articles> getArticlesList() {
        return articlesList;
    }
}
