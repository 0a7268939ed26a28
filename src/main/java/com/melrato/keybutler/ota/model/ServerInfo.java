/*
 * Plain holder for a server public key, a firmware_updated value and a termination flag.
 */
package com.melrato.keybutler.ota.model;

public class ServerInfo {
    public String public_key;
    public int firmware_updated;
    public boolean is_that_manufacturer_terminated;
}
