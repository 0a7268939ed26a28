/*
 * Capability and settings record for a lock firmware model and its version range: which features
 * it supports, the numeric bounds of its settings, and its limits on clients and locks. It holds
 * no logic; callers read the public fields directly.
 */
package com.melrato.keybutler.ota.model;

public class Firmware {
    public int id;
    public String model_name;
    public String model_code_name;
    public String description;
    public String start_version;
    public String end_version;

    public String access_right;
    @Deprecated
    public boolean net_code;
    public boolean no_disturb;
    public boolean mute;
    public String keypad_illumination;
    public boolean wifi;

    /**
     * Default value plus the allowed minimum and maximum for the auto-locking delay; the temporary
     * locking delay below uses the same triple.
     */
    public int auto_locking_delay_default;
    public int auto_locking_delay_min;
    public int auto_locking_delay_max;

    public int temp_locking_delay_default;
    public int temp_locking_delay_min;
    public int temp_locking_delay_max;

    /**
     * Major, minor and patch parts of a version, kept beside the start_version and end_version
     * strings.
     */
    public int version_major;
    public int version_minor;
    public int version_patch;

    /**
     * Limits on locks and phone clients, with a separate phone-client limit for the leashed state.
     */
    public int max_lock_count;
    public int max_phone_clients_for_leashed_state;
    public int max_phone_clients;

    public boolean ble;
    public boolean ar_update_with_restore;
    public boolean lock_down;
    public boolean locking_status_led;

    /**
     * Net code settings: length, prefix, type, schedule, grace and blocking flags, and a version
     * number.
     */
    public int netcode_length;
    public String netcode_prefix;
    public String netcode_type;
    public String netcode_schedule;
    public boolean netcode_grace_period;
    public boolean netcode_block_previous;
    public int netcode_version;

    public boolean emergency_open;
    public boolean channel_mode;
    public String channel_mode_type;
    public boolean nfc_card;
    public boolean touch_ignore_prefix;
    public boolean touch_random_digits;

    /**
     * User codes have two separate pairs of bounds, one for length and one for digits.
     */
    public int code_min_length;
    public int code_max_length;
    public int code_min_digit;
    public int code_max_digit;
    public boolean code;
    public boolean ar_without_one_time;

    public boolean disable_guestcode;

    public boolean gateway;
    public boolean gateway_1_to_many;

    public boolean ble_dual_antenna;
    public boolean ble_auto_unlock;
    public boolean ble_manual_locking;

    public boolean double_auth;

    public String rem_sensors;

    public boolean nfc_phone;

    public String auto_locking_type;

    public String power_reset_before_fwupg;

    public boolean popup_for_adding_more_than_50_cards;

    public boolean remote_instant_locking;
    public boolean remote_instant_unlocking;
    public boolean remote_schedule_unlocking;

    public String manufacturer_code_name;

    public boolean location_auto_unlock;
}
