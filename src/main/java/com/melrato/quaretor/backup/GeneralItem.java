package com.melrato.quaretor.backup;

/**
 * A single backup model to create, update, createOrUpdate or delete; class_name names its model.
 */
public class GeneralItem extends Item {
    public String class_name;
    public Object fields;
}
