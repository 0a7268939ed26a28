/*
 * Carries key and serial strings plus a rename flag as public BackupModel fields, with no methods.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

public class BPSAdmin extends BackupModel {

    public String auto_DID;

    public String auto_FID;

    public String DID_FID_Key;

    public String DID_FID_SN;

    public boolean is_name_changed;
}
