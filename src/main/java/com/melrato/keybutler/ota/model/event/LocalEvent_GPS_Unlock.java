/*
 * Records a GPS-triggered automatic unlock of one lock under the LOCAL_GPS_AUTO_UNLOCK operation.
 * Unlike the auto-unlock event, the constructor takes no error, so bleErrorType stays as inherited
 * until setError() sets it. title() uses the GPS_Unlock_Success format with the latest lock name
 * when no error is set, and otherwise lets the error type build the title. message() and
 * setBriefing() use the inherited lock-name helpers.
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

public class LocalEvent_GPS_Unlock extends Event {
    public LocalEvent_GPS_Unlock(Context context, String DID, String lock_name) {
        initTransientFields(context);
        this.id = UUID.randomUUID().toString();
        this.operation = Operation.LOCAL_GPS_AUTO_UNLOCK.name();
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
        // This null check is the only thing that separates the success title from the error title,
        // so calling setError() later switches the wording.
        if (bleErrorType == null) {
            return String.format(
                    mContext.getString(R.string.GPS_Unlock_Success),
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
