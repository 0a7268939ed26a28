/*
 * Passes the given bytes to NDKactivity.Byte2Desc40, then returns the text built by SummaryMake,
 * which is an empty string.
 */
package com.melrato.keybutler.accessright.converter;

import nfc.ndk.fun.NDKactivity;

public class AR_Decode_40 {

    public String Byte2Desc40(byte[] byte40) {
        NDKactivity.Byte2Desc40(byte40);
        return SummaryMake();
    }

    private String SummaryMake() {
        return "";
    }
}
