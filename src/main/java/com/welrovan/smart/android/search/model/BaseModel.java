package com.welrovan.smart.android.search.model;

import com.welrovan.smart.android.search.normalizer.StringNormalizer;

public class BaseModel {
    public String id;
    public String name;
    /** The name in lower case without accents, which searches match against. */
    public String nameNormalized;
    /** The name as shown, with the parts that matched a query in braces. */
    public String displayName;
    /**
     * Set by a provider for each query; ModelComparator puts higher values first.
     */
    public int relevance;

    /**
     * Leaves every field null; a subclass using it sets what it needs.
     */
    public BaseModel() {
    }

    public BaseModel(String id, String name) {
        this.id = id;
        this.name = name;
        this.nameNormalized = StringNormalizer.normalize(name);
        this.displayName = name;
    }
}
