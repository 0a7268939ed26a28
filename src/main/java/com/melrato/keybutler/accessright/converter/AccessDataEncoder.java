/*
 * Builds an AccessData from a map of settings keyed as AccessDataDecoder produces them. MODE picks
 * an encoder that fills the date, time and mark fields. The count bit, PatternNO, the WeekMark
 * grant bit and a JSON PrimitiveData holding the mode are then laid on top. The order is required:
 * the simple part reads MonthMark and WeekMark only after the mode encoder has replaced them.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.Json;

import java.util.HashMap;
import java.util.Map;

public class AccessDataEncoder extends Base {

    public static final String TAG = "AccessDataEncoder";

    public AccessData encode(Map<String, Object> params) {
        AccessData data = new AccessData();

        encodeDifficultPart(data, params);
        encodeSimplePart(data, params);
        asserts(data, params);

        return data;
    }

    private void encodeDifficultPart(AccessData data, Map<String, Object> params) {
        Mode mode = (Mode) params.get("MODE");

        // A missing MODE entry makes this switch throw NullPointerException.
        switch (mode) {
            case ALL_TIME:
                new AllTimeEncoder(data).encode();
                break;

            case ONE_TIME:
                new OneTimeEncoder(data).encode();
                break;

            case BY_DURATION:
                new DurationEncoder(data, params).encode();
                break;

            case BY_WEEK:
                new WeekEncoder(data, params).encode();
                break;

            case BY_MONTH:
                new MonthEncoder(data, params).encode();
                break;
        }
    }

    private void encodeSimplePart(AccessData data, Map<String, Object> params) {
        Mode mode = (Mode) params.get("MODE");

        // --- BEGIN --- Calculate this AccessData's count

        Count count;
        // ALL_TIME and ONE_TIME fix the count. Other modes must supply COUNT, or getCount throws
        // IllegalArgumentException on null.
        if (mode == Mode.ALL_TIME) {
            count = Count.NO_LIMIT;
        } else if (mode == Mode.ONE_TIME) {
            count = Count.ONE_TIME;
        } else {
            count = (Count) params.get("COUNT");
        }

        // Only bit 0 changes, so the monthday bits written by the mode encoder are kept.
        data.MonthMark[0] = getCount(count, data.MonthMark[0]);

        // --- END ---

        data.PatternNO = getPatternNo(data.MonthMark);
        data.WeekMark = getGrant(data.WeekMark);
        data.PrimitiveData = getPrimitiveData(mode);
    }

    /**
     * PatternNO is 0 when no monthday bit is set; otherwise it is the Dates quarter-hour offset,
     * which DurationDecoder multiplies by QUARTER_IN_MINS to undo the monthly shift.
     */
    private int getPatternNo(byte[] monthMark) {
        if (getSelectedMonthdayCount(monthMark) == 0) {
            return 0;
        }

        return Dates.getGmtOffsetInQuarter();
    }

    /**
     * Clears or sets bit 0; for example, 0x05 with NO_LIMIT becomes 0x04. Any other value,
     * including null, throws.
     */
    private byte getCount(Count count, byte monthMark) {
        if (count == Count.NO_LIMIT) {
            return unsetBit(monthMark, 0);
        } else if (count == Count.ONE_TIME) {
            return setBit(monthMark, 0);
        }

        throw new IllegalArgumentException();
    }

    /**
     * Bit 0 is skipped by getSelectedWeekdayCount, so this grant bit never adds a weekday. An
     * all-time WeekMark of 1 stays 1 and still matches AllTimeDecoder.
     */
    private byte getGrant(byte weekMark) {
        return (byte) (weekMark | 0x01);
    }

    /**
     * AccessDataDecoder.tryGetMode reads this MODE entry back to skip mark-based detection.
     */
    private String getPrimitiveData(Mode mode) {
        Map<String, Object> map = new HashMap<>();
        map.put("MODE", mode);

        return Json.toString(map);
    }

    private void asserts(AccessData data, Map<String, Object> params) {
        Mode mode = (Mode) params.get("MODE");
        if (mode == Mode.ALL_TIME) {

        }
    }
}
