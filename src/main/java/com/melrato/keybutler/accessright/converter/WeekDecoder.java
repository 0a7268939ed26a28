/*
 * Declines every record: the constructor ignores its data, canHandle always returns false, and
 * decodeTo only writes MODE as Mode.BY_WEEK.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;

import java.util.Map;

@Deprecated
public class WeekDecoder extends Base {

    private Map<String, Object> mParams;

    WeekDecoder(AccessData data) {
    }

    void decodeTo(Map<String, Object> params) {

        mParams = params;
        params.put("MODE", Mode.BY_WEEK);
    }

    boolean canHandle() {
        return false;
    }
}
