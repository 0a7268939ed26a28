/*
 * Applies a client's answer to an admin's add-client request, accepted or rejected, to the local
 * lock data, then shows it as a notification and as a visible event. The result from CoreDB
 * decides whether the event is stored and acknowledged, or left to run again.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_AddClientResult extends Event {

    @Override
    public void execute() {
        boolean isAccepted = getOperation() == Operation.ADD_CLIENT_ACCEPTED;
        byte[] senderId = Bytes.toByteArray(sender_uuid);
        // SUCCESS records the id, shows the event, acknowledges it and notifies; ABORT_ACTION only
        // records and acknowledges it. WRITING_FAILED records nothing, so EventHandler runs the
        // event again when it next arrives, and any other result throws.
        Result result = mCoreDB.adminGotAddClientResult(
                DID, senderId, sender_email, isAccepted, getSeqNumber(), getRollNumber());
        if (result == Result.SUCCESS) {
            mEventKeeper.add(id);
            mVisibleEventKeeper.add(this);

            trySetEventAsRead(id);
            sendNotification();
            refreshUIForAll(mContext);
        } else if (result == Result.ABORT_ACTION) {
            mEventKeeper.add(id); // Do not repeat this
            trySetEventAsRead(id);
        } else if (result == Result.WRITING_FAILED) {
            // Do nothing
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String title() {
        if (getOperation() == Operation.ADD_CLIENT_ACCEPTED)
            return getLatestSenderName() + " " + mContext.getString(R.string.client_key_delivered) + " (" + getLatestLockName() + ")";
        else
            return getLatestSenderName() + " " + mContext.getString(R.string.client_key_rejected) + " (" + getLatestLockName() + ")";
    }

    @Override
    public String message() {
        return clientTileAndName();
    }

    @Override
    public void setBriefing(BriefingController controller) {
        controller.setTime(Dates.toString(this.getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        // The client line shows the email carried in the event next to the latest known name.
        controller.setClient(sender_email, getLatestSenderName());
        controller.setLock(getLatestLockName());
    }
}
