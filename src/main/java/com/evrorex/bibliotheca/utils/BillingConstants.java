/*
 * Product id strings must match the ids set up in the store listing character for character; after
 * any change, a query for that id finds no product.
 */
package com.evrorex.bibliotheca.utils;

/**
 * In-app product ids of the Play store listing.
 */
public class BillingConstants {

    public static final String PRODUCT_ID = "com.evrorex.bibliotheca.familyplan";
    public static final String GOLD_TAPJOY_SKU = "com.evrorex.bibliotheca.gold.tapjoy";
    public static final String GOLD_MONTHLY_SKU = "com.evrorex.bibliotheca.gold.monthly";
    public static final String GOLD_YEARLY_SKU = "com.evrorex.bibliotheca.gold.yearly";
    public static final String TAPJOY_ID = "evrorex_tapjoy";
}
