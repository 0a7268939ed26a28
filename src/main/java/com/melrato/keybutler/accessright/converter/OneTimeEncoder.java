/*
 * Overwrites the given AccessData with the fixed one-time pattern: zero start and duration,
 * maximal end date, WeekMark 1 and MonthMark 1,0,0,0. These are exactly the values
 * OneTimeDecoder.canHandle tests.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;

@Deprecated
class OneTimeEncoder extends Base {
    AccessData mResult;

    OneTimeEncoder(AccessData data) {
        mResult = data;
    }

    AccessData encode() {
        mResult.StartDate = 0;
        mResult.StartTime = 0;
        mResult.Duration = 0;
        mResult.EndDate = getMaxEndDate();
        mResult.EndTime = 0;
        mResult.WeekMark = 1;
        mResult.MonthMark = new byte[]{1, 0, 0, 0};
        return mResult;
    }

}
