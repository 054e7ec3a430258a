/*
 * Plain mutable result holder with the same positions and flag as GetPriceFromIdentifier, and
 * prices where that class has issues. No method here computes anything.
 */
package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * The prices of one batch, in the order of its issues.
 */
public class GetPriceResult {

    private int startPosition;
    private int endPosition;
    private boolean specialIssue;
    /**
     * Null until setPriceArrayList is called. The setter stores the given list itself, so later
     * changes to that list show through getPriceArrayList.
     */
    private ArrayList<SingleIssuePrice> priceArrayList;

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

    public void setSpecialIssue(boolean specialIssue) {
        this.specialIssue = specialIssue;
    }

    public ArrayList<SingleIssuePrice> getPriceArrayList() {
        return priceArrayList;
    }

    public void setPriceArrayList(ArrayList<SingleIssuePrice> priceArrayList) {
        this.priceArrayList = priceArrayList;
    }
}
