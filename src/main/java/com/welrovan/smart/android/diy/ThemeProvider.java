/*
 * Reads the famous_apps string array resource on each call.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;

import com.welrovan.smart.android.R;

import java.util.Arrays;
import java.util.List;

public class ThemeProvider {
    /** Package names of well-known apps. */
    public static List<String> getFamousApp(Context context) {
        // Arrays.asList gives a fixed-size list, so calling add or remove on it throws.
        return Arrays.asList(context.getResources().getStringArray(R.array.famous_apps));
    }
}
