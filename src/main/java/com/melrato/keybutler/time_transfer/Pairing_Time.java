/*
 * Turns a byte array holding seconds since the Unix epoch into a yyyy/MM/dd date string in the
 * device's default time zone.
 */
package com.melrato.keybutler.time_transfer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nfc.api.general_fun.String_Byte;

public class Pairing_Time {
    public Pairing_Time() { }

    public String Byte2String(byte[] byte_data){
        int time = (int) String_Byte.BytesToInt(byte_data);
        String format="yyyy/MM/dd";
        String return_data;
        Calendar calendar= Calendar.getInstance();
        // The cast to long happens before the multiplication by 1000, so the millisecond value is
        // computed in long and does not overflow int.
        calendar.setTimeInMillis((long)time*1000);
        SimpleDateFormat formatter= new SimpleDateFormat(format);
        return_data = formatter.format(calendar.getTime());
        return return_data;
    }
}
