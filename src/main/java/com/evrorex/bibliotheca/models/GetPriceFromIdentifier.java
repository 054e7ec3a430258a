/*
 * Mutable holder with paired getters and setters and no logic. Nothing is validated, so the two
 * positions can be in either order and the list can stay null. GetPriceResult has the same three
 * fields, plus a price list in place of the issue list.
 */
package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * A batch of issues to price, with the list positions the prices belong to.
 */
public class GetPriceFromIdentifier {

    /**
     * No setter checks the range, and this class does not say whether startPosition and
     * endPosition are inclusive.
     */
    private int startPosition;
    private int endPosition;
    private boolean specialIssue;
    /**
     * Null until setIssuesArrayList is called. The getter returns the stored list itself, so
     * changes made through it are seen by every holder of this object.
     */
    private ArrayList<Issues> issuesArrayList;

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public boolean isSpecialIssue() {
        return specialIssue;
    }

    public void setSpecialIssue(boolean specialIssue) {
        this.specialIssue = specialIssue;
    }

    public ArrayList<Issues> getIssuesArrayList() {
        return issuesArrayList;
    }

    public void setIssuesArrayList(ArrayList<Issues> issuesArrayList) {
        this.issuesArrayList = issuesArrayList;
    }
}
