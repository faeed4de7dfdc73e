/*
 * Lists the launchable apps. AllAppsList asks PackageManager for every MAIN/LAUNCHER activity on
 * each call and wraps each one in a new AppModel. Nothing is cached between calls.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovan.smart.android.search.model.AppModel;

import java.util.ArrayList;
import java.util.List;

public class LauncherModel {
    public final AllAppsList mBgAllAppsList;

    public LauncherModel(Context context) {
        // The application context is kept, not the activity.
        mBgAllAppsList = new AllAppsList(context.getApplicationContext());
    }

    /** The installed apps that the launcher can start. */
    public static class AllAppsList {
        private final Context mContext;

        AllAppsList(Context context) {
            mContext = context;
        }

        /** One new AppModel for each launchable activity. */
        public List<AppModel> getAllAppModels() {
            final PackageManager pm = mContext.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            final List<AppModel> models = new ArrayList<>();
            // Query flags are 0, so the result has only what PackageManager matches by default. It
            // may be an empty list.
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                // The component is built from the package and the activity class name, the same
                // pair Launcher.launchApp targets.
                final ComponentName cn = new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name);
                // loadLabel falls back to other names when the activity has no label of its own.
                models.add(new AppModel(new AppInfo(cn, info.loadLabel(pm))));
            }
            return models;
        }
    }
}
