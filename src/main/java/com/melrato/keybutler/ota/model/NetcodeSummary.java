/*
 * Turns a NetcodeSettings into a readable sentence: make() picks a localized format string by
 * category and fills it with times formatted as yyyy/MM/dd HH:mm in the settings' time zone. Every
 * time comes from startCalendar, which reads startDay as midnight in that zone and adds startHour.
 * The end adds durationDay days, or durationHour hours when durationDay is zero or less, and the
 * check-in end adds one day. The strings come from the app-wide context in MyApp, which must be
 * set before make() is called.
 */
package com.melrato.keybutler.ota.model;

import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.util.Dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nfc.api.general_fun.LogException;

public class NetcodeSummary {
    /**
     * Pattern shared by the start, end and check-in end strings.
     */
    private static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";
    private NetcodeSettings mSettings;

    /**
     * The settings are kept by reference, so each make() call reads their fields as they are at
     * that moment.
     */
    public NetcodeSummary(NetcodeSettings settings) {
        mSettings = settings;
    }

    /**
     * Make the readable string for the netcode settings.
     *
     * @return A readable string for the netcode settings. If the netcode settings are invalid, the returned string will be empty.
     */
    public String make() {
        // category: 0 = standard, 1 = URM, 2 = ACC
        switch (mSettings.category) {
            case 0:
                return resultForStandard();
            case 1:
                return resultForUrm();
            case 2:
                return resultForAcc();
            default:
                return "";
        }
    }

    private String resultForStandard() {
        // A type of 0 selects the all-time text and any other value selects the one-time text;
        // both templates receive the start and then the end.
        String timeFormat = mSettings.type == 0 ? getContext().getString(R.string.netcode_std_alltime) :
                getContext().getString(R.string.netcode_std_onetime);
        return String.format(timeFormat, startStr(), endStr());
    }

    private String resultForUrm() {
        Context c = getContext();
        return String.format(c.getString(R.string.netcode_URM), startStr(), endStr());
    }

    private String resultForAcc() {
        Context c = getContext();
        // The ACC template gets three values in this order: the start, the check-in end one day
        // after the start, and the full end.
        return String.format(c.getString(R.string.netcode_ACC), startStr(), endStrForCheckIn(), endStr());
    }

    private String startStr() {
        Calendar s = startCalendar();
        return Dates.toString(s.getTime(), DATE_TIME_FORMAT, timeZone());
    }

    private String endStr() {
        Calendar e = endCalendar();
        return Dates.toString(e.getTime(), DATE_TIME_FORMAT, timeZone());
    }

    private String endStrForCheckIn() {
        Calendar e = endCalendarForCheckIn();
        return Dates.toString(e.getTime(), DATE_TIME_FORMAT, timeZone());
    }

    private Calendar startCalendar() {
        Calendar result = Calendar.getInstance(timeZone());
        // The day is read as midnight in timeZone(), the same zone it is shown in.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(timeZone());
        Date day = null;
        try {
            day = format.parse(mSettings.startDay);
        } catch (ParseException e) {
            new LogException(e);
        }
        result.setTimeInMillis(day.getTime());
        // Hours are added to midnight, so a startHour of 14 gives 14:00 on startDay, and a value
        // of 24 or more rolls into later days.
        result.add(Calendar.HOUR_OF_DAY, mSettings.startHour);
        return result;
    }

    private Calendar endCalendar() {
        Calendar result = (Calendar) startCalendar().clone();
        // With a start of 14:00, a durationDay of 2 gives 14:00 two days later and ignores
        // durationHour; a durationDay of 0 with a durationHour of 5 gives 19:00 the same day.
        if (mSettings.durationDay > 0) {
            result.add(Calendar.DAY_OF_YEAR, mSettings.durationDay);
        } else {
            result.add(Calendar.HOUR_OF_DAY, mSettings.durationHour);
        }
        return result;
    }

    private Calendar endCalendarForCheckIn() {
        Calendar result = (Calendar) startCalendar().clone();
        // The check-in end is always one day after the start, whatever the durations are.
        result.add(Calendar.DAY_OF_YEAR, 1);
        return result;
    }

    private TimeZone timeZone() {
        String tzStr = mSettings.timezone;
        // For an ID it does not recognise, TimeZone.getTimeZone returns GMT, so the times are then
        // parsed and shown in GMT.
        return TimeZone.getTimeZone(tzStr);
    }

    private static Context getContext() {
        return MyApp.mContext;
    }
}
