/*
 * Updates the server account with a push registration id and the user name held by mInfos.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;

public class Request_UpdateAccount extends Request {
    public String mGcmID = "";

    public Request_UpdateAccount(Context context) {
        super(Operation.UPDATE_ACCOUNT);
        initTransientFields(context);
    }

    public Request_UpdateAccount(Context context, String gcmID) {
        super(Operation.UPDATE_ACCOUNT);
        mGcmID = gcmID;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();

        // An empty mGcmID, as left by the one-argument constructor, falls back to the id held by
        // Infos, so an id given explicitly always takes precedence.
        String gcmID = mGcmID.equals("") ? Infos.singleton().get_GCMID() : mGcmID;
        String email = mInfos.getUserName();
        return AccountApi.update(mInfos.getToken(), gcmID, email);
    }
}
