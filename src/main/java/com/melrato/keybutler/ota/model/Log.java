/*
 * Raw lock log entry whose fields are all strings, with helpers that parse the time and classify
 * unlock events.
 */
package com.melrato.keybutler.ota.model;

import java.util.Date;

import nfc.api.general_fun.LogException;

public class Log {
    public String _ID;

    public String version;
    public String LOG_SERIAL_NUMBER;
    public String EVENT_CODE;
    public String DID_FID_SN;
    public String TIME_STAMP;
    public String DID;
    public String battery_status;

    public String additional_data;

    /**
     * TIME_STAMP is read as milliseconds since the epoch; a non-numeric value is logged and yields
     * null.
     */
    public Date getDate() {
        try {
            return new Date(Long.parseLong(TIME_STAMP));
        } catch (Exception e) {
            new LogException(e);
            return null;
        }
    }

    /**
     * Codes 1, 9 and 12 count as unlocks; any other code, or one that is not numeric, gives false.
     */
    public boolean isUnlock() {
        try {
            int event = Integer.parseInt(EVENT_CODE);
            switch (event) {
                case 1:
                case 9:
                case 12:
                    return true;
            }
        } catch (Exception e) {
            new LogException(e);
        }

        return false;
    }
}
