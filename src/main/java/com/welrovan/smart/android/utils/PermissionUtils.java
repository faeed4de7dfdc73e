package com.welrovan.smart.android.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class PermissionUtils {
    /** Whether the app may write system settings. */
    public static boolean canWrite(Context context) {
        // Before Android 6.0 this permission was granted at install, so writing counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }
}
