/*
 * Fills an AccessData with the all-time pattern: zero start, duration and end time, the all-time
 * end date, only bit 0 of WeekMark, and a fresh four-byte MonthMark with every byte zero.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;

@Deprecated
class AllTimeEncoder extends Base {
    AccessData mResult;

    AllTimeEncoder(AccessData data) {
        mResult = data;
    }

    AccessData encode() {
        mResult.StartDate = 0;
        mResult.StartTime = 0;
        mResult.Duration = 0;
        mResult.EndDate = getAllTimeEndDate();
        mResult.EndTime = 0;
        mResult.WeekMark = 1;
        mResult.MonthMark = new byte[4];

        return mResult;
    }
}
