/*
 * Reports to the server, through the given actionUrl, that an updated credential was received,
 * sending its decoded access right with its sequence and rolling numbers.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_UpdateCredentialResult extends Request {
    public final int rollNumber;
    public final String actionUrl;
    public final int seqNumber;
    public final String accessRight;
    public Request_UpdateCredentialResult(Context context, String actionUrl, Credential credential) {
        super(Operation.UPDATE_CREDENTIAL_RECEIVED);
        this.actionUrl = actionUrl;
        // The numbers are parsed once here, so a non-numeric string fails at construction rather
        // than in execute.
        this.rollNumber = Integer.parseInt(credential.rolling_number);
        this.seqNumber = Integer.parseInt(credential.seq_number);
        this.accessRight = credential.dec_access_right;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();
        return ClientApi.reportCredentialUpdated(mInfos.getToken(), actionUrl, accessRight, seqNumber, rollNumber);
    }
}
