/*
 * Copies an org.json object into a HashMap under the same keys, for callers that want plain Java
 * maps instead of JSONObject.
 */
package com.melrato.quaretor.cloud_centric;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Json_Handle {
    /**
     * Each key of the object with its value; nested objects become maps too.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        // A HashMap does not keep the JSON key order.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Only JSONObject values recurse; a JSONArray, even one holding objects, goes into the
            // map unconverted.
            if (value instanceof JSONObject)
                value = jsonToMap((JSONObject) value);
            map.put(key, value);
        }
        return map;
    }
}
