/*
 * Record of an uplink whose hex-like data string Bytes.toByteArray turns into a frame, sliced at
 * fixed offsets: bytes 0–12 are the prefix, 13 the type, 14–17 the serial and 18 the status. Each
 * accessor converts data again rather than caching the bytes.
 */
package com.melrato.keybutler.ota.model;

import com.melrato.keybutler.util.Bytes;

import java.util.Arrays;

public class Uplink {
    public int id;
    public int gateway_rolling;
    public boolean is_read;
    public String gateway_id;
    public String data;
    public String DID;
    public int create_date;
    public String additional_data;

    public byte[] prefix() {
        // Arrays.copyOfRange pads with zeros when the frame is shorter than the end index, so a
        // short frame yields zero-filled slices instead of an exception.
        return Arrays.copyOfRange(Bytes.toByteArray(data), 0, 13);
    }

    public byte[] type() {
        return Arrays.copyOfRange(Bytes.toByteArray(data), 13, 14);
    }

    public byte[] serial() {
        return Arrays.copyOfRange(Bytes.toByteArray(data), 14, 18);
    }

    public int statusNumber() {
        //1 byte
        return Bytes.toByteArray(data)[18];
    }

    public UplinkStatus status() {
        // Numbers with no matching constant, including negative ones, give a null status.
        return UplinkStatus.getByNumber(statusNumber());
    }
}
