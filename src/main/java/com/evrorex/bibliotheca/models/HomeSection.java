package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * A titled row of articles on the home screen.
 */
public class HomeSection {

    private String title;
    private String subTitle;
    private int type;
    private ArrayList<GetDetailedArticles.Articles> articlesList;
    private boolean showMore;

    public HomeSection(String title, String subTitle, int type, ArrayList<GetDetailedArticles.Articles> articlesList, boolean showMore) {
        this.title = title;
        this.subTitle = subTitle;
        this.type = type;
        this.articlesList = articlesList;
        this.showMore = showMore;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getType() {
        return type;
    }

    // May be null when the server sent no articles.
    public ArrayList<GetDetailedArticles.Articles> getArticlesList() {
        return articlesList;
    }
}
