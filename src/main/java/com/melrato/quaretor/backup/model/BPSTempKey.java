/*
 * Holds a DID_TID key and serial for one auto_DID as a BackupModel marked Creatable and Deletable
 * but not updatable.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.Creatable;
import com.melrato.quaretor.backup.Deletable;

public class BPSTempKey extends BackupModel implements Creatable, Deletable {

    public String auto_DID;

    public String DID_TID_Key;

    public String DID_TID_SN;
}
