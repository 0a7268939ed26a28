/*
 * Records that a lock was denounced locally, keeping the lock's DID and name. title() and
 * message() go through the original-name helpers, while setBriefing() goes through
 * getLatestLockName(). The list entry and the detail view can therefore show different names if
 * those helpers return different values. execute() does nothing.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_DenounceLock extends Event {
    public LocalEvent_DenounceLock(Context context, String DID, String lock_name) {
        initTransientFields(context);
        id = UUID.randomUUID().toString();
        operation = Operation.LOCAL_DENOUNCE_LOCK.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.DID = DID;
        this.lock_name = lock_name;
    }

    @Override
    public void execute() {

    }

    @Override
    public String title() {
        // R.string.DenounceLock is used as a format string whose placeholder receives the original
        // lock name.
        return String.format(
                mContext.getString(R.string.DenounceLock),
                getOriginalLockName()
        );
    }

    @Override
    public String message() {
        return Original_lockTitleAndName();
    }

    @Override
    public void setBriefing(BriefingController briefingController) {
        briefingController.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        briefingController.setLock(getLatestLockName());
    }

}
