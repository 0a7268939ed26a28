/*
 * Records a local override of passage mode on a lock, with an optional BLE error. When no error is
 * set, title() returns the Tran_log_OverPassage text with the latest lock name in parentheses.
 * Otherwise the error type builds the title. setError() can change the error after construction.
 * message() and setBriefing() use the inherited lock-name helpers.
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

public class LocalEvent_OverridePassgeMode extends Event {
    public LocalEvent_OverridePassgeMode(Context context, String DID, String lock_name, BleErrorType bleErrorType) {
        initTransientFields(context);
        this.id = UUID.randomUUID().toString();
        this.operation = Operation.LOCAL_OverridePassageMode.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.DID = DID;
        this.lock_name = lock_name;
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
        // There is no empty-name check here, unlike the low-battery and denial events, so the
        // parenthesised suffix is always appended.
        if (bleErrorType == null) {
            // The success title, like the error title and briefing, uses the latest name.
            return mContext.getString(R.string.Tran_log_OverPassage) + " (" + getLatestLockName() + ")";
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
