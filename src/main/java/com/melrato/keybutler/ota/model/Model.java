/*
 * Lock model record linking a model code name to its manufacturer's code name.
 */
package com.melrato.keybutler.ota.model;

public class Model {
    public int id;
    public String name;
    public String code_name;
    public String manufacturer_code_name;
    public boolean leash;
}
