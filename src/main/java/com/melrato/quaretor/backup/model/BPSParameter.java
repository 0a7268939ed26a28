/*
 * Holds six boolean flags and one string key as public fields of a CreateOrUpdatable BackupModel;
 * all flags start false and the key null.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSParameter extends BackupModel implements CreateOrUpdatable {

    public boolean upload_diagnosis_logs;

    public boolean maker_channel_self_unlocking;

    public boolean maker_channel_access_denied;

    public boolean is_lock_list_tutorial_showed;

    public boolean let_cloud_manage_phone_clients;

    public boolean alert_card_deleting;

    public String maker_channel_key;
}
