/*
 * Names one property of one table instance, with a modified time in milliseconds and two sync
 * flags, as a CreateOrUpdatable, Deletable BackupModel.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;

public class BPSPropertyInfo extends BackupModel implements CreateOrUpdatable, Deletable {

    public String table_name;

    public String instance_id;

    /**
     * Empty string, not null, when a record sets only instance_id.
     */
    public String instance_id_2 = "";

    public String property_name;

    public long modified_in_millis;

    public boolean require_sync_to_user;

    public boolean require_sync_to_lock;
}
