/*
 * Kinds of Bluetooth failure; title gives user-facing text only for InvalidRSSI.
 */
package com.melrato.keybutler.ota.model;

import android.content.Context;

import com.melrato.ble.quaretor.R;

public enum BleErrorType {
    Unknown,
    Misc,

    BluetoothPowerOff,
    BluetoothNotAvailable,

    DataFormatIncorrect,

    SingleOdinRequestTimeout,
    ActionTimeout,
    Aborted,
    Disconnected,
    Odin,
    DeviceNotCompatible,

    InvalidLDA,
    InvalidRSSI;

    /**
     * InvalidRSSI formats its string resource with args; every other constant returns an empty
     * string.
     */
    public String title(Context context, String args) {
        switch (this) {
            case InvalidRSSI:
                return String.format(context.getString(R.string.AutoUnlock_InvalidRSSI), args);
        }

        return "";
    }
}
