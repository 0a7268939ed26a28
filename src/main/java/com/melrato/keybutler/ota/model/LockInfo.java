/*
 * Basic lock record built from DID, name and MAC address.
 */
package com.melrato.keybutler.ota.model;

public class LockInfo {
    public String DID;
    public String name;
    public String country;
    public String mac_address;
    public int status;
    public int status_modified;
    public String firmware_version;
    public String login_hash;
    public String rolling_number;

    /**
     * Only DID, name and mac_address are set; the other fields stay null or 0.
     */
    public LockInfo(String DID, String name, String mac_address) {
        this.DID = DID;
        this.name = name;
        this.mac_address = mac_address;
    }
}
