/*
 * Records a temporary access denial on a lock, keeping the lock's DID and name. title() works like
 * the low-battery event but uses the Tran_log_AccessDenial text. It returns an error title once
 * setError() has set a BLE error. Otherwise it returns the bare denial text when no lock name is
 * known, or that text with the latest name in parentheses. The briefing shows only the time and
 * the lock.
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

public class LocalEvent_TempDenial extends Event {
    public LocalEvent_TempDenial(Context context, String DID, String lock_name) {
        initTransientFields(context);
        this.id = UUID.randomUUID().toString();
        this.operation = Operation.LOCAL_TempDenial.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.DID = DID;
        this.lock_name = lock_name;
    }

    @Override
    public void execute() {
    }

    public void setError(BleErrorType bleErrorType) {
        this.bleErrorType = bleErrorType;
    }

    @Override
    public String title() {
        if (bleErrorType == null) {
            // The emptiness check reads the stored lock_name, while the suffix shows
            // getLatestLockName(), so a known name can be displayed as its newer value.
            if (lock_name == null || lock_name.equals("")) {
                return mContext.getString(R.string.Tran_log_AccessDenial);
            } else {
                return (mContext.getString(R.string.Tran_log_AccessDenial)
                        + " (" + getLatestLockName() + ")");
            }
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
