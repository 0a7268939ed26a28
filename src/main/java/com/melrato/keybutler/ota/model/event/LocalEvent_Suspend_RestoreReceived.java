/*
 * Records a suspend or restore notice received from another user, identified by sender UUID, name
 * and email, for one lock. As in the local variant, the state is stored in Is_Suspend and as "01"
 * or "00" in message, and title() decides from message alone. The title puts the latest sender
 * name before the key text and the latest lock name after it. The briefing shows the client's
 * email and name together with the lock.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_Suspend_RestoreReceived extends Event {
    boolean Is_Suspend = false;

    public LocalEvent_Suspend_RestoreReceived(Context context, String DID, boolean isSuspend, String roll_number,
                                              String sender_uuid, String sender_name, String sender_email, String lock_name) {
        initTransientFields(context);
        id = UUID.randomUUID().toString();
        operation = Operation.LOCAL_SuspendRestoreReceived.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.DID = DID;
        this.lock_name = lock_name;

        this.Is_Suspend = isSuspend;

        // message carries the state: "01" suspended, "00" restored
        if (isSuspend) {
            this.message = "01";
        } else {
            this.message = "00";
        }

        this.roll_number = roll_number;
        this.sender_uuid = sender_uuid;
        this.sender_name = sender_name;
        this.sender_email = sender_email;
    }

    @Override
    public void execute() {
    }

    @Override
    public String title() {
        // Any message other than "01", including null, gives the restored wording.
        if (message != null && message.equals("01")) {
            // For example, sender name "S" and lock name "L" give "S <key_suspended text> (L)".
            return (getLatestSenderName() + " " + mContext.getString(R.string.key_suspended)) + " (" + getLatestLockName() + ")";
        } else {
            return (getLatestSenderName() + " " + mContext.getString(R.string.key_restored)) + " (" + getLatestLockName() + ")";
        }
    }

    @Override
    public String message() {
        return clientTileAndName();
    }

    @Override
    public void setBriefing(BriefingController briefingController) {
        briefingController.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        // The email comes from the stored field, while the name goes through
        // getLatestSenderName().
        briefingController.setClient(sender_email, getLatestSenderName());
        briefingController.setLock(getLatestLockName());

    }

    /**
     * substring(0, 2) needs a non-null message of at least two characters. The constructor always
     * sets "01" or "00", so the precondition holds unless message is changed later.
     */
    private boolean isSuspended() {
        return message.substring(0, 2).equals("01");
    }
}
