/*
 * Looks up this app's own package entry with flags 0 and returns its version name and code. Both
 * getters share one lookup helper, so each call asks the package manager again.
 */
package com.melrato.keybutler.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import nfc.api.general_fun.LogException;

/**
 * The installed app's version, read from the package manager. A failed lookup is logged and gives
 * "" and 0.
 */
public class AppInfos {
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A missing entry and a null versionName both give the empty string, so callers do not get
        // null from here.
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionCode is the older int field, and a failed lookup gives 0.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only logged, and null tells the getters to fall back to their
            // defaults.
            new LogException(e, "AppInfos");
            return null;
        }
    }
}
