package com.evrorex.bibliotheca.models;

/**
 * A server answer that is only a flag; "1" means success.
 */
public class Flag {

    private String flag;

    public String getFlag() {
        return flag;
    }
}
