/*
 * Holds a roll and a seq number for one FID and DID pair as public fields of a CreateOrUpdatable
 * BackupModel.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSLatestRollSeq extends BackupModel implements CreateOrUpdatable {

    public String FID;

    public String DID;

    public int roll;

    public int seq;
}
