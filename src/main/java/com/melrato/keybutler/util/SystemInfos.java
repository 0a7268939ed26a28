package com.melrato.keybutler.util;

import android.content.Context;
import android.provider.Settings;

public class SystemInfos {
    /**
     * The device's ANDROID_ID (hex text), the same value MyApp.AssignSIMNO reads.
     */
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
