/*
 * Holds the GATT service and characteristic UUID strings used to talk to the lock, plus a
 * UUID-to-name table read through lookup. The 0x88A0 to 0x88F0 services in the table are the same
 * ones ParseAdvertise.Advertise_Service_filter accepts.
 */
package com.melrato.quaretor;

import java.util.HashMap;

public class SampleGattAttributes {
    private static HashMap<String, String> attributes = new HashMap<String, String>();
    public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Pairing and AuthLock share the same service and characteristic UUIDs, so both names refer to
     * one characteristic.
     */
    public static String Pairing_Service = "000088c0-0000-1000-8000-00805f9b34fb";
    public static String Pairing_Characteristic = "000088c1-0000-1000-8000-00805f9b34fb";
    
    public static String AuthLock_Service = "000088c0-0000-1000-8000-00805f9b34fb";
    public static String AuthLock_Characteristic = "000088c1-0000-1000-8000-00805f9b34fb";
    public static String CMD_Characteristic = "000088c2-0000-1000-8000-00805f9b34fb";

    public static String Manual_Service = "000088e0-0000-1000-8000-00805f9b34fb";
    public static String a0_Service = "000088a0-0000-1000-8000-00805f9b34fb";
    public static String b0_Service = "000088b0-0000-1000-8000-00805f9b34fb";
    public static String d0_Service = "000088d0-0000-1000-8000-00805f9b34fb";
    public static String f0_Service = "000088f0-0000-1000-8000-00805f9b34fb";

    public static String Random1_Service = "000088a1-0000-1000-8000-00805f9b34fb";
    public static String Random2_Service = "000088a2-0000-1000-8000-00805f9b34fb";
    public static String Random3_Service = "000088a3-0000-1000-8000-00805f9b34fb";

    static {
        // Sample Services.
        attributes.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        // The map is filled once when the class loads; HEART_RATE_MEASUREMENT is read as a key at
        // that moment, so reassigning that public field later does not change the map.
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

        // Sample Characteristics.
        attributes.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");

        attributes.put("000088a0-0000-1000-8000-00805f9b34fb", "2541 Service_A");
        attributes.put("000088b0-0000-1000-8000-00805f9b34fb", "2541 Service_B");
        attributes.put("000088c0-0000-1000-8000-00805f9b34fb", "2541 Service_C");
        attributes.put("000088d0-0000-1000-8000-00805f9b34fb", "2541 Service_D");
        attributes.put("000088e0-0000-1000-8000-00805f9b34fb", "2541 Service_E");
        attributes.put("000088f0-0000-1000-8000-00805f9b34fb", "2541 Service_F");
        attributes.put("000088c1-0000-1000-8000-00805f9b34fb", "2541 Chara_C");
        attributes.put("000088d1-0000-1000-8000-00805f9b34fb", "2541 Chara_D");
        attributes.put("000088e1-0000-1000-8000-00805f9b34fb", "2541 Chara_E");
        attributes.put("000088f1-0000-1000-8000-00805f9b34fb", "2541 Chara_F");
    }

    /**
     * Exact, case-sensitive match on lowercase keys: an uppercase "000088C0-..." returns
     * defaultName, as does a UUID absent from the map such as CMD_Characteristic, or null.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
