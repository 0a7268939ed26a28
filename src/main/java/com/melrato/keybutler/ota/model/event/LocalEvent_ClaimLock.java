/*
 * Records that a lock was claimed on this device, as a local event keyed by the lock's DID. The
 * lock name is not passed in; the constructor looks it up through mInfos after initTransientFields
 * has run. title() returns an empty string, while message() and setBriefing() use the inherited
 * lock-name helpers.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_ClaimLock extends Event {
    public LocalEvent_ClaimLock(Context context, String DID) {
        initTransientFields(context);
        id = UUID.randomUUID().toString();
        operation = Operation.LOCAL_CLAIM_LOCK.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.DID = DID;

        // The name is resolved from the DID at construction, so it stores whatever mInfos holds
        // for that DID at that moment.
        lock_name = mInfos.getLockNameByDID(DID);
    }

    @Override
    public void execute() {
    }

    @Override
    public String title() {
        return "";
    }

    @Override
    public String message() {
        return lockTitleAndName();
    }

    @Override
    public void setBriefing(BriefingController briefingController) {
        briefingController.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        briefingController.setLock(getLatestLockName());
    }
}
