/*
 * Sends a credential to an email address for the first time. A Request_AddClient for the
 * credential's lock and email runs first, and only on its success is the credential sent with the
 * flag true; Request_UpdateCredential sends the same call with false.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_FirstCredential extends Request {
    public final String email;
    public final Credential credential;

    public Request_FirstCredential(Context context, String email, Credential credential) {
        super(Operation.FIRST_CREDENTIAL);
        this.email = email;
        this.credential = credential;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();
        Result r = new Request_AddClient(mContext, credential.DID, email).execute();
        if (r != Result.SUCCESS) {
            return r;
        }
        return AdminApi.sendCrendential(mInfos.getToken(), credential, email, true);
    }
}
