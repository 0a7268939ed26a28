/*
 * Recognises the fixed record that OneTimeEncoder writes for a one-time right and reports
 * Mode.ONE_TIME for it; decodeTo adds only the MODE key.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;

import java.util.Map;

@Deprecated
public class OneTimeDecoder extends Base {
    AccessData mData;

    public OneTimeDecoder(AccessData data) {
        mData = data;
    }

    /**
     * Every field must match exactly. MonthMark needs at least four entries, or the index checks
     * throw.
     */
    boolean canHandle() {
        return mData.StartDate == 0
                && mData.StartTime == 0
                && mData.Duration == 0
                && mData.EndDate == getMaxEndDate()
                && mData.EndTime == 0
                && mData.WeekMark == 1
                && mData.MonthMark[0] == 1
                && mData.MonthMark[1] == 0
                && mData.MonthMark[2] == 0
                && mData.MonthMark[3] == 0;
    }

    void decodeTo(Map<String, Object> params) {
        params.put("MODE", Mode.ONE_TIME);
    }
}
