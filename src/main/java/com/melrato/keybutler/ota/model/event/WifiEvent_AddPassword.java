/*
 * Builds a notification event for a Wi-Fi add-password operation reported by an uplink, and turns
 * it into display text. The constructor copies the device id and numeric status from the uplink,
 * and stamps a random id and a creation time in whole seconds. title(), message() and
 * setBriefing() later read these fields back through the inherited context and the latest lock and
 * sender names. setBriefing maps the stored status number to one of four explanatory strings.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.model.UplinkStatus;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class WifiEvent_AddPassword extends Event {

    public WifiEvent_AddPassword(Context context, Uplink uplink, String lockName, String senderName) {
        // Runs before any field is set; title() and setBriefing() later look up their strings
        // through mContext.
        initTransientFields(context);

        this.id = UUID.randomUUID().toString();
        this.operation = Operation.WIFI_ADD_PASSWORD.name();
        // Epoch seconds are kept as a string, for example 90500 ms / 1000 gives 90, stored as
        // "90".
        this.created_epoch = (new Date().getTime()/1000)+"";
        this.DID = uplink.DID;
        this.lock_name = lockName;
        this.sender_name = senderName;
        this.status = uplink.statusNumber();
    }

    @Override
    public String title() {
        // The format string receives the sender name first and the lock name second.
        return String.format(mContext.getString(R.string.WifiAddPasswordFail), getLatestSenderName(), getLatestLockName());
    }
    public String message() {
        return lockTitleAndName();
    }
    public void execute() {

    }

    @Override
    public void setBriefing(BriefingController briefing) {
        briefing.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        briefing.setLock(getLatestLockName());

        String details = "";

        UplinkStatus uplinkStatus = UplinkStatus.getByNumber(status);
        // Any status other than the four add-password cases leaves details as the empty string.
        switch (uplinkStatus) {
            case AddPasswordDuplicate:
                details = mContext.getString(R.string.AddPasswordDuplicate);
                break;
            case AddPasswordUnsopportedLength:
                details = mContext.getString(R.string.AddPasswordUnsopportedLength);
                break;
            case AddPasswordFIDCollision:
                details = mContext.getString(R.string.AddPasswordFIDCollision);
                break;
            case AddPasswordNoEntry:
                details = mContext.getString(R.string.AddPasswordNoEntry);
                break;
            default:
                break;
        }

        briefing.setDetails(details);
    }
}
