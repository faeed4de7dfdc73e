package com.welrovan.smart.android;

import android.content.ComponentName;

/** An activity that the launcher can start. */
public class AppInfo {
    /**
     * The activity to start; IconCache keys icons by it and Stats keys launches by its flattened
     * form.
     */
    public final ComponentName componentName;
    public final CharSequence title;

    public AppInfo(ComponentName componentName, CharSequence title) {
        this.componentName = componentName;
        this.title = title;
    }
}
