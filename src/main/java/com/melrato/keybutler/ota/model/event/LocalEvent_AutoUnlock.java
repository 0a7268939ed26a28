/*
 * Records the outcome of an automatic unlock of one lock as a locally created event, built from
 * the lock's DID, name, rolling number and an optional BLE error. The constructor fills the
 * inherited Event fields. title() then picks a success or error wording, and message() and
 * setBriefing() fill the list and detail views through the inherited lock-name helpers. A null
 * bleErrorType means success, and setError() can replace it after construction, which changes what
 * the next title() call returns.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_AutoUnlock extends Event {
    public LocalEvent_AutoUnlock(Context context, String DID, String lock_name, BleErrorType bleErrorType, String roll_no) {
        initTransientFields(context);
        this.id = UUID.randomUUID().toString();
        this.operation = Operation.LOCAL_AUTO_UNLOCK.name();
        // The creation time is kept as whole seconds in a string; for example, a Date.getTime() of
        // 12345678 ms becomes "12345" because the integer division drops the remainder.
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
        // A null error means nothing went wrong, so the success format string is filled with the
        // latest lock name. Otherwise the error type builds its own title around that name.
        if (bleErrorType == null) {
            return String.format(
                    mContext.getString(R.string.AutoUnlock_Success),
                    getLatestLockName()
            );
        } else {
            return bleErrorType.title(mContext, getLatestLockName());
        }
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
