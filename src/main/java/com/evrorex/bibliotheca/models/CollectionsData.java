package com.evrorex.bibliotheca.models;

/**
 * A filter chip: a category ("cat"), a language ("lang") or a collection (empty or null
 * belongsTo).
 */
public class CollectionsData {

    private String belongsTo;
    private String code;
    private String name;
    private boolean isFirst;

    public String getBelongsTo() {
        return belongsTo;
    }

    public void setBelongsTo(String belongsTo) {
        this.belongsTo = belongsTo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }
}
