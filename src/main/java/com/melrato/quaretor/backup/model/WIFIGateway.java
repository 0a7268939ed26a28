/*
 * Holds one gateway's identity, firmware, pairing and network values as public fields of a
 * BackupModel marked CreateOrUpdatable and Deletable.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;

public class WIFIGateway extends BackupModel implements CreateOrUpdatable, Deletable {

    /**
     * FID_MAC_Key is stored apart from mac_address, and nothing in this class derives one from the
     * other.
     */
    public String FID_MAC_Key;

    public String mac_address;

    public String model_name;

    public String firmware_version;

    public String code_version;

    public String name;

    public int seq;

    public int roll;

    public boolean is_upgrading_firmware;

    public String plan_id;

    public String enroll_token;

    public String ssid;

    public String device_id;
}
