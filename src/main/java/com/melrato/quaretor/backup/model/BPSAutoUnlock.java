/*
 * Stores auto-unlock settings for one auto_DID as public fields of a CreateOrUpdatable
 * BackupModel; it has no methods.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSAutoUnlock extends BackupModel implements CreateOrUpdatable {

    public String auto_DID;

    public boolean is_on;

    public int threshold;

    public int mode;

    /**
     * Latitude, longitude and radius are strings, not numbers, so any numeric use must parse them
     * first.
     */
    public String latitude;

    public String longitude;

    public String radius;

    public boolean is_vibrate;

    public String temp_locking_delay;

    public boolean trigger_by_location;
}
