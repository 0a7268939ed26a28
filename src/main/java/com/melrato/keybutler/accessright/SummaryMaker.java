/*
 * Turns an AccessData into a localized one-line summary. The constructor decodes the data into a
 * parameter map with AccessDataDecoder, and make() chooses the text by the map's MODE. All-time
 * and one-time give fixed resource strings followed by summary_dot. By-duration gives an optional
 * until-date clause and a one-time-count clause, also ending with summary_dot. Week and month
 * modes give null.
 */
package com.melrato.keybutler.accessright;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.converter.AccessDataDecoder;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class SummaryMaker {
    public static final String FORMAT = "yyyy/MM/dd HH:mm";

    private Context mContext;
    private Map<String, Object> mParams;

    public SummaryMaker(Context context, AccessData accessData) {
        mContext = context;
        // The map is decoded once here, and make() and its helpers read only this map.
        mParams = new AccessDataDecoder().decode(accessData);
    }

    public String make() {
        // A map without MODE makes the enum switch throw NullPointerException; a mode outside the
        // listed cases throws IllegalArgumentException.
        Mode mode = (Mode) mParams.get("MODE");
        switch (mode) {
            case ALL_TIME:
                return makeForAllTime();

            case ONE_TIME:
                return makeForOneTime();

            case BY_DURATION:
                return makeForDuration();

            case BY_WEEK:
                return null;

            case BY_MONTH:
                return null;

            default:
                throw new IllegalArgumentException();
        }
    }

    private String makeForAllTime() {
        return getString(R.string.summary_all_time) + getString(R.string.summary_dot);
    }

    private String makeForOneTime() {
        return getString(R.string.summary_one_time) + getString(R.string.summary_dot);
    }

    private String makeForDuration() {
        // The Chinese and English builders assemble the same pieces from the same resources.
        // isChinese only picks which of the two runs.
        if (isChinese()) {
            return makeChineseDuration();
        }
        else {
            return makeEnglishDuration();
        }
    }

    private String makeChineseDuration() {
        String result = "";
        Calendar beginCal = (Calendar) mParams.get("BEGIN_DATE_TIME");
        Calendar endCal = (Calendar) mParams.get("END_DATE_TIME");
        Repeat repeat = (Repeat) mParams.get("REPEAT");
        Calendar until = (Calendar) mParams.get("UNTIL");
        Count count = (Count) mParams.get("COUNT");

        // The until date is shown without a time, as yyyy/MM/dd. With no UNTIL, the result starts
        // as an empty string.
        if (until != null) {
            result = String.format(getString(R.string.summary_until), Dates.toString(until, "yyyy/MM/dd"));
        }

        // Only Count.ONE_TIME adds summary_count; NO_LIMIT, any other count or a missing COUNT
        // adds nothing.
        if (count != Count.NO_LIMIT) {
            if (count == Count.ONE_TIME) {
                result += getString(R.string.summary_count);
            }
        }

        result += getString(R.string.summary_dot);
        return result;
    }


    private String makeEnglishDuration() {
        String result = "";
        Calendar beginCal = (Calendar) mParams.get("BEGIN_DATE_TIME");
        Calendar endCal = (Calendar) mParams.get("END_DATE_TIME");
        Repeat repeat = (Repeat) mParams.get("REPEAT");
        Calendar until = (Calendar) mParams.get("UNTIL");
        Count count = (Count) mParams.get("COUNT");

        if (until != null) {
            result = String.format(getString(R.string.summary_until), Dates.toString(until, "yyyy/MM/dd"));
        }

        // The same count rule as the Chinese builder: only ONE_TIME appends summary_count before
        // the closing dot.
        if (count != Count.NO_LIMIT) {
            if (count == Count.ONE_TIME) {
                result += getString(R.string.summary_count);
            }
        }

        result += getString(R.string.summary_dot);
        return result;

    }

    /**
     * English ordinals treat 1, 2 and 3 specially and add "th" to every other day, e.g. 4 becomes
     * "4th". Chinese locales get the bare number.
     */
    private String toMonthDayString(Calendar cal) {
        int day = cal.get(Calendar.DATE);

        if (isChinese()) {
            return day + "";
        }
        else {
            if (day == 1) {
                return "1st";
            }
            else if (day == 2) {
                return "2nd";
            }
            else if (day == 3) {
                return "3rd";
            }
            else {
                return day + "th";
            }
        }
    }

    private String toChineseWeekDay(int weekDay) {
        // Expects Calendar.DAY_OF_WEEK values from SUNDAY to SATURDAY; anything else throws
        // IllegalArgumentException.
        switch (weekDay) {
            case Calendar.SUNDAY:
                return getString(R.string.sunday);
            case Calendar.MONDAY:
                return getString(R.string.monday);
            case Calendar.TUESDAY:
                return getString(R.string.tuesday);
            case Calendar.WEDNESDAY:
                return getString(R.string.wednesday);
            case Calendar.THURSDAY:
                return getString(R.string.thursday);
            case Calendar.FRIDAY:
                return getString(R.string.friday);
            case Calendar.SATURDAY:
                return getString(R.string.saturday);
            default:
                throw new IllegalArgumentException();
        }
    }

    private String getString(int resId) {
        return mContext.getString(resId);
    }

    private boolean isChinese() {
        // Decided by the default locale's country code alone, so TW, CN and HK count as Chinese
        // whatever the language setting.
        String country = Locale.getDefault().getCountry();
        if (
                country.equals("TW") ||
                        country.equals("CN") ||
                        country.equals("HK")
                ) {
            return true;
        }
        else {
            return false;
        }

    }
}
