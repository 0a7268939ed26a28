/*
 * Reads events, marks them as read and creates them on the backend through the inherited request
 * helpers. Server JSON is turned into Event objects with EventInflater, and each outcome is
 * reported as a Result or ResultWithData.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;

import com.google.gson.JsonArray;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nfc.api.general_fun.LogException;

public class EventApi extends Base {
    /**
     * Fetches events filtered by is_read=False and inflates each array element on its own. A
     * malformed element is logged and dropped while the rest are still returned, so the array may
     * be shorter than the server's list, or empty.
     */
    public static ResultWithData<Event[]> getAllUnreadEvents(final String token, Context context) {
        Https.SimpleHttpResponse resp = get("/api/event/?is_read=False", token);
        Result result = dumpResult(resp, 200);
        if (result == Result.SUCCESS) {
            JsonArray eventsJson = Json.toJsonArray(resp.data);
            List<Event> events = new ArrayList<>();
            for (int i = 0; i < eventsJson.size(); i++){
                try {
                    events.add(EventInflater.inflateFromServer(context, eventsJson.get(i).toString()));
                } catch (Exception e) {
                    new LogException(e);
                }
            }
            // The Event[0] argument only fixes the array type; toArray allocates an array of the
            // list's size.
            return new ResultWithData<>(result, events.<Event>toArray(new Event[0]));
        } else {
            // A rejected token means this account is gone on the server.
            if (resp != null && resp.statusCode == 401 &&
                    (resp.data.contains("User inactive or deleted")
                            ||
                            resp.data.contains("Invalid token")))
                return new ResultWithData<>(Result.BECOME_GHOST, null);
            // Any other failure, including a 401 with different text, keeps the outcome from
            // dumpResult.
            return new ResultWithData<>(result, null);
        }
    }

    public static ResultWithData<Event> getEventById(final String token, final int id, Context context) {
        return getEventByPath(token, "/api/event/" + id + "/", context);
    }

    /**
     * location is a host-relative path handed to get, and getEventById supplies "/api/event/5/"
     * for id 5. Exceptions from inflating the body are not caught here and reach the caller.
     */
    public static ResultWithData<Event> getEventByPath(final String token, final String location, Context context) {
        Https.SimpleHttpResponse resp = get(location, token);
        Result result = dumpResult(resp, 200);
        if (result == Result.SUCCESS) {
            return new ResultWithData<>(result, EventInflater.inflateFromServer(context, resp.data));
        } else
            return new ResultWithData<>(result, null);
    }

    /**
     * Sends a map with is_read set to true through patch and treats only status 200 as success.
     */
    public static Result setEventAsRead(final String token, final int id) {
        Map<String, Object> kv = new HashMap<>();
        kv.put("is_read", true);
        Https.SimpleHttpResponse resp = patch("/api/event/" + id + "/", token, kv);
        return dumpResult(resp, 200);
    }

    /**
     * The event is serialized with Json.toString before posting, and only status 201 counts as
     * success.
     */
    public static Result addEvent(final String token, Event event) {
        return dumpResult(post("/api/event/", token, Json.toString(event)), 201);
    }
}
