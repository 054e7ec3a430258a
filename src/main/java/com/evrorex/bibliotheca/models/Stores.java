package com.evrorex.bibliotheca.models;

/**
 * A store and the country it serves.
 */
public class Stores {

    private String country_code;
    private String store_name;

    public String getCountry_code() {
        return country_code;
    }

    public String getStore_name() {
        return store_name;
    }
}
