/*
 * Converts between a 21-byte access-right record and an NDK_AR_Data description, and renders a
 * description as display text. Byte2Desc first compares the input with AccessRight.Std_AccessData.
 * Otherwise it passes the input through NDKactivity.Byte2Desc and reads fields at fixed offsets.
 * Desc2Byte lays the fields out in a 21-byte array and hands it to NDKactivity.Desc2Byte. Desc_Str
 * and Desc_Str_Channel_16 build the same start and end strings, then pick one-time or all-time
 * resource text from MyApp.mContext before falling back to the range. No state is kept between
 * calls.
 */
package com.melrato.keybutler.accessright;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class NDK_Convert16 {


    //將Byte[ACCESS data] 換成 NDK_AR_Data
    public NDK_AR_Data Byte2Desc (byte[] in){
        NDK_AR_Data res = new NDK_AR_Data();

        // An exact match with the standard access data skips decoding and yields the all-time
        // default: mode 0, years 1970 to 2071, no weekly or monthly repeat and the once flag
        // cleared.
        if (Arrays.equals(in, AccessRight.Std_AccessData)) {
            res.Mode = 0;
            res.StartYear       = 1970;
            res.EndYear         = 2071;
            res.WeeklyRepeat    = 0;
            res.MonthlyRepeat   = 0;
            res.OneceFlag       = 0;
        }
        else {
            // The decoded array must hold at least 21 bytes, since offsets 0 through 20 are read.
            // Each year spans two bytes, padded with two leading zero bytes into a four-byte int.
            // The weekly repeat spans the four bytes at 15 to 18.
            byte[] temp = NDKactivity.Byte2Desc(in);

            res.Mode         = temp[0];
            byte[] S_Year = {0x00,0x00,temp[1],temp[2]};
            res.StartYear    = (int) String_Byte.BytesToInt(S_Year);
            res.Month_Start  = temp[3];
            res.Day_Start    = temp[4];
            res.Hr_Start     = temp[5];
            res.Min_Start    = temp[6];
            byte[] E_Year= {0x00,0x00,temp[7],temp[8]};
            res.EndYear      = (int) String_Byte.BytesToInt(E_Year);
            res.Month_End    = temp[9];
            res.Day_End      = temp[10];
            res.Hr_End       = temp[11];
            res.Min_End      = temp[12];

            res.Duration_Hr   = temp[13];
            res.Duration_Min  = temp[14];

            byte[] Week_M= {temp[15],temp[16],temp[17],temp[18]};
            res.WeeklyRepeat    = (int) String_Byte.BytesToInt(Week_M);
            res.MonthlyRepeat   = temp[19];
            res.OneceFlag       = temp[20];

            // A decoded record whose end year is 1970 while the once flag is set is thrown away.
            // It is replaced by a fresh object carrying the same all-time default as the
            // standard-data branch, so none of the decoded fields survive.
            if (res.EndYear == 1970 && res.OneceFlag != 0) {
                res = new NDK_AR_Data();
                res.Mode = 0;
                res.StartYear = 1970;
                res.EndYear = 2071;
                res.WeeklyRepeat = 0;
                res.MonthlyRepeat = 0;
                res.OneceFlag = 0;
            }
        }
        return res;
    }

    //將NDK_AR_Data換成 Byte[ACCESS data]
    public byte[] Desc2Byte (NDK_AR_Data Desc){
        // Layout: 0 mode, 1-2 start year, 3-6 start month/day/hour/minute, 7-8 end year, 9-12 end
        // month/day/hour/minute, 13-14 duration hours/minutes, 15 weekly repeat as a single byte,
        // 16-19 the four bytes of the monthly repeat, 20 once flag. Each byte cast keeps only the
        // low eight bits of its int field.
        byte[] res = new byte[21];

        res[0] = (byte) Desc.Mode;

        // Only the last two of the four year bytes are stored, so a year has to fit in 16 bits to
        // survive the trip.
        byte[] S_Year = String_Byte.IntToBytes(Desc.StartYear);
        res[1] = S_Year[2];
        res[2] = S_Year[3];

        res[3] = (byte) Desc.Month_Start;
        res[4] = (byte) Desc.Day_Start;
        res[5] = (byte) Desc.Hr_Start;
        res[6] = (byte) Desc.Min_Start;

        byte[] E_Year = String_Byte.IntToBytes(Desc.EndYear);
        res[7] = E_Year[2];
        res[8] = E_Year[3];

        res[9] = (byte) Desc.Month_End;
        res[10] = (byte) Desc.Day_End;
        res[11] = (byte) Desc.Hr_End;
        res[12] = (byte) Desc.Min_End;

        res[13] = (byte) Desc.Duration_Hr;
        res[14] = (byte) Desc.Duration_Min;
        res[15] = (byte) Desc.WeeklyRepeat;

        byte[] temp = String_Byte.IntToBytes(Desc.MonthlyRepeat);
        res[16] = temp[0];
        res[17] = temp[1];
        res[18] = temp[2];
        res[19] = temp[3];

        res[20] = (byte) Desc.OneceFlag;

        // The assembled array goes through NDKactivity.Desc2Byte, and that call's result is what
        // the caller receives.
        return NDKactivity.Desc2Byte(res);
    }



    public String Desc_Str(NDK_AR_Data desc) {
        String Hr_Start	 = Integer.toString(desc.Hr_Start);
        String Min_Start = Integer.toString(desc.Min_Start);
        String Hr_End 	 = Integer.toString(desc.Hr_End);
        String Min_End 	 = Integer.toString(desc.Min_End);
        // Hours and minutes below 10 get a leading zero, so 9 and 5 become "09" and "05"; month
        // and day are written without padding.
        if (desc.Hr_Start < 10) Hr_Start = "0" + Hr_Start;
        if (desc.Min_Start < 10) Min_Start = "0" + Min_Start;
        if (desc.Hr_End < 10) Hr_End = "0" + Hr_End;
        if (desc.Min_End < 10) Min_End = "0" + Min_End;

        String Start = Integer.toString(desc.StartYear) + "/" +
                Integer.toString(desc.Month_Start) + "/" +
                Integer.toString(desc.Day_Start) + " " +
                Hr_Start + ":" + Min_Start;
        String End 	 = Integer.toString(desc.EndYear) + "/" +
                Integer.toString(desc.Month_End) + "/" +
                Integer.toString(desc.Day_End) + " " +
                Hr_End + ":" + Min_End;


        // The once flag is checked before the 1970-to-2071 all-time range. The formatted start and
        // end are used only when neither applies, as the two string arguments of the summary_never
        // resource.
        if (desc.OneceFlag == 1)
            return MyApp.mContext.getString(R.string.summary_one_time);
        if (desc.StartYear == 1970 && desc.EndYear == 2071)
            return MyApp.mContext.getString(R.string.summary_all_time);

        return "" +
                (String.format(MyApp.mContext.getString(R.string.summary_never), Start, End));
    }


    public String[] Desc_Str_Channel_16(NDK_AR_Data desc) {
        String[] str_data = new String[2];
        String Hr_Start	 = Integer.toString(desc.Hr_Start);
        String Min_Start = Integer.toString(desc.Min_Start);
        String Hr_End 	 = Integer.toString(desc.Hr_End);
        String Min_End 	 = Integer.toString(desc.Min_End);
        if (desc.Hr_Start < 10) Hr_Start = "0" + Hr_Start;
        if (desc.Min_Start < 10) Min_Start = "0" + Min_Start;
        if (desc.Hr_End < 10) Hr_End = "0" + Hr_End;
        if (desc.Min_End < 10) Min_End = "0" + Min_End;

        String Start = Integer.toString(desc.StartYear) + "/" +
                Integer.toString(desc.Month_Start) + "/" +
                Integer.toString(desc.Day_Start) + " " +
                Hr_Start + ":" + Min_Start;
        String End 	 = Integer.toString(desc.EndYear) + "/" +
                Integer.toString(desc.Month_End) + "/" +
                Integer.toString(desc.Day_End) + " " +
                Hr_End + ":" + Min_End;


        // One-time and all-time fill only slot 0 and leave slot 1 null. Any other description puts
        // the start text in slot 0 and the end text in slot 1, in the same "year/month/day HH:mm"
        // shape as Desc_Str.
        if (desc.OneceFlag == 1) {
            str_data[0] = MyApp.mContext.getString(R.string.summary_one_time);
        }
        else if (desc.StartYear == 1970 && desc.EndYear == 2071)
            str_data[0] = MyApp.mContext.getString(R.string.summary_all_time);
        else {
            str_data[0] = Start;
            str_data[1] = End;
        }

        return str_data;
    }

}
