/*
 * Holds the fields of a sign-in request. The device type, name and version are fixed when the
 * object is created, from android.os.Build, with the name joining manufacturer and model by a
 * comma. push_service defaults to "fcm".
 */
package com.melrato.keybutler.ota.model;

import android.os.Build;

public class SignInData {
    public String email;
    public String password;
    public String code;
    public String push_token;
    public int app_branch;
    public String app_version;
    public final String device_type = "Android";
    public final String device_name = "" + Build.MANUFACTURER + "," + Build.MODEL;
    public final String device_version = Build.VERSION.RELEASE;

    public String push_service = "fcm";

    public SignInData() {

    }
}
