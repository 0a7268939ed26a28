package com.melrato.keybutler.accessright.model;

import java.io.Serializable;

/**
 * One access right as the converters and tbAccessRight hold it. Dates count days since
 * 1970-01-01 and times count minutes of the day. EndDate 65535 marks all time and 36889
 * (2070/12/31) marks no end. Bit 0 of WeekMark is the grant bit and bits 1-7 the weekdays; bit 0
 * of MonthMark[0] is the one-time count flag and bits 1-31 the month days. PrimitiveData keeps the
 * mode as JSON, {"MODE":"BY_DURATION"}, and stays null until a converter sets it.
 */
public class AccessData implements Serializable {
    private static final long serialVersionUID = 201510182L;

    public int StartDate;
    public int StartTime;
    public int Duration;
    public int EndDate;
    public int EndTime;
    public int PatternNO;
    public byte WeekMark;
    public byte[] MonthMark = new byte[4];
    public String PrimitiveData;
}
