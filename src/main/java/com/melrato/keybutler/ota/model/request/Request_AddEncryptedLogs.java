/*
 * Uploads a log message for a device as a version 2 event. The FID and the admin rolling number
 * for DID are read from Infos when the request is created. The event itself is built only when
 * execute runs, with the account id looked up at that point.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;
import com.melrato.keybutler.ota.storage.Infos;

public class Request_AddEncryptedLogs extends Request {
    public final String DID;
    public final String FID;
    public final int roll;
    public String Mesage_Log;
    public Request_AddEncryptedLogs(Context context, String DID ,String Mesage_Log) {
        super(Operation.ADD_ENCRYPTED_LOGS);
        this.DID = DID;
        // Read once at construction and kept in the request, so every retry sends the values that
        // were current when it was queued.
        this.FID = Infos.singleton().getFid();
        this.roll  = Infos.singleton().getAdminRollingNO(DID);
        this.Mesage_Log = Mesage_Log;
        initTransientFields(context);
    }
    @Override
    public Result execute() {
        super.execute();
        Event event = makeEvent(Mesage_Log);
        return EventApi.addEvent(mInfos.getToken(), event);
    }
    private Event makeEvent(String message){
        Event e = new Event_Unknown();
        e.operation = operation.name();
        e.DID = DID;
        // roll is an int, and concatenating it with "" turns, for example, 7 into "7".
        e.roll_number = roll+"";
        // Unlike roll, account_uuid is looked up from Infos on every execute.
        e.account_uuid = Infos.singleton().getAdminFID(DID);
        e.message=message;
        e.version="2";
        return e;
    }
}
