/*
 * Links a DID to a DID_FID_SN string and an FID as public fields of a CreateOrUpdatable
 * BackupModel.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSLatestSnFid extends BackupModel implements CreateOrUpdatable {

    public String DID;

    public String DID_FID_SN;

    public String FID;
}
