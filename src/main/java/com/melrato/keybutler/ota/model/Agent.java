/*
 * Gateway agent record holding its gateway, gateway firmware, readiness flag, status values and
 * connect time.
 */
package com.melrato.keybutler.ota.model;

public class Agent {
    @Deprecated
    public String DID;
    public Gateway gateway;

    public int id;
    public boolean is_firmware_ready;
    public GatewayFirmware gateway_firmware;
    public int gateway_status;
    public int gateway_status_modified;
    public String connect_time;
}
