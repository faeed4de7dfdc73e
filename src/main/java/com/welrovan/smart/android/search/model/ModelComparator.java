package com.welrovan.smart.android.search.model;

import java.util.Comparator;

/** Orders models by relevance, highest first. */
public class ModelComparator implements Comparator<BaseModel> {
    @Override
    public int compare(BaseModel a, BaseModel b) {
        // b before a gives descending order; equal relevance compares as 0.
        return Integer.compare(b.relevance, a.relevance);
    }
}
