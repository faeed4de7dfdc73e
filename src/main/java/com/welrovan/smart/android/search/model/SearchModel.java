package com.welrovan.smart.android.search.model;

/** An entry that acts on the query itself, such as searching the web for it. */
public class SearchModel extends BaseModel {
    public String query;
    public String url;

    public SearchModel() {
    }

    /**
     * Unlike BaseModel(id, name), leaves nameNormalized null, and Provider.getResults skips such
     * models.
     */
    public SearchModel(String id, String query, String name, String url) {
        this.id = id;
        this.query = query;
        this.name = name;
        this.url = url;
    }
}
