/*
 * Records that a lock was out of BLE range, with the lock's DID, name, rolling number and BLE
 * error type. Its operation name is Operation.LOCAL_AUTO_UNLOCK, the same one the auto-unlock
 * event uses. Unlike the other lock events, title() has no success branch and always asks
 * bleErrorType for the title. The event therefore expects a non-null error from the constructor or
 * from setError().
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_OutOfRange extends Event {
    public LocalEvent_OutOfRange(Context context, String DID, String lock_name, BleErrorType bleErrorType, String roll_no) {
        initTransientFields(context);
        id = UUID.randomUUID().toString();
        operation = Operation.LOCAL_AUTO_UNLOCK.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.DID = DID;
        this.lock_name = lock_name;
        this.roll_number = roll_no;
        this.bleErrorType = bleErrorType;
    }

    @Override
    public void execute() {
    }

    public void setError(BleErrorType bleErrorType) {
        this.bleErrorType = bleErrorType;
    }

    @Override
    public String title() {
        // bleErrorType is dereferenced without a check.
        return bleErrorType.title(mContext, getLatestLockName());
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
