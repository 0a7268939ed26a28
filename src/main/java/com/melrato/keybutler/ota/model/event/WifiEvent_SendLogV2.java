/*
 * Creates a notification event from a lock log entry sent over Wi-Fi. It stores the log's numeric
 * type so that the title and briefing text can be rebuilt from LogEvent later. title() and
 * setBriefing() both take their text from the same LogEvent.title call, so the briefing details
 * repeat the title.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.LogEvent;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.UUID;

public class WifiEvent_SendLogV2 extends Event {

    public WifiEvent_SendLogV2(Context context, String did, String sender_uuid, String lock_name, String sender_name, long log_time,LogEvent logevent){
        initTransientFields(context);

        // Only log events that need a notification may become this event; any other event throws
        // before a single field is set.
        if(!logevent.needNotification()){
            throw new RuntimeException("invalid state");
        }

        this.id = UUID.randomUUID().toString();
        this.operation = Operation.WIFI_SEND_LOG_V2.name();
        // log_time is in milliseconds, and dividing by 1000 before the int cast gives seconds, for
        // example 1500 ms becomes "1".
        this.created_epoch =  (int)(log_time/1000)+"";
        this.DID = did;
        this.sender_uuid = sender_uuid;
        this.lock_name = lock_name;
        this.sender_name = sender_name;
        this.type = logevent.number();
    }

    @Override
    public String title() {
        // type holds the number stored by the constructor, so this recovers the LogEvent the event
        // was built from.
        LogEvent logEvent_s = LogEvent.getByNumber(type);
        return logEvent_s.title(mContext, getLatestLockName(), getLatestSenderName());
    }
    public String message() {
        return lockTitleAndName();
    }

    public void execute() {
    }

    @Override
    public void setBriefing(BriefingController briefing) {
        LogEvent logEvent = LogEvent.getByNumber(type);
        briefing.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        briefing.setLock(getLatestLockName());
        briefing.setDetails(logEvent.title(mContext, getLatestLockName(), getLatestSenderName()));
    }

}
