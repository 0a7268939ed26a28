package com.melrato.keybutler.ota.model;

/**
 * The newest app, as /api/download/apk/latest/ returns it.
 */
public class APK {
    public String version;
    public String description;
}
