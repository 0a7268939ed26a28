/*
 * Moves access-right timing between three shapes: the NDK_AR_Data description, the AccessData
 * model of day numbers and minutes, and a parameter map keyed by MODE, BEGIN_DATE_TIME,
 * END_DATE_TIME and UNTIL. Day numbers come from millisecond times shifted by a time zone offset
 * and divided by one day, and the reverse path multiplies back and subtracts the offset. The mode
 * travels as a JSON map in PrimitiveData, and later decisions search that string for "ONE_TIME" or
 * "ALL_TIME". Byte conversions go through NDK_Convert16, so AccessData2Byte and Byte2AccessData
 * each chain two conversions. getAccessData(Map) keeps its inputs in instance fields that stay set
 * after it returns.
 */
package com.melrato.keybutler.accessright;

import quaretor.server.time_zone.time_zone_handle;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nfc.api.AccessRight;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class NDK_Convert2AccessData {

    /**
     * Shared by the reverse path and the map path. Its fixed "yyyy/MM/dd HH:mm" layout is what the
     * substring offsets in getNDK_fromAccessData rely on.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    AccessData mResult;
    private Calendar mBegin;
    private Calendar mEnd;
    private Repeat mRepeat;

    private Calendar mUntil;

    //將NDK_AR_Data的參數換成Access Data的參數
    public AccessData getAccessData(NDK_AR_Data desc){
        AccessData accessData = new AccessData();
        Map<String, Object> mapdata = new HashMap<>();

        // One-time access gets only the far end-date constant also used below, a week mark of 0x01
        // and four zero month-mark bytes; start, times and duration keep their defaults.
        if (desc.OneceFlag == 1){
            accessData.EndDate = 36889;
            accessData.WeekMark = 0x01;
            accessData.MonthMark = new byte[4];
            mapdata.put("MODE", Mode.ONE_TIME);
        }
        else if (desc.StartYear == 1970 && desc.EndYear >= 2070){
            mapdata.put("MODE", Mode.ALL_TIME);
            accessData.MonthMark = new byte[4];
        }
        else if (desc.OneceFlag != 1) {
            // Offset in milliseconds from getTimeZoneHr. It is added to each parsed time before
            // dividing into whole days.
            long CountryEra = getTimeZoneHr();
            accessData.PatternNO = 0;

            accessData.WeekMark = (byte) desc.WeeklyRepeat;
            accessData.MonthMark = String_Byte.IntToBytes(desc.MonthlyRepeat);

            //start date, time
            String Start = Integer.toString(desc.StartYear) + "-" + Integer.toString(desc.Month_Start);
            Start = Start + "-" + Integer.toString(desc.Day_Start);
            Start = Start + " " + Integer.toString(desc.Hr_Start);
            Start = Start + ":" + Integer.toString(desc.Min_Start);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                // The text is parsed in the default time zone. Minutes of day come from the
                // Calendar, e.g. 09:30 gives 9*60+30 = 570. The day number is the shifted
                // millisecond time divided by 86,400,000. On a parse failure the exception is
                // logged and StartDate and StartTime keep their defaults.
                long timemil = formatter.parse(Start).getTime();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timemil);

                accessData.StartTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                // days since the epoch, shifted by the time zone offset
                accessData.StartDate = (int) ((timemil + CountryEra)/ 86400000L);
            } catch (ParseException e) {
                new LogException(e,"getAccessData");
            }

            //end date, time
            String End = Integer.toString(desc.EndYear) + "-" + Integer.toString(desc.Month_End);
            End = End + "-" + Integer.toString(desc.Day_End);
            End = End + " " + Integer.toString(desc.Hr_End);
            End = End + ":" + Integer.toString(desc.Min_End);

            try {
                long timemil = formatter.parse(End).getTime();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timemil);

                accessData.EndTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                accessData.EndDate = (int) ((timemil + CountryEra) / 86400000L);
            } catch (ParseException e) {
                new LogException(e,"getAccessData");
            }

            // Duration is stored in minutes: 1 hour 30 minutes gives 90.
            accessData.Duration = desc.Duration_Hr * 60 + desc.Duration_Min;

            mapdata.put("MODE", Mode.BY_DURATION);
        }

        // PrimitiveData holds the JSON of the mode map, and the other methods look for mode names
        // inside this string.
        String tempData = Json.toString(mapdata);
        accessData.PrimitiveData = tempData;

        return accessData;
    }


    //將Access Data的參數換成NDK_AR_Data的參數
    public NDK_AR_Data getNDK_fromAccessData(AccessData accessData){
        NDK_AR_Data desc = new NDK_AR_Data();

        // For ALL_TIME data, the caller's object has its EndDate overwritten with the far end-date
        // constant before conversion, and that change stays on accessData.
        if (accessData.PrimitiveData != null && accessData.PrimitiveData.contains("ALL_TIME"))
            accessData.EndDate = 36889;

        long CountryEra = getTimeZoneHr();
         //convert date
        long timemil = accessData.StartDate * 24L * 3600L * 1000L +
                accessData.StartTime * 60 * 1000 - CountryEra;

        Date date = new Date(timemil);

        Calendar calendar =Calendar.getInstance();
        calendar.setTimeInMillis(timemil);

// format from calender to Date
        String temp_vaild = dateFormat.format(calendar.getTime());
        try {
            dateFormat.parse(temp_vaild);

            desc.StartYear  = Integer.parseInt(temp_vaild.substring(0, 4));
            desc.Month_Start= Integer.parseInt(temp_vaild.substring(5, 7));
            desc.Day_Start  = Integer.parseInt(temp_vaild.substring(8, 10));
            desc.Hr_Start   = calendar.get(Calendar.HOUR_OF_DAY);
            desc.Min_Start  = calendar.get(Calendar.MINUTE);
            desc.car_begin  = calendar;
        } catch (ParseException e) {
            new LogException(e,"getNDK_fromAccessData");
        }

        // The end is rebuilt the same way from EndDate and EndTime, and its Calendar becomes
        // car_end.
        timemil = accessData.EndDate * 24L * 3600L * 1000L + accessData.EndTime * 60 * 1000 - CountryEra;

        date = new Date(timemil);

        calendar =Calendar.getInstance();
        calendar.setTimeInMillis(timemil);

// format from calender to Date
        temp_vaild = dateFormat.format(calendar.getTime());
        try {
            dateFormat.parse(temp_vaild);
            desc.EndYear = Integer.parseInt(temp_vaild.substring(0, 4));
            desc.Month_End = Integer.parseInt(temp_vaild.substring(5, 7));
            desc.Day_End = Integer.parseInt(temp_vaild.substring(8, 10));
            desc.Hr_End = calendar.get(Calendar.HOUR_OF_DAY);
            desc.Min_End = calendar.get(Calendar.MINUTE);
            desc.car_end = calendar;
        } catch (ParseException e) {
            new LogException(e,"getNDK_fromAccessData");
        }

        // The once flag is set only when the mode text says ONE_TIME; otherwise it keeps the
        // NDK_AR_Data default.
        if (accessData.PrimitiveData != null && accessData.PrimitiveData.contains("ONE_TIME"))
            desc.OneceFlag = 1;

        // The marks go back the way getAccessData(NDK_AR_Data) reads them.
        desc.WeeklyRepeat = accessData.WeekMark & 0xff;
        desc.MonthlyRepeat = (int) String_Byte.BytesToInt(accessData.MonthMark);

        // Duration minutes are split back into hours and the remainder, so 90 gives 1 and 30.
        desc.Duration_Hr = accessData.Duration/60;
        desc.Duration_Min = accessData.Duration - desc.Duration_Hr * 60;

        desc.PrimitiveData = accessData.PrimitiveData;
        return desc;
    }

    //將Access Data Parameters換成Access Data
    public AccessData getAccessData(Map<String, Object> param){
        AccessData accessData = new AccessData();

        //initial
        Mode mode = (Mode)param.get("MODE");

        mBegin = (Calendar) param.get("BEGIN_DATE_TIME");
        mEnd = (Calendar) param.get("END_DATE_TIME");
        mRepeat = (Repeat) param.get("REPEAT");
        // When UNTIL is given, BEGIN_DATE_TIME must be too, because Duration is computed as their
        // difference in whole minutes; two hours apart gives 120.
        mUntil = (Calendar) param.get("UNTIL");

        accessData.PatternNO = 0;
        time_zone_handle time_z = new time_zone_handle();
        // This path takes its offset from Show_TimeZone_Minute, in minutes converted to ms, rather
        // than from getTimeZoneHr.
        long CountryEra = time_z.Show_TimeZone_Minute("") * 60L * 1000L;

        //start date, time
        if (mBegin != null) {
            // Formatting and re-parsing drops seconds and milliseconds, so the day number and
            // minutes of day are taken at whole-minute precision.
            String StartdDay = dateFormat.format(mBegin.getTime());
            //convert date
            try {
                java.util.Date date = dateFormat.parse(StartdDay);

                long timemil = date.getTime() + CountryEra;

                accessData.StartDate = (int) (timemil/ 86400000L);
                accessData.StartTime = date.getHours() * 60 + date.getMinutes();


            } catch (ParseException e) {
                new LogException(e,"getAccessData");
            }
        }

        //end date, time
        if (mEnd != null){
            String EnddDay = dateFormat.format(mEnd.getTime());
            //convert date
            try {
                java.util.Date date = dateFormat.parse(EnddDay);
                long timemil = date.getTime() + CountryEra;
                accessData.EndDate		= (int) (timemil / 86400000L);

                accessData.EndTime      = date.getHours() * 60 + date.getMinutes();
            } catch (ParseException e) {
                new LogException(e,"getAccessData");
            }
        }

        //Duration, default 0
        if (mUntil != null)
            accessData.Duration = (int) ((mUntil.getTimeInMillis() - mBegin.getTimeInMillis()) / 60000L);
        else
            accessData.Duration = 0;

        //Week mark, default 0x01
        byte arraybyt[] = {0x01};
        // The week mark is fixed at 0x01 and the month mark at four zero bytes whatever REPEAT
        // holds.
        accessData.WeekMark  = arraybyt[0];

        //Month mark, default byte[4]
        accessData.MonthMark = new byte[]{0x00,0x00,0x00,0x00};

        //primitive
        Map<String, Object> mapdata = new HashMap<>();
        // Only the mode goes into PrimitiveData. The ONE_TIME check below depends on the JSON text
        // containing the mode name.
        mapdata.put("MODE", mode);

        String tempData = Json.toString(mapdata);
        accessData.PrimitiveData = tempData;

        if (accessData.PrimitiveData.contains("ONE_TIME"))
            accessData.EndDate = 36889;     //2070/12/31

        return accessData;
    }

    /*
    AccessData to ndk(NDK_AR_Data) to param map
     */
    public Map<String, Object> AccessData2Param(AccessData accessData){
        Map<String, Object> param = new HashMap<>();	//return

        // The description is built before the mode is read, so for ALL_TIME data this call also
        // rewrites accessData.EndDate.
        NDK_AR_Data ndkarData = getNDK_fromAccessData(accessData);

        if (accessData.PrimitiveData != null) {
            // ALL_TIME is tested before ONE_TIME, and a null PrimitiveData is treated as all-time
            // without looking at the dates.
            if (accessData.PrimitiveData.contains("ALL_TIME"))
                param.put("MODE", Mode.ALL_TIME);
            else if (accessData.PrimitiveData.contains("ONE_TIME"))
                param.put("MODE", Mode.ONE_TIME);
            else {
                param.put("MODE", Mode.BY_DURATION);
                param.put("BEGIN_DATE_TIME", ndkarData.car_begin);
                param.put("END_DATE_TIME", ndkarData.car_end);
                if (accessData.Duration != 0) {
                    // The begin Calendar is cloned so that adding Duration minutes does not move
                    // BEGIN_DATE_TIME. With Duration 120, UNTIL lands two hours after the begin.
                    Calendar until = (Calendar) ndkarData.car_begin.clone();
                    until.add(Calendar.MINUTE, accessData.Duration);
                    param.put("UNTIL", until);
                } else param.put("UNTIL", ndkarData.until);
            }
        }
        else param.put("MODE", Mode.ALL_TIME);

        return param;
    }


    /*
    param(AccessData) to ndk(NDK_AR_Data) to byte[ACCESS Data]
     */
    public byte[] AccessData2Byte(AccessData accessData){
        byte[] res = null;
        NDK_AR_Data ndkarData = new NDK_AR_Data();

        if (accessData.PrimitiveData != null) {
            // Here ONE_TIME is tested before ALL_TIME, and those two modes map straight to fixed
            // AccessRight arrays. A null PrimitiveData goes through the full description and byte
            // conversion, unlike in AccessData2Param.
            if (accessData.PrimitiveData.contains("ONE_TIME"))
                res = AccessRight.once_access;
            else if (accessData.PrimitiveData.contains("ALL_TIME"))
                res = AccessRight.Std_AccessData;
            else {
                ndkarData = getNDK_fromAccessData(accessData);
                NDK_Convert16 nkd_changer = new NDK_Convert16();
                res = nkd_changer.Desc2Byte(ndkarData);
            }
        }
        else {
            ndkarData = getNDK_fromAccessData(accessData);
            NDK_Convert16 nkd_changer = new NDK_Convert16();
            res = nkd_changer.Desc2Byte(ndkarData);
        }

        return res;
    }

    /*
    byte[ACCESS Data] to ndk(NDK_AR_Data) to param(AccessData)
     */
    public AccessData Byte2AccessData(byte[] data){
        AccessData res;

        // Decodes through NDK_Convert16.Byte2Desc and then the description-based getAccessData.
        // The standard access data therefore comes back with mode ALL_TIME.
        NDK_Convert16 nkd_changer = new NDK_Convert16();
        NDK_AR_Data ndk_data = nkd_changer.Byte2Desc(data);
        res = getAccessData(ndk_data);

        return res;
    }

    public long getTimeZoneHr(){
        time_zone_handle t = new time_zone_handle();

        String now_TimeZone = t.getNow_TimeZone();	//time zone +xxMM

        // The zone text is read as a sign followed by two hour digits and two minute digits:
        // "+0530" gives 5*3,600,000 + 30*60,000 = 19,800,000 ms. A leading "-" negates the result.
        long CountryEra = Integer.parseInt(now_TimeZone.substring(1,3)) * 3600L * 1000L
                + Integer.parseInt(now_TimeZone.substring(3, 5)) * 60L * 1000L;

        if (now_TimeZone.subSequence(0,1).equals("-"))
            CountryEra *= -1;

        return CountryEra;
    }
}
