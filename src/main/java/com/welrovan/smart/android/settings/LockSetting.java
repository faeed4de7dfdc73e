package com.welrovan.smart.android.settings;

import android.content.Context;

import com.welrovan.smart.android.settings.db.AppSettingsBaseDB;

import java.util.Locale;

public class LockSetting extends AppSettingsBaseDB {
    public LockSetting(Context context) {
        // Stored under its own name, apart from the other settings.
        super(context, "_pref_screenlock");
    }

    /** The locale saved as a language tag, or the device's locale when none is saved. */
    public Locale getLocaleSaved() {
        final String tag = getString("pref_key__locale", "");
        // A language tag such as "en-US"; an empty saved value gives the device's locale.
        return tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }
}
