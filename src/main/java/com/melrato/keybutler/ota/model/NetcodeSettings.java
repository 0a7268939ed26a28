/*
 * Net code generator settings that become an API request map and a readable summary; category and
 * type are integer codes mapped to fixed names.
 */
package com.melrato.keybutler.ota.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 產生器設定
 */
public class NetcodeSettings {
    public String DID;
    public int category;
    public int type;
    public int durationDay;
    public int durationHour;
    public int startHour;
    public String startDay;
    public String timezone;
    public String language;

    public NetcodeSettings() {
        // Stores the default locale's country code, not a language code; toApiData does not send
        // it.
        this.language = Locale.getDefault().getCountry();
    }

    /**
     * timezone and language are left out of the map. Category 0 to 2 and type 0 to 3 map to names;
     * for example, category 1 and type 2 give mode "urm" and type "one_hour". Any other value
     * throws IllegalArgumentException.
     */
    public Map<String, Object> toApiData() {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("DID", DID);
        dataMap.put("mode", getModeJsonName());
        dataMap.put("type", getTypeJsonName());
        dataMap.put("duration_day", durationDay);
        dataMap.put("duration_hour", durationHour);
        dataMap.put("start_hour", startHour);
        dataMap.put("start_day", startDay);

        return dataMap;
    }

    public String getSummary() {
        return new NetcodeSummary(this).make();
    }

    private String getModeJsonName() {
        switch (category) {
            case 0:
                return "standard";
            case 1:
                return "urm";
            case 2:
                return "acc";
        }

        throw new IllegalArgumentException();
    }

    private String getTypeJsonName() {
        switch (type) {
            case 0:
                return "all_time";
            case 1:
                return "one_time";
            case 2:
                return "one_hour";
            case 3:
                return "normal";
        }

        throw new IllegalArgumentException();
    }
}
