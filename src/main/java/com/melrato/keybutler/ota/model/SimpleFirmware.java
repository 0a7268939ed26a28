/*
 * Plain holder for a firmware file's URL, version, description, model and beta flag.
 */
package com.melrato.keybutler.ota.model;

public class SimpleFirmware {

    public static final String NOT_FOUND = "NOT_FOUND";
    public String file_url;
    public String version;
    public String description;
    public String model;
    public  boolean is_beta;
}
