/*
 * Holds one process-wide IconCache, replaced each time init runs. getInstance returns null until
 * init has been called.
 */
package com.welrovan.smart.android;

import android.content.Context;

public class LauncherAppState {
    private static LauncherAppState sInstance;
    private final IconCache mIconCache;

    private LauncherAppState(Context context) {
        // The application context is used, so the cache does not keep the activity alive.
        mIconCache = new IconCache(context.getApplicationContext());
    }

    public static void init(Context context) {
        sInstance = new LauncherAppState(context);
    }

    public static LauncherAppState getInstance() {
        return sInstance;
    }

    public IconCache getIconCache() {
        return mIconCache;
    }
}
