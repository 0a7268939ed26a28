/*
 * Queued request that asks the admin API to create a client with the given email on device DID,
 * using the token stored when it runs.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_AddClient extends Request {
    public final String DID;
    public final String email;

    public Request_AddClient(Context context, String DID, String email) {
        super(Operation.ADD_CLIENT);
        this.DID = DID;
        this.email = email;
        initTransientFields(context);
    }

    @Override
    public Result execute(){
        // Counts the attempt before the API call, so the count on this object is already raised if
        // the call throws.
        super.execute();
        return AdminApi.createClient(mInfos.getToken(), DID, email);
    }
}
