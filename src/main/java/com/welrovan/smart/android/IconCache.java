/*
 * Draws each activity's icon into a bitmap the first time it is asked for, then returns that same
 * bitmap for later requests for the component. The icon comes from PackageManager, or the default
 * activity icon when the component can't be found. The map only grows, so an icon stays as first
 * drawn for the life of the cache.
 */
package com.welrovan.smart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/** Activity icons drawn to bitmaps, kept once drawn. */
public class IconCache {
    private final Context mContext;
    /**
     * Keyed by component, so a hit skips PackageManager and drawing entirely.
     */
    private final Map<ComponentName, Bitmap> mIcons = new HashMap<>();

    IconCache(Context context) {
        mContext = context;
    }

    /**
     * The map is a plain HashMap; the lock makes the lookup and the put one step, so each
     * component is drawn once even with several callers.
     */
    public synchronized Bitmap getIconByComponent(ComponentName cn) {
        Bitmap icon = mIcons.get(cn);
        if (icon == null) {
            final PackageManager pm = mContext.getPackageManager();
            Drawable drawable;
            try {
                drawable = pm.getActivityIcon(cn);
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown component still gets an icon, and that default icon is then cached
                // under the component.
                drawable = pm.getDefaultActivityIcon();
            }
            // Drawables with no intrinsic size report -1, and createBitmap rejects a width or
            // height of zero or less, so both are clamped to at least 1.
            final int width = Math.max(drawable.getIntrinsicWidth(), 1);
            final int height = Math.max(drawable.getIntrinsicHeight(), 1);
            icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bounds must match the bitmap, or the drawable paints at whatever bounds it had
            // before.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(icon));
            mIcons.put(cn, icon);
        }
        return icon;
    }
}
