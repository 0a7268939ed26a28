/*
 * Holds the fields of a sign-up request and builds its device fields from android.os.Build, as
 * SignInData does. Unlike SignInData, push_service defaults to "gcm" and push_token starts empty.
 */
package com.melrato.keybutler.ota.model;

import android.os.Build;

public class SignUpData {
    public String email;
    public String password;
    public String code;
    public boolean custom_password;
    public final String public_key;
    public String push_token = "";
    public int app_branch;
    public final String device_type = "Android";
    public final String device_name = "" + Build.MANUFACTURER + "," + Build.MODEL;
    public final String device_version = Build.VERSION.RELEASE;

    public String push_service = "gcm";
    public String app_username;
    public boolean backup;
    public String app_version;

    public SignUpData() {
        // public_key is final and set only here, so every instance carries an empty key that
        // cannot be changed later.
        public_key = "";
    }
}
