package com.evrorex.bibliotheca.models;

/**
 * The library card of a signed-in user. The fields are read directly.
 */
public class LibUser {

    public String libId;
    public String libName;
    public String userId;
    public String barCode;
}
