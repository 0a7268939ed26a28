package com.melrato.keybutler.accessright.manager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Limits shared by the access-right editors and the other date pickers.
 */
public class Base {

    /**
     * The end day the converters store for an access right with no end (converter Base's
     * getMaxEndDate, NDK_Convert2AccessData): days since 1970-01-01.
     */
    private static final int MAX_END_DATE = 36889;

    /**
     * The latest date a picker may offer: local midnight of the converters' no-end day,
     * 2070/12/31. A new calendar on each call, so callers may change it.
     */
    public static Calendar getMaxCalendar() {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(MAX_END_DATE * 24L * 60 * 60 * 1000);

        Calendar max = Calendar.getInstance();
        max.clear();
        max.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        return max;
    }
}
