/*
 * A language code and name, read-only here, because nothing in the class sets them.
 */
package com.evrorex.bibliotheca.models;

public class LangData {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
