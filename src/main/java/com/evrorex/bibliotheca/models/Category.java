/*
 * Holds a category's id, name and status as strings. Each setter stores its value as given and
 * each getter returns it, with no checks, so unset fields read as null.
 */
package com.evrorex.bibliotheca.models;

/**
 * A magazine category. getCategories(flag) lists the ones whose status equals the flag.
 */
public class Category {

    private String category_id;
    private String name;
    private String status;

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
