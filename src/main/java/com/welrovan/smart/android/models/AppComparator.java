/*
 * Builds a comparator that sorts AppModels by the launch numbers kept in Stats.
 */
package com.welrovan.smart.android.models;

import com.welrovan.smart.android.Stats;
import com.welrovan.smart.android.search.model.AppModel;

import java.util.Comparator;

public class AppComparator {
    /** Launched apps, most recent first, then the others by name. */
    public static Comparator<AppModel> getAppModelLaunchRecentComparator(final Stats stats) {
        return (a, b) -> {
            // b is compared before a, so higher launch numbers come first; with launches 7 and 3,
            // 7 sorts first. Apps never launched both read 0, so they tie and fall to the name
            // order.
            final int byLaunch = Long.compare(stats.getLastLaunch(b.info.componentName),
                    stats.getLastLaunch(a.info.componentName));
            return byLaunch != 0 ? byLaunch : a.name.compareToIgnoreCase(b.name);
        };
    }
}
