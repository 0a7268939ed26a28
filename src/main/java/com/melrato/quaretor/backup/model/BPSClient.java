/*
 * Holds one client's keys, state and access-right values as public fields of a BackupModel marked
 * Creatable, CreateOrUpdatable and Deletable.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.Creatable;
import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;

public class BPSClient extends BackupModel implements Creatable, CreateOrUpdatable, Deletable {

    /**
     * Each constant's text is exactly the name of a field of this class (is_suspended, state,
     * dec_access_right), so renaming one of those fields means changing its constant too.
     */
    public static class PropertyName {
        public static final String is_suspended = "is_suspended";
        public static final String state = "state";
        public static final String dec_access_right = "dec_access_right";
    }

    public String auto_DID;

    public String auto_FID;

    public String DID_FID_Key;

    public String DID_FID_SN;

    public String DID_TID_Key;

    public int type;

    public int state;

    public String enc_access_right;

    public String dec_access_right;

    public int create_date;

    public String enc_suspend_value;

    public boolean is_suspended;

    public boolean update_access_right;

    public boolean one_time_used;
}
