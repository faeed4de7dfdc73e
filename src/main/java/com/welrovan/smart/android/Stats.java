package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

/** The launch history: for each launched app, the number of the launch that last started it. */
public class Stats {
    /**
     * A global launch counter; each app's key stores the counter at its launch, so a higher value
     * means a later launch.
     */
    private static final String LAST_LAUNCH = "last_launch";
    private final SharedPreferences mPrefs;

    public Stats(Context context) {
        mPrefs = context.getSharedPreferences("launch_stats", Context.MODE_PRIVATE);
    }

    public void recordLaunch(ComponentName cn) {
        // The first launch ever gets 1, which leaves 0 for never launched.
        final long launch = mPrefs.getLong(LAST_LAUNCH, 0) + 1;
        mPrefs.edit().putLong(LAST_LAUNCH, launch).putLong(cn.flattenToString(), launch).apply();
    }

    /** The number of the app's last launch, higher for later ones; 0 when it was never launched. */
    public long getLastLaunch(ComponentName cn) {
        return mPrefs.getLong(cn.flattenToString(), 0);
    }

    /** How many distinct apps have launch history. */
    public int getHistoryCount() {
        // Every key except LAST_LAUNCH is an app, so that one key is subtracted; 0 when nothing
        // was launched yet.
        return Math.max(mPrefs.getAll().size() - 1, 0);
    }
}
