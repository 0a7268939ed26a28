/*
 * Gateway firmware record with its model, version, is_1_to_many flag and max_lock_count.
 */
package com.melrato.keybutler.ota.model;

public class GatewayFirmware {
    public int id;
    public String model_name;
    public String description;
    public String version;
    public boolean is_1_to_many;
    public int max_lock_count;
}
