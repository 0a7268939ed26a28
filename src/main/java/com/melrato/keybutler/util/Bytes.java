package com.melrato.keybutler.util;

import nfc.api.general_fun.String_Byte;

/**
 * Hex text to bytes and back for the cloud code. String_Byte does the conversion (lower-case
 * hex, the form stored FIDs and DIDs use).
 */
public class Bytes {
    public static byte[] toByteArray(String hex) {
        return String_Byte.HextoByteArray(hex);
    }

    public static String toHexString(byte[] data) {
        return String_Byte.bytArrayToHex(data);
    }
}
