/*
 * Holds a country code, a currency code and two rates as strings, with plain getters and setters
 * that do no parsing or checks.
 */
package com.evrorex.bibliotheca.models;

/**
 * An exchange rate for a country's currency. dcr is the rate prices are multiplied by.
 */
public class Forex {

    private String countryCode;
    private String currencyCode;
    /**
     * Kept as text, so any multiplication needs it parsed to a number first; a null or non-numeric
     * value is not caught here.
     */
    private String dcr;
    private String rate;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getDcr() {
        return dcr;
    }

    public void setDcr(String dcr) {
        this.dcr = dcr;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}
