package com.evrorex.bibliotheca.models;

/**
 * The display price of one issue. An empty price marks the issue as free.
 */
public class SingleIssuePrice {

    private String price = "";
    private boolean paymentThroughGoogle;

    public String getPrice() {
        return price == null ? "" : price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPaymentThroughGoogle(boolean paymentThroughGoogle) {
        this.paymentThroughGoogle = paymentThroughGoogle;
    }
}
