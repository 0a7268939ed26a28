/*
 * Tells the server that a suspend or restore was received by posting a SUSPEND_RESTORE_RECEIVED
 * event. Unlike Request_SuspendRestore it reads no stored data: every event field comes from the
 * constructor arguments, so execute never aborts before posting.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;

public class Request_SuspendRestoreResult extends Request {
    public final String DID;
    public final String FID;
    public final boolean isSuspended;
    public final long timestampInMillis;
    public final int roll;
    public final int seq;

    public Request_SuspendRestoreResult(Context context, String DID, String FID, int roll, int seq, long timestampInMillis, boolean isSuspended) {
        super(Operation.SUSPEND_RESTORE_RECEIVED);
        this.DID = DID;
        this.FID = FID;
        this.roll = roll;
        this.seq = seq;
        this.timestampInMillis = timestampInMillis;
        this.isSuspended = isSuspended;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();
        Event e = makeEvent();
        return EventApi.addEvent(mInfos.getToken(), e);
    }

    private Event makeEvent() {
        Event e = new Event_Unknown();
        e.operation = operation.name();
        e.DID = DID;
        e.roll_number = "" + roll;
        e.seq_number = "" + seq;
        e.account_uuid = FID;
        e.timestamp_in_millis = timestampInMillis;
        // Only the state flag is sent, "01" for suspended and "00" for restored, with no encrypted
        // payload; version "2" is the same as in the events Request_SuspendRestore builds.
        e.message = isSuspended ? "01" : "00";
        e.version = "2";
        return e;
    }
}
