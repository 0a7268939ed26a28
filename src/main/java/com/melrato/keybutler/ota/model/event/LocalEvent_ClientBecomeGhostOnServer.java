/*
 * Records that a client, identified by sender UUID, name and email, became a ghost on the server.
 * The event carries no lock DID or lock name. title() reads a fixed string resource, message()
 * comes from the inherited clientTileAndName(), and setBriefing() fills in the time, the client
 * and a fixed details text. execute() does nothing, so creating the event only records it.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_ClientBecomeGhostOnServer extends Event {
    public LocalEvent_ClientBecomeGhostOnServer(Context context, String sender_uuid, String sender_name, String sender_email) {
        initTransientFields(context);
        id = UUID.randomUUID().toString();
        operation = Operation.LOCAL_CLIENT_BECOME_GHOST_ON_SERVER.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.sender_uuid = sender_uuid;
        this.sender_name = sender_name;
        this.sender_email = sender_email;

    }


    @Override
    public void execute() {

    }

    @Override
    public String title() {
        return mContext.getString(R.string.client_become_ghost);
    }

    @Override
    public String message() {
        return clientTileAndName();
    }

    @Override
    public void setBriefing(BriefingController briefingController) {
        briefingController.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        // The email is taken from the stored field, while the name goes through
        // getLatestSenderName(), so the shown name may differ from the sender_name given to the
        // constructor.
        briefingController.setClient(sender_email, getLatestSenderName());
        // The details text is read through the briefing controller's getString, not through
        // mContext.
        briefingController.setDetails(briefingController.getString(R.string.client_become_ghost_content));
    }


}
