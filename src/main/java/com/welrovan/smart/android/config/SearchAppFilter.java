package com.welrovan.smart.android.config;

import android.content.ComponentName;

/** Keeps the launcher itself out of the app search and history. */
public class SearchAppFilter {
    public boolean shouldShowApp(ComponentName cn) {
        // Only the package is compared, so every activity of that package is left out.
        return !"com.welrovan.smart.android".equals(cn.getPackageName());
    }
}
