package com.evrorex.bibliotheca.models;

/**
 * The rate that converts store prices into the user's currency, and that currency's symbol.
 */
public class ForexPrice {

    private String forexPrice;
    private String currencySymbol;

    public String getForexPrice() {
        return forexPrice;
    }

    public void setForexPrice(String forexPrice) {
        this.forexPrice = forexPrice;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }
}
