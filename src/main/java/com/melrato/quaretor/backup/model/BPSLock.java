/*
 * Holds the full set of one lock's settings and status as public fields of a BackupModel marked
 * Updatable and Deletable, with no methods. A few fields start with non-zero defaults, so a fresh
 * instance is not all zeros and nulls. The nested PropertyName class supplies string keys for
 * individual settings. Several values sit beside a flag of the same stem ending in _changed, such
 * as is_mute and is_mute_changed; each flag is a separate field that this class never sets.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.Deletable;
import com.melrato.quaretor.backup.Updatable;

public class BPSLock extends BackupModel implements Updatable, Deletable {

    /**
     * Most constants spell a field name of this class exactly, such as rem_sensors or is_mute;
     * feature_selection, dst and channel_mode match no field here.
     */
    public static class PropertyName {

        // BPS_Lock
        public static final String rem_sensors = "rem_sensors";
        public static final String feature_selection = "feature_selection";
        public static final String code_free_mode = "code_free_mode";
        public static final String dst = "dst";
        public static final String touch_ignore_prefix = "touch_ignore_prefix";
        public static final String touch_random_digits = "touch_random_digits";
        public static final String is_double_auth = "is_double_auth";
        public static final String is_lock_down_enabled = "is_lock_down_enabled";
        public static final String is_locking_status_led_enabled = "is_locking_status_led_enabled";
        public static final String keypad_illum = "keypad_illum";
        public static final String is_first_man_in = "is_first_man_in";
        public static final String netcode_mode = "netcode_mode";
        public static final String netcode_block_previous = "netcode_block_previous";
        public static final String netcode_grace_period = "netcode_grace_period";
        public static final String day_lock_out = "day_lock_out";
        public static final String auto_locking_delay = "auto_locking_delay";
        public static final String channel_mode = "channel_mode";
        public static final String is_mute = "is_mute";
    }

    public String login_hash;

    /**
     * Both version strings start as "06" rather than null, so an instance that was never filled in
     * still carries "06".
     */
    public String start_version = "06";

    public String end_version = "06";

    public String mac_address;

    public int keypad_illum_start;

    public int keypad_illum_end;

    public boolean is_card_enabled;

    /**
     * Defaults to 30 rather than 0 on a new instance.
     */
    public int auto_locking_delay = 30;

    public int battery_status;

    public int battery_updated;

    public String country;

    public boolean is_channel_mode_changed;

    public String code_free_mode;

    public String day_lock_out;

    public String DID;

    /**
     * The dst_ fields hold the start day, hour, month and year and the end day, month and year as
     * separate ints, all 0 until set.
     */
    public boolean dst_enable;

    public boolean dst_use_default;

    public int dst_end_day;

    public int dst_end_month;

    public int dst_end_year;

    public int dst_start_day;

    public int dst_start_hour;

    public int dst_start_month;

    public int dst_start_year;

    public String firmware_version;

    public boolean is_all_clients_inherited;

    public boolean is_claimed;

    public boolean is_hidden;

    public boolean is_locking_status_led_enabled;

    public boolean is_netcode_enabled;

    public boolean is_netcode_mode_changed;

    public String keypad_illum;

    public String last_log_sn;

    public String name;

    public boolean is_name_changed;

    public String nick_name;

    public int rem_sensors;

    public int roll;

    public String touch_ignore_prefix;

    public String touch_random_digits;

    public int create_date;

    public boolean is_double_auth;

    public boolean is_first_man_in;

    public boolean is_lock_down_enabled;

    public boolean is_mute;

    public boolean is_mute_changed;

    public int netcode_grace_period;

    public boolean is_code_enabled;

    /**
     * Starts at 1, unlike the other int fields, which start at 0.
     */
    public int netcode_mode = 1;

    public boolean netcode_block_previous;

    public boolean is_cancelling_emergency_open;

    public boolean is_channel_mode;
}
