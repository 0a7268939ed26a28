/*
 * Wraps a paginated JSON response that Json.toJsonObject parses, and reads count, next, previous
 * and results from it again on each call. JSON null values become 0 for the count and null for the
 * other three, and each key is expected to be present.
 */
package com.melrato.keybutler.ota.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrato.keybutler.util.Json;

public class Page {

    private JsonObject mJson;

    public Page(String json) {
        mJson = Json.toJsonObject(json);
    }

    public int getCount() {
        JsonElement count = mJson.get("count");
        if (count.isJsonNull()) {
            return 0;
        }
        return count.getAsInt();
    }

    public String getNext() {
        JsonElement next = mJson.get("next");
        if (next.isJsonNull()) {
            return null;
        }
        return next.getAsString();
    }

    public String getPrevious() {
        JsonElement previous = mJson.get("previous");
        if (previous.isJsonNull()) {
            return null;
        }
        return previous.getAsString();
    }

    public JsonArray getResults() {
        JsonElement results = mJson.get("results");
        if (results.isJsonNull()) {
            return null;
        }
        // Gson's getAsJsonArray throws IllegalStateException if "results" holds something other
        // than an array.
        return results.getAsJsonArray();
    }
}
