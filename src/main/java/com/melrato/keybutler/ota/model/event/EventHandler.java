/*
 * Decides for each incoming event whether to run it or only acknowledge it to the server. One
 * shared instance holds the Infos and EventKeeper singletons, and handle is synchronized, so two
 * events are never checked and executed at the same time.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.storage.EventKeeper;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;

public class EventHandler {
    public final static String TAG = "EventHandler";

    private Infos mInfos;
    private EventKeeper mEventKeeper;

    private EventHandler(Context context) {

        mInfos = Infos.singleton(context);
        mEventKeeper = EventKeeper.singleton(context);
    }

    private static EventHandler mInstance;

    /**
     * Creates the shared instance on the first call; the context from that call is the one kept.
     */
    public static synchronized EventHandler singleton(Context context) {
        if (mInstance == null) {

            mInstance = new EventHandler(context);
        }
        return mInstance;
    }

    public synchronized void handle(Event event) {
        // The duplicate check comes first, so an id already in EventKeeper is only acknowledged
        // and never run again. Invalid events are acknowledged too, and only valid new ones reach
        // execute, which then decides whether to record the id.
        if (mEventKeeper.contains(event.id)) { // have handled this event
            MyLog.i(TAG, "Event " + event.id + " has already been handled, tell server it's read.");
            trySetEventAsRead(event.id);
        } else if (!event.valid) {
            MyLog.i(TAG, "Event " + event.id + " is not valid, tell server it's read.");
            trySetEventAsRead(event.id);
        } else {
            MyLog.i(TAG, "Handle event " + event.id + ", Operation = " + event.getOperation());
            event.execute();
        }
    }

    private void trySetEventAsRead(String eventId) {
        EventApi.setEventAsRead(mInfos.getToken(), Integer.parseInt(eventId));
    }
}
