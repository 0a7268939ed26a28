/*
 * Shared helpers for the encoders and decoders. They cover unit conversion, weekday numbering
 * between Calendar and the device's Monday=1 to Sunday=7 scheme, bit operations, and building or
 * counting week and month bitmasks. Week masks use bits 1 to 7 for device weekdays, leaving bit 0
 * for other use. Month masks are 32 bits over four bytes, least-significant byte first, where
 * index n of the input becomes bit n.
 */
package com.melrato.keybutler.accessright.converter;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

abstract class Base {

    // --- BEGIN --- Multiple time unit convert

    public static final int QUARTER_IN_MINS = 15;
    public static final int DAY_IN_MINS = 60 * 24;
    /**
     * The product 86,400,000 is computed in int and fits, then widens to long. Callers multiply an
     * int day count by it, so their product is long.
     */
    public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Integer division truncates toward zero; for example, 90,000,000 ms gives 1 day.
     */
    int toDays(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        return (int) days;
    }

    /**
     * Returns total minutes, not minutes within the day, so callers apply % DAY_IN_MINS.
     */
    int toMins(long millis) {
        long seconds = millis / 1000;
        long minutes =  seconds / 60;
        return (int) minutes;
    }

    // ---END---


    // --- BEGIN --- Time zone utilities

    public static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");

    // ---END---


    // --- BEGIN --- Weekday start convert

    int toDeviceWeekday(int calendarWeekday) {
        // Any value outside Calendar.SUNDAY to SATURDAY throws IllegalArgumentException.
        switch (calendarWeekday) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
        }

        throw new IllegalArgumentException();
    }

    int toCalendarWeekday(int deviceWeekday) {
        switch (deviceWeekday) {
            case 1:
                return Calendar.MONDAY;
            case 2:
                return Calendar.TUESDAY;
            case 3:
                return Calendar.WEDNESDAY;
            case 4:
                return Calendar.THURSDAY;
            case 5:
                return Calendar.FRIDAY;
            case 6:
                return Calendar.SATURDAY;
            case 7:
                return Calendar.SUNDAY;
        }

        throw new IllegalArgumentException();
    }

    // ---END---


    // --- BEGIN --- Basic binary wise operation

    boolean isBitSet(int number, int bit) {
        // testBit uses two's complement, so a byte widened from 0xFF (-1) reports every bit set,
        // matching its raw bits.
        if (BigInteger.valueOf(number).testBit(bit)) {
            return true;
        } else {
            return false;
        }
    }

    byte setBit(byte number, int bit) {
        // The result is cast back to byte, so setting bit 7 gives a negative value; setBit(0, 7)
        // is -128.
        return (byte) (number | (1 << bit));
    }

    byte unsetBit(byte number, int bit) {
        return (byte) (number & ~(1 << bit));
    }

    // ---END---


    // --- BEGIN --- Week (1~7)

    byte getWeekMark(boolean[] days) {
        // days needs at least 8 entries, and index 0 is ignored. Monday (1) and Sunday (7) give
        // bits 1 and 7, which is 0x82.
        byte weekMark = 0;

        for (int i = 1; i <= 7; i++) {
            if (days[i]) {
                weekMark = setBit(weekMark, i);
            }
        }

        return weekMark;
    }

    // ---END---

    // --- BEGIN --- Month (1~31)

    byte[] getMonthMark(int dayOfMonth) {
        // Index dayOfMonth lands at bit dayOfMonth after reversal. For day 9, reversed index 22
        // falls in substring(16,24) at bit 1, so byte[1] is 2, which is overall bit 9. An index
        // outside 0 to 31 throws StringIndexOutOfBoundsException.
        StringBuilder s = new StringBuilder("00000000000000000000000000000000");
        s.setCharAt(dayOfMonth, '1');
        s.reverse();

        // Parsed as int and narrowed, so a set high bit becomes a negative byte
        return new byte[]{
                (byte) Integer.parseInt(s.substring(24, 32), 2),
                (byte) Integer.parseInt(s.substring(16, 24), 2),
                (byte) Integer.parseInt(s.substring(8, 16), 2),
                (byte) Integer.parseInt(s.substring(0, 8), 2)};
    }

    byte[] getMonthMark(boolean[] days) {
        StringBuilder s = new StringBuilder("00000000000000000000000000000000");

        // days needs at least 32 entries; entry i becomes bit i with the same byte layout as the
        // single-day version.
        for (int i = 0; i < s.length(); i++) {
            if (days[i]) {
                s.setCharAt(i, '1');
            }
        }

        s.reverse();

        return new byte[]{
                (byte) Integer.parseInt(s.substring(24, 32), 2),
                (byte) Integer.parseInt(s.substring(16, 24), 2),
                (byte) Integer.parseInt(s.substring(8, 16), 2),
                (byte) Integer.parseInt(s.substring(0, 8), 2)};
    }

    // ---END---

    int getSelectedWeekdayCount(byte weekMark) {
        int count = 0;

        // Bit 0 is not a weekday, so a WeekMark of 0xFF counts as 7.
        for (int i = 1; i <= 7; i++) {
            if (isBitSet(weekMark, i)) {
                count++;
            }
        }

        return count;
    }

    int getSelectedMonthdayCount(byte[] monthMark) {
        int count = 0;

        // Bit 0 of the first byte is the count flag, so counting starts at bit 1, giving at most
        // 31 days.
        for (int i = 1; i <= 7; i++) {
            if (isBitSet(monthMark[0], i)) {
                count++;
            }
        }

        for (int i = 0; i <= 7; i++) {
            if (isBitSet(monthMark[1], i)) {
                count++;
            }
        }

        for (int i = 0; i <= 7; i++) {
            if (isBitSet(monthMark[2], i)) {
                count++;
            }
        }

        for (int i = 0; i <= 7; i++) {
            if (isBitSet(monthMark[3], i)) {
                count++;
            }
        }

        return count;
    }

    // --- BEGIN --- Circular shift of weekday flags (indices 1~7)
    boolean[] shiftByAddOne(boolean[] booleans) {
        // Rotates indices 1 to 7 in place by one position up, so Sunday's flag moves to Monday.
        // Index 0 is untouched, and the same array is returned.
        boolean shiftOutValue = booleans[7];

        for (int i = 6; i >= 1; i--) {
            booleans[i + 1] = booleans[i];
        }

        booleans[1] = shiftOutValue;

        return booleans;
    }

    boolean[] shiftBySubtractOne(boolean[] booleans) {
        // The reverse rotation: Monday's flag moves to Sunday, and the other flags move down by
        // one.
        boolean shiftOutValue = booleans[1];

        for (int i = 2; i <= 7; i++) {
            booleans[i - 1] = booleans[i];
        }

        booleans[7] = shiftOutValue;

        return booleans;
    }
    // ---END---

    int getAllTimeEndDate() {
        // AllTimeEncoder writes this end date, and AllTimeDecoder.canHandle compares against it.
        return 65535;
    }

    int getMaxEndDate() {
        // The end date written for a repeating record with no UNTIL; DurationDecoder turns it back
        // into a null UNTIL.
        return 36889;
    }
}
