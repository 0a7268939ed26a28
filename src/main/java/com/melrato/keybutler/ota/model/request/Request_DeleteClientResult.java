/*
 * Reports a delete event to the server through ClientApi.reportClientDeleted, passing its action
 * url, sequence number and roll number. It runs as a DELETE_CLIENT_RECEIVED request, and the base
 * execute step runs before the report.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

/**
 * Client side: tells the server, at the event's action url, that the credential was deleted.
 */
public class Request_DeleteClientResult extends Request {
    public final String actionUrl;
    public final int seqNumber;
    public final int rollNumber;

    public Request_DeleteClientResult(Context context, String actionUrl, int seqNumber, int rollNumber) {
        super(Operation.DELETE_CLIENT_RECEIVED);
        this.actionUrl = actionUrl;
        this.seqNumber = seqNumber;
        this.rollNumber = rollNumber;
        // Runs last, after the three fields are set, and uses the context given here.
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();
        // The token comes from mInfos, which Request holds, and the API's Result is returned
        // unchanged.
        return ClientApi.reportClientDeleted(mInfos.getToken(), actionUrl, seqNumber, rollNumber);
    }
}
