/*
 * Builds a holder that pairs an installed package's icon and display label, both looked up through
 * the PackageManager, with a caller-supplied savings count. The constructor is private, so
 * instances come only from the static factory. The factory returns null when either lookup fails,
 * so callers must check for null before using the getters.
 */
package com.lanretro.android.wifisecurity.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Class to store information for app's saving, which contains icon, name, and
 * the savings.
 *
 */
public class AppSavingsInfo {
    private static final String TAG = "AppSavingsInfo";

    private Drawable mAppIcon = null;
    private String mAppName = null;
    private long mAppSavings = 0;

    private AppSavingsInfo() {
    }

    public static final int ONE_K = 1024;
    public static final int ONE_M = 1024 * 1024;

    /**
     * Looks up the icon first and then the label. If either lookup throws NameNotFoundException,
     * it logs and returns null instead of a half-filled object. A null context fails at once with
     * NullPointerException, and the savings value is stored as given with no range check.
     */
    public static AppSavingsInfo getAppNameWithIcon(Context context, final String packageName, long savings) {
        if (context == null) {
            throw new NullPointerException("NULL context");
        }

        AppSavingsInfo appSavingInfo = null;
        Drawable icon = null;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "can not find package name when query icon.");
            // appSavingInfo is still null at this point, so an unknown package yields null.
            return appSavingInfo;
        }

        String appName = null;
        try {

            // Flags of 0 request only the basic ApplicationInfo, which is enough to resolve the
            // label.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);

            appName  = context.getPackageManager().getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "can not find package name when query app label.");
            return appSavingInfo;
        }

        // The object is created only after both lookups have succeeded, so a returned instance
        // always carries the fetched name and icon.
        appSavingInfo = new AppSavingsInfo();
        appSavingInfo.mAppIcon = icon;
        appSavingInfo.mAppName = appName;
        appSavingInfo.mAppSavings = savings;

        return appSavingInfo;
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public String getAppName() {
        return mAppName;
    }

    public long getAppSavings() {
        return mAppSavings;
    }
}
