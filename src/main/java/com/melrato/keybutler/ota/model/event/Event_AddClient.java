/*
 * Handles an add-client event by recording its id and reporting it read on the server; its empty
 * title keeps it out of the visible list.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.controller.BriefingController;

public class Event_AddClient extends Event {

    @Override
    public void execute() {
        mEventKeeper.add(id); // Seen this.
        trySetEventAsRead(id);
    }

    @Override
    public String title() {
        return "";
    }

    @Override
    public String message() {
        return "";
    }

    @Override
    public void setBriefing(BriefingController controller) {
    }
}
