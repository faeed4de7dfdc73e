/*
 * Process-wide search settings: init makes the instance, and get returns it, or null before init.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrovan.smart.android.settings.db.AppSettingsBaseDB;

import java.util.List;

public class SearchSettings extends AppSettingsBaseDB {
    private static SearchSettings sInstance;

    private SearchSettings(Context context) {
        // An empty name keeps the copies in the package's default preferences.
        super(context, "");
    }

    /** Creates the instance once for the application that the context belongs to. */
    public static void init(Context context) {
        // The instance is kept while the application context matches, so repeated onCreate calls
        // reuse it.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            sInstance = new SearchSettings(context);
        }
    }

    public static SearchSettings get() {
        return sInstance;
    }

    public int maxSearchResult() {
        // The result limit defaults to 5 when nothing is saved; Launcher passes it as the history
        // size.
        return getInt("pref_key__max_search_result", 5);
    }

    /**
     * Reads the excluded components as a string list; excludeAppInSearch below writes it under the
     * same key.
     */
    public List<String> excludeAppInSearch() {
        return getStringList("pref_key__exclude_app_in_search");
    }

    public void excludeAppInSearch(Context context, List<String> flattenedComponents) {
        setStringList("pref_key__exclude_app_in_search", flattenedComponents);
    }

    public SharedPreferences getDefaultPreferences() {
        // Returns the raw preferences behind these settings, for code that reads keys this class
        // has no getter for.
        return _prefApp;
    }
}
