package com.evrorex.bibliotheca.search.model.discoverpages;

import java.util.List;

/**
 * An issue whose pages match the query. fIn is how many page buttons to show (1, 2 or 3); any
 * other value shows three plus a "more" link. clickedPage is set on the device, not sent.
 */
public class Hit {

    private List<Page> pages;
    private MagDetails magDetails;
    private Issue issue;
    private int fIn;
    private int clickedPage;

    public List<Page> getPages() {
        return pages;
    }

    public MagDetails getMagDetails() {
        return magDetails;
    }

    public Issue getIssue() {
        return issue;
    }

    public int getFIn() {
        return fIn;
    }

    public int getClickedPage() {
        return clickedPage;
    }

    public void setClickedPage(int clickedPage) {
        this.clickedPage = clickedPage;
    }

    public static class MagDetails {

        private String magId;
        private String magName;

        public String getMagId() {
            return magId;
        }

        public String getMagName() {
            return magName;
        }
    }

    public static class Issue {

        private String issId;
        private String issName;
        private String img;

        public String getIssId() {
            return issId;
        }

        public String getIssName() {
            return issName;
        }

        public String getImg() {
            return img;
        }
    }
}
