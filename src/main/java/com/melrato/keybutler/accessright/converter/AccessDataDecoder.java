/*
 * Turns an AccessData record back into a map of named settings, the reverse of AccessDataEncoder.
 * The mode-specific entries come first. If PrimitiveData holds JSON with a MODE name, that mode's
 * decoder runs directly. Otherwise each decoder's canHandle is tried in a fixed order, and the
 * first match writes its entries. The COUNT entry is then added from bit 0 of the first MonthMark
 * byte, whatever the mode.
 */
package com.melrato.keybutler.accessright.converter;

import com.google.gson.reflect.TypeToken;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.util.Json;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AccessDataDecoder extends Base {

    public static final String TAG = "AccessDataDecoder";

    public Map<String, Object> decode(AccessData data) {
        Map<String, Object> result = new HashMap<>();

        decodeDifficultPart(data, result);
        decodeSimplePart(data, result);

        return result;
    }

    /**
     * All five decoders are built up front over the same record, because either branch may need
     * any of them.
     */
    private void decodeDifficultPart(AccessData data, Map<String, Object> result) {
        AllTimeDecoder allTimeDecoder = new AllTimeDecoder(data);
        OneTimeDecoder oneTimeDecoder = new OneTimeDecoder(data);
        DurationDecoder durationDecoder = new DurationDecoder(data);
        WeekDecoder weekDecoder = new WeekDecoder(data);
        MonthDecoder monthDecoder = new MonthDecoder(data);

        Mode mode = tryGetMode(data);
        // A stored mode is trusted without calling canHandle; a mode with no case here leaves the
        // map without MODE.
        if (mode != null) {
            switch (mode) {
                case ALL_TIME:
                    allTimeDecoder.decodeTo(result);
                    break;

                case ONE_TIME:
                    oneTimeDecoder.decodeTo(result);
                    break;

                case BY_DURATION:
                    durationDecoder.decodeTo(result);
                    break;

                case BY_WEEK:
                    weekDecoder.decodeTo(result);
                    break;

                case BY_MONTH:
                    monthDecoder.decodeTo(result);
                    break;
            }

            // PrimitiveData not found, so parse the data via logic

        } else {
            // The order matters. AllTimeDecoder must run before DurationDecoder, because
            // DurationDecoder.canHandle also accepts the all-time marks, which have no weekday or
            // monthday bits. If nothing matches, the map gets no MODE entry, but COUNT is still
            // added.
            if (allTimeDecoder.canHandle()) {
                allTimeDecoder.decodeTo(result);

            } else if (oneTimeDecoder.canHandle()) {
                oneTimeDecoder.decodeTo(result);

            } else if (durationDecoder.canHandle()) {
                durationDecoder.decodeTo(result);

            } else if (weekDecoder.canHandle()) {
                weekDecoder.decodeTo(result);

            } else if (monthDecoder.canHandle()) {
                monthDecoder.decodeTo(result);
            }
        }
    }

    private void decodeSimplePart(AccessData data, Map<String, Object> result) {
        putCount(data, result);
    }

    private void putCount(AccessData data, Map<String, Object> result) {
        // Bit 0 of MonthMark[0] is the count flag; the monthday counter starts at bit 1 of that
        // byte, so this flag never counts as a day. For example, 0x03 gives 1, which is ONE_TIME.
        byte countByteInMonthMark = (byte) (data.MonthMark[0] & 0x01);

        if (countByteInMonthMark == 1) {
            result.put("COUNT", Count.ONE_TIME);

        } else {
            result.put("COUNT", Count.NO_LIMIT);
        }
    }

    @SuppressWarnings("unchecked")
    private Mode tryGetMode(AccessData data) {
        Mode mode = null;

        // A null or empty PrimitiveData returns null, which sends the caller to the canHandle
        // chain.
        if (data.PrimitiveData != null && !data.PrimitiveData.equals("")) {
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> map = (Map<String, Object>) Json.toObject(data.PrimitiveData, type);

            // Mode.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException when MODE is absent.
            mode = Mode.valueOf((String) map.get("MODE"));
        }

        return mode;
    }
}
