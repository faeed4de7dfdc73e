package com.welrovan.smart.android.search.model;

/** A device setting that can be switched on and off, such as Wi-Fi. */
public class TogglesModel extends BaseModel {
    /**
     * Built like any BaseModel, so a toggle is found by its name.
     */
    public TogglesModel(String id, String name) {
        super(id, name);
    }
}
