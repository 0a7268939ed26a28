/*
 * One log entry as public fields of a CreateOrUpdatable BackupModel, carrying an int event code
 * with its serial strings.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSLog extends BackupModel implements CreateOrUpdatable {

    public String DID_FID_SN;

    public String auto_DID;

    public String FID;

    public String SN;

    public int event;

    /**
     * time is a string here, unlike the int create_date of the event records.
     */
    public String time;

    public String adjust_flag;

    public String additional_data;

    public int initiator;

    public String sub_SN;
}
