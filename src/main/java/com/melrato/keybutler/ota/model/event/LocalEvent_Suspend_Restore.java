/*
 * Records a suspend or restore action on a lock. The choice is stored both in Is_Suspend and as a
 * two-character code in message. title() reads only the message code, so any message other than
 * "01", including null, is shown as restored. message() uses the client helper, while
 * setBriefing() shows only the time and the lock.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_Suspend_Restore extends Event {
    boolean Is_Suspend = false;

    public LocalEvent_Suspend_Restore(Context context, String DID, boolean isSuspend, String roll_number, String lock_name) {
        initTransientFields(context);
        id = UUID.randomUUID().toString();
        operation = Operation.LOCAL_SuspendRestore.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.DID = DID;
        this.lock_name = lock_name;

        // Is_Suspend is set here, but title() decides from message alone.
        this.Is_Suspend = isSuspend;

        // message carries the state: "01" suspended, "00" restored
        if (isSuspend) {
            this.message = "01";
        } else {
            this.message = "00";
        }

        this.roll_number = roll_number;
    }

    @Override
    public void execute() {
    }

    @Override
    public String title() {
        if (message != null && message.equals("01")) {
            // trim() strips surrounding spaces from the latest lock name, so " Door " becomes
            // "(Door)"; the received variant does not trim. The name must be non-null for trim()
            // to run.
            return mContext.getString(R.string.client_key_suspended) + " (" + getLatestLockName().trim() + ")";
        } else {
            return mContext.getString(R.string.client_key_restored) + " (" + getLatestLockName().trim() + ")";
        }
    }

    @Override
    public String message() {
        return clientTileAndName();
    }

    @Override
    public void setBriefing(BriefingController briefingController) {
        briefingController.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        briefingController.setLock(getLatestLockName());
    }
}
