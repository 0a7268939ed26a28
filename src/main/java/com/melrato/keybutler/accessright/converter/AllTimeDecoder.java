/*
 * Recognises and decodes the all-time pattern that AllTimeEncoder writes; only the MODE entry is
 * produced.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;

import java.util.Map;

@Deprecated
public class AllTimeDecoder extends Base {

    AccessData mData;

    public AllTimeDecoder(AccessData data) {
        mData = data;
    }

    /**
     * Matches only the exact field values AllTimeEncoder sets: zeros, the all-time end date,
     * WeekMark 1 and four zero MonthMark bytes. A set count bit in MonthMark[0] makes this fail.
     */
    boolean canHandle() {
            return (mData.StartDate == 0) && (mData.StartTime == 0) && (mData.Duration == 0)
                    && (mData.EndDate == getAllTimeEndDate()) && (mData.EndTime == 0)
                    && (mData.WeekMark == 1)
                    && (mData.MonthMark[0] == 0) && (mData.MonthMark[1] == 0) && (mData.MonthMark[2] == 0) && (mData.MonthMark[3] == 0);
    }

    void decodeTo(Map<String, Object> params) {
        params.put("MODE", Mode.ALL_TIME);
    }
}
