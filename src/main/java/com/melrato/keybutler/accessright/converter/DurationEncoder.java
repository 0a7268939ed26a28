/*
 * Converts BEGIN_DATE_TIME, END_DATE_TIME, REPEAT and UNTIL from the params map into AccessData
 * day and minute fields plus weekday and monthday marks, the counterpart of DurationDecoder. The
 * constructor reads the params and strips seconds and milliseconds, and the time of day from
 * UNTIL. encode then writes start and duration before the repeat-specific end fields and marks.
 * Times are stored as whole days since epoch plus minutes within the day, taken from the UTC
 * millisecond value. MONTHLY first adds begin's GMT offset.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.Map;

@Deprecated
class DurationEncoder extends Base {

    private AccessData mResult;

    private Calendar mBegin;
    private Calendar mEnd;
    private Repeat mRepeat;
    private Calendar mUntil;

    /**
     * The calendars are the map's own objects, so the clear calls below change the caller's
     * calendars too.
     */
    DurationEncoder(AccessData data, Map<String, Object> params) {
        mResult = data;

        mBegin = (Calendar) params.get("BEGIN_DATE_TIME");
        mEnd = (Calendar) params.get("END_DATE_TIME");
        mRepeat = (Repeat) params.get("REPEAT");
        mUntil = (Calendar) params.get("UNTIL");

        clearCalendarsRedundantValues();
    }

    AccessData encode() {
        encodeInitialPart();
        encodeRepeatPart();

        return mResult;
    }

    private void encodeInitialPart() {
        long beginInMillis = mBegin.getTimeInMillis();
        long endInMillis = mEnd.getTimeInMillis();

        // Adding the same offset to both ends keeps Duration unchanged while StartDate and
        // StartTime follow begin's shifted clock; AccessDataEncoder stores PatternNO so the
        // decoder can subtract it.
        if (mRepeat == Repeat.MONTHLY) {
            long beginOffsetInMillis = Dates.getGmtOffsetInMillis(mBegin);
            beginInMillis += beginOffsetInMillis;
            endInMillis += beginOffsetInMillis;
        }

        // For example, 95,400,000 ms gives StartDate 1 and 1590 minutes, and 1590 % 1440 is
        // StartTime 150.
        mResult.StartDate = toDays(beginInMillis);
        mResult.StartTime = toMins(beginInMillis) % Base.DAY_IN_MINS;

        // NEVER keeps its end in EndDate and EndTime instead of Duration.
        if (mRepeat == Repeat.NEVER) {
            mResult.Duration = 0;
        } else {
            mResult.Duration = toMins(endInMillis - beginInMillis);
        }
    }

    private void encodeRepeatPart() {
        // A null REPEAT makes this switch throw NullPointerException.
        switch (mRepeat) {
            case NEVER:
                encodeNeverRepeat();
                break;

            case DAILY:
                encodeDailyRepeat();
                break;

            case WEEKLY:
                encodeWeeklyRepeat();
                break;

            case MONTHLY:
                encodeMonthlyRepeat();
                break;
        }
    }

    private void encodeNeverRepeat() {
        // Clearing both marks gives the decoder zero weekdays and zero monthdays, which it reads
        // as never-repeat.
        mResult.EndDate = toDays(mEnd.getTimeInMillis());
        mResult.EndTime = toMins(mEnd.getTimeInMillis()) % Base.DAY_IN_MINS;

        mResult.WeekMark = 0;
        mResult.MonthMark = new byte[4];
    }

    private void encodeDailyRepeat() {
        // No until writes the maximum end date with EndTime 0, which the decoder maps back to
        // null.
        if (mUntil == null) {
            mResult.EndDate = this.getMaxEndDate();
            mResult.EndTime = 0;
        } else {
            Calendar realEndDateTime = getDailyUntil();
            mResult.EndDate = toDays(realEndDateTime.getTimeInMillis());
            mResult.EndTime = toMins(realEndDateTime.getTimeInMillis()) % Base.DAY_IN_MINS;
        }

        // 0xFF sets bits 1 to 7, so the decoder counts seven weekdays and chooses daily.
        mResult.WeekMark = (byte) 0xFF;
        mResult.MonthMark = new byte[4];
    }

    private void encodeWeeklyRepeat() {
        if (mUntil == null) {
            mResult.EndDate = getMaxEndDate();
            mResult.EndTime = 0;
        } else {
            Calendar realEndDateTime = getWeeklyUntil();
            mResult.EndDate = toDays(realEndDateTime.getTimeInMillis());
            mResult.EndTime = toMins(realEndDateTime.getTimeInMillis()) % Base.DAY_IN_MINS;
        }

        // The weekday is taken in UTC on a clone to match the UTC-based StartDate, leaving
        // mBegin's zone alone. A local Monday 01:00 at UTC+9 is Sunday in UTC, giving bit 7.
        Calendar beginCopy = (Calendar) mBegin.clone();
        beginCopy.setTimeZone(Base.UTC_TIME_ZONE);

        int realDayOfWeek = beginCopy.get(Calendar.DAY_OF_WEEK);
        realDayOfWeek = toDeviceWeekday(realDayOfWeek);

        mResult.WeekMark = 0;
        // A single weekday bit is what makes the decoder choose weekly.
        mResult.WeekMark = setBit(mResult.WeekMark, realDayOfWeek);

        mResult.MonthMark = new byte[4];
    }

    // Right now every months consider 31 days, the more elegant approach later is considering
    // each month's days and Leap year things, and screen out always missing day or two.
    private void encodeMonthlyRepeat() {
        if (mUntil == null) {
            mResult.EndDate = getMaxEndDate();
            mResult.EndTime = 0;
        } else {
            // UNTIL it is local
            Calendar realEndDateTime = getMonthlyUntil();
            mResult.EndDate = toDays(realEndDateTime.getTimeInMillis());
            mResult.EndTime = toMins(realEndDateTime.getTimeInMillis()) % Base.DAY_IN_MINS;
        }

        mResult.WeekMark = 0;

        // The day of month is read in begin's own zone, not the offset-shifted millis, and becomes
        // the single monthday bit.
        int monthday = mBegin.get(Calendar.DAY_OF_MONTH);

        // BEGIN must be origin
        mResult.MonthMark = getMonthMark(monthday);
    }

    /**
     * UNTIL keeps only its date; the helpers below add end's clock time back.
     */
    private void clearCalendarsRedundantValues() {
        mBegin.clear(Calendar.SECOND);
        mBegin.clear(Calendar.MILLISECOND);
        mEnd.clear(Calendar.SECOND);
        mEnd.clear(Calendar.MILLISECOND);

        if (mUntil != null) {
            mUntil.clear(Calendar.HOUR_OF_DAY);
            mUntil.clear(Calendar.MINUTE);
            mUntil.clear(Calendar.SECOND);
            mUntil.clear(Calendar.MILLISECOND);
        }
    }

    // TODO zero hour minute behavior and SummerTime behavior

    private boolean isOverNightInLocalTimeZone() {
        return mBegin.get(Calendar.DAY_OF_YEAR) != mEnd.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The until date takes end's clock time. A midnight end, or an end on another day than begin,
     * moves it one day later. For example, 22:00 to 02:00 gives until+1 at 02:00, which the
     * decoder undoes.
     */
    private Calendar getDailyUntil() {
        Calendar dailyUntil = (Calendar) mUntil.clone();

        int hour = mEnd.get(Calendar.HOUR_OF_DAY);
        int minute = mEnd.get(Calendar.MINUTE);

        dailyUntil.set(Calendar.HOUR_OF_DAY, hour);
        dailyUntil.set(Calendar.MINUTE, minute);

        if (hour == 0 && minute == 0) {
            dailyUntil.add(Calendar.DATE, 1);

        } else if (isOverNightInLocalTimeZone()) {
            dailyUntil.add(Calendar.DATE, 1);

        }


        return dailyUntil;
    }

    private Calendar getWeeklyUntil() {
        // When until's weekday differs from end's, HOUR_OF_DAY 24 rolls over to 00:00 of the next
        // day in a lenient calendar, and the decoder steps that midnight back a day.
        Calendar weeklyUntil = (Calendar) mUntil.clone();

        if (mEnd.get(Calendar.DAY_OF_WEEK) == weeklyUntil.get(Calendar.DAY_OF_WEEK)) {
            // Simply adopt
            weeklyUntil.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
            weeklyUntil.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));

        } else {
            weeklyUntil.set(Calendar.HOUR_OF_DAY, 24);
            weeklyUntil.set(Calendar.MINUTE, 0);
        }

        return weeklyUntil;
    }

    private Calendar getMonthlyUntil() {
        // The same rule as weekly, but by day of month. Begin's GMT offset is then added, putting
        // until on the same shifted scale as StartDate; PatternNO lets the decoder undo it.
        Calendar monthlyUntil = (Calendar) mUntil.clone();

        if (mEnd.get(Calendar.DAY_OF_MONTH) == monthlyUntil.get(Calendar.DAY_OF_MONTH)) {
            // Simply adopt
            monthlyUntil.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
            monthlyUntil.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));

        } else {
            monthlyUntil.set(Calendar.HOUR_OF_DAY, 24);
            monthlyUntil.set(Calendar.MINUTE, 0);
        }

        // Shift to the Simulate Post Timezone
        long gmtOffsetInMillis = Dates.getGmtOffsetInMillis(mBegin);
        monthlyUntil.add(Calendar.MILLISECOND, (int)gmtOffsetInMillis);

        return monthlyUntil;
    }
}
