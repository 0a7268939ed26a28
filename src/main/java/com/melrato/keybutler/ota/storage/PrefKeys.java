/*
 * Package-private string constants, each spelled the same as its own name, so code in this package
 * can refer to these key strings by constant.
 */
package com.melrato.keybutler.ota.storage;

class PrefKeys {
    static final String OTA_USERNAME = "OTA_USERNAME";
    static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
    static final String IS_REGISTERED = "IS_REGISTERED";
    static final String EMAIL = "EMAIL";
    static final String TOKEN = "TOKEN";
    static final String IS_BACKEND_PRODUCTION = "IS_BACKEND_PRODUCTION";
    static final String FID = "FID";
    static final String APP_VERSION_WHILE_GCM_REGISTERED = "APP_VERSION_WHILE_GCM_REGISTERED";
    static final String IS_CUSTOM_PASSWORD = "IS_CUSTOM_PASSWORD";
    static final String PAIR_TIME = "PAIR_TIME";
}
