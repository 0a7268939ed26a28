/*
 * Holds one account's values as public fields on a BackupModel marked CreateOrUpdatable, with no
 * methods or checks of its own.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSAccount extends BackupModel implements CreateOrUpdatable {

    public String FID;

    public String name;

    public String email;

    public String nick_name;

    public int type;

    public String code;
}
