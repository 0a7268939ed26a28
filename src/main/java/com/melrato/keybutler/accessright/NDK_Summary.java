/*
 * Summarises an access-right portion as a count of active entries, or as the all-time text when
 * none are active. The portion is placed in a 48-byte buffer and decoded by AccessRight_4byte for
 * the given code.
 */
package com.melrato.keybutler.accessright;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

import nfc.api.AccessRight_4byte;

public class NDK_Summary {

    public String MakeSummary(byte[] portion, String code) {
        // Codes for which ParamConvert.IsCodeLock returns false get an empty summary without any
        // decoding.
        if (!new ParamConvert(MyApp.mContext).IsCodeLock(code))
            return "";
        String AR_summary = "";

        // Summary
        // base on the number of active sequence.

        //arrange AR
        byte[] res = new byte[48];
        // Portion bytes start at offset 4, leaving the first four zero. A portion longer than 44
        // bytes runs past the buffer and throws.
        for (int i=0; i<portion.length; i++) res[i+4] = portion[i];

        //convert to temp_AR_4byte
        AccessRight_4byte ar_4b = new AccessRight_4byte();
        AccessRight_4byte.temp_AR_4byte temp = ar_4b.AR_PortionToAR_4Byte(res, code);

        int cntActive = 0;
        // Entries whose SuspendFlag is "0" count as active. Three of them give "3" followed by the
        // Access_ActivateQty text.
        for (int i=0; i<temp.SuspendFlag.size(); i++) {
            if (temp.SuspendFlag.get(i).equals("0")) cntActive++;
        }

        if (cntActive > 0) AR_summary = Integer.toString(cntActive) + MyApp.mContext.getString(R.string.Access_ActivateQty);
        else AR_summary = MyApp.mContext.getString(R.string.summary_all_time);

        return AR_summary;

    }
}
