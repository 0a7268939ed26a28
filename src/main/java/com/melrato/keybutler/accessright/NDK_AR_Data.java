package com.melrato.keybutler.accessright;

import java.util.Calendar;

/**
 * The access right spelled out field by field, as NDK_Convert16 reads it from and writes it to the
 * 21-byte native record: mode, start and end (year, month 1-12, day, hour, minute), the duration in
 * hours and minutes, the weekly and monthly repeat marks and the once flag (1 = one time).
 * car_begin and car_end are the start and end as calendars; until is the last repeat day, null
 * when the right does not repeat.
 */
public class NDK_AR_Data {
    public int Mode;
    public int StartYear, Month_Start, Day_Start, Hr_Start, Min_Start;
    public int EndYear, Month_End, Day_End, Hr_End, Min_End;
    public int Duration_Hr, Duration_Min;
    public int WeeklyRepeat;
    public int MonthlyRepeat;
    public int OneceFlag;
    public Calendar car_begin, car_end, until;
    public String PrimitiveData;
}
