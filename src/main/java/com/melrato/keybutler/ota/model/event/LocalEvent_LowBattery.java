/*
 * Records a low-battery warning for a lock, with the lock's DID, name and a caller-supplied
 * message that the briefing shows as given. title() returns one of three forms. It returns an
 * error title once setError() has set a BLE error. Otherwise it returns the plain battery text
 * when no lock name is known, or that text followed by the latest lock name in parentheses.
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

public class LocalEvent_LowBattery extends Event {
    public LocalEvent_LowBattery(Context context, String DID, String lock_name, String message) {
        initTransientFields(context);
        this.id = UUID.randomUUID().toString();
        this.operation = Operation.LOCAL_LowBattery.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.DID = DID;
        this.lock_name = lock_name;
        this.message = message;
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
            // A null name and an empty name both give the bare text. The check reads lock_name,
            // but the suffix uses getLatestLockName(); for example, lock_name "Door" yields
            // "<battery text> (<latest name>)".
            if (lock_name == null || lock_name.equals("")) {
                return mContext.getString(R.string.Tran_MesBox_cont_Battery);
            } else {
                return (mContext.getString(R.string.Tran_MesBox_cont_Battery)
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
        // The briefing shows the constructor's message field, not message(), which returns the
        // lock title and name.
        briefingController.setMessage(message);
    }
}
