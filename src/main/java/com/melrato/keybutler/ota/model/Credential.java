/*
 * Serializable credential record that SummaryController reads from a Bundle; the counters arrive
 * as strings and are parsed on demand.
 */
package com.melrato.keybutler.ota.model;

import com.melrato.keybutler.util.Checker;
import com.melrato.keybutler.util.debug.MyLog;

import java.io.Serializable;

public class Credential implements Serializable {
    private static final long serialVersionUID = 4776306678899975511L;
    private static final String TAG = "Credential";

    public int client, client_type;
    public String DID_TID_SN;
    public String S2_DID_TID_Key;

    public String uuid;
    public String seq_number;
    public String rolling_number;

    public String version;
    public String dec_access_right;
    public String enc_access_right;
    public String enc_access_right_v2;

    public String DID;

    public String firmware_version;
    public String mac_address;
    public String message;
    public String login_hash;

    /**
     * Only these four strings start empty; the other fields stay null or 0 until set.
     */
    public Credential() {
        // init values
        S2_DID_TID_Key = "";
        enc_access_right_v2 = "";
        message = "";
        login_hash = "";
    }

    /**
     * Returns 0 and logs a warning when seq_number fails Checker.isInt, so a bad value looks like
     * sequence 0; rollNumber does the same for rolling_number.
     */
    public int seqNumber() {
        if (Checker.isInt(seq_number))
            return Integer.parseInt(seq_number);

        MyLog.w(TAG, "invalid seqNumber");
        return 0;
    }

    public int rollNumber() {
        if (Checker.isInt(rolling_number))
            return Integer.parseInt(rolling_number);

        MyLog.w(TAG, "invalid rollNumber");
        return 0;
    }
}
