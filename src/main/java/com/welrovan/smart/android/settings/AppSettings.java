/*
 * Process-wide AppSettings instance, made by init and read through get, which returns null before
 * init.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;

import com.welrovan.smart.android.settings.db.AppSettingsBaseDB;

import java.util.List;

public class AppSettings extends AppSettingsBaseDB {
    private static AppSettings sInstance;

    private AppSettings(Context context) {
        super(context);
    }

    /** Creates the instance once for the application that the context belongs to. */
    public static void init(Context context) {
        // The instance is remade whenever the application context differs from the stored one, for
        // example when a new Application is created, as in a test.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            sInstance = new AppSettings(context);
        }
    }

    public static AppSettings get() {
        return sInstance;
    }

    public List<String> getHiddenAppsList() {
        // The hidden apps are read as a string list under this preference key.
        return getStringList("pref_key__hidden_apps_list");
    }
}
