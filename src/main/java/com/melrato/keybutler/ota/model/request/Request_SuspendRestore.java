/*
 * Reports a suspend or restore of a client on a lock by posting an event to the server. execute
 * asks mInfos for the stored data matching DID, FID, roll and seq. When there is none it returns
 * ABORT_ACTION; otherwise it posts the event built by makeEvent.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;
import com.melrato.keybutler.util.Bytes;

public class Request_SuspendRestore extends Request {
    public final String DID;
    public final String FID;
    public final int roll;
    public final int seq;

    public Request_SuspendRestore(Context context, String DID, String FID, int roll, int seq) {
        super(Operation.SUSPEND_RESTORE);
        this.DID = DID;
        this.FID = FID;
        this.roll = roll;
        this.seq = seq;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();
        SuspendRestoreData srData = mInfos.getSuspendRestoreData(DID, FID, roll, seq);
        if (srData == null) {
            return Result.ABORT_ACTION;
        }

        Event e = makeEvent(srData);
        return EventApi.addEvent(mInfos.getToken(), e);
    }

    private Event makeEvent(SuspendRestoreData srData) {

        // The message is a state flag, "01" for suspended and "00" for restored, followed by the
        // encrypted payload in hex; a two-byte payload gives "01" plus four hex digits.
        String envelopedMessage = (srData.isSuspended ? "01" : "00") + Bytes.toHexString(srData.encryptedData);

        Event e = new Event_Unknown();
        e.operation = operation.name();
        e.DID = DID;
        e.roll_number = "" + roll;
        e.seq_number = "" + seq;
        e.account_uuid = FID;
        // The stored timestamp, not the current time, becomes the event time.
        e.timestamp_in_millis = srData.timestampInMillis;
        e.message = envelopedMessage;
        e.version = "2";

        return e;
    }

    public static class SuspendRestoreData {
        public byte[] encryptedData;
        public long timestampInMillis;
        public boolean isSuspended;
    }
}
