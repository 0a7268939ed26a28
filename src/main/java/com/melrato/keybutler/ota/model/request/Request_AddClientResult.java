/*
 * Reports to the server whether a client addition was accepted or rejected, identified by client
 * id, sequence number and roll number. The outcome is not kept as a field but encoded in the
 * operation, which lets RequestInflater restore both outcomes into this class.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_AddClientResult extends Request {
    public final int clientId;
    public final int seqNumber;
    public final int rollNumber;

    public Request_AddClientResult(Context context, int clientId, int seqNumber, int rollNumber, boolean isAccepted) {
        super(isAccepted ? Operation.ADD_CLIENT_ACCEPTED : Operation.ADD_CLIENT_REJECTED);
        this.clientId = clientId;
        this.seqNumber = seqNumber;
        this.rollNumber = rollNumber;

        initTransientFields(context);
    }

    @Override
    public Result execute(){
        super.execute();
        // The token is read at send time, not when the request was queued.
        String token = mInfos.getToken();
        // Recovered from the operation set in the constructor, for example isAccepted true chose
        // ADD_CLIENT_ACCEPTED, which reads back here as true.
        boolean isAccepted = (operation == Operation.ADD_CLIENT_ACCEPTED);
        return ClientApi.reportAddClientResult(token, clientId, seqNumber, rollNumber, isAccepted);
    }
}
