/*
 * Holds an on/off state, status code and gateway link keyed by auto_DID as public fields of a
 * CreateOrUpdatable BackupModel.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;

public class WIFIInfo extends BackupModel implements CreateOrUpdatable {

    public String auto_DID;

    public boolean is_on;

    public int status;

    public boolean is_on_changed;

    public boolean gateway_paired_by_others;

    public String gateway_id;

    public boolean is_ssid_set;
}
