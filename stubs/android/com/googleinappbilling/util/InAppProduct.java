// Stand-in for the Google Play in-app billing helper library (com.googleinappbilling.util), which
// is not part of this project and whose store is not reachable from this build: it knows no
// products and never takes a payment, so every purchase flow ends unpaid.
package com.googleinappbilling.util;

/** A product the store sells, with the store's price text. */
public final class InAppProduct {

    private final String price;

    public InAppProduct(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
