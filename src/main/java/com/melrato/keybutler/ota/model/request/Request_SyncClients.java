/*
 * Synchronizes a lock's client list with the server. The FIDs known locally for the DID are sent,
 * and mCoreDB applies the server's ClientSyncingResult together with the given roll number.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.ClientSyncingResult;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;

public class Request_SyncClients extends Request {
    public final String DID;
    public final int rollNumber;
    public Request_SyncClients(Context context, String DID, int rollNumber) {
        super(Operation.SYNC_CLIENTS);
        this.DID = DID;
        this.rollNumber = rollNumber;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();
        String[] FIDs = mInfos.getFIDsByDID(DID);
        ResultWithData rwd = AdminApi.sync(mInfos.getToken(), DID, FIDs);
        // A null reply from the sync call passes through as a null Result, which callers must
        // handle apart from failure codes.
        if (rwd == null) return null;
        if (rwd.result != Result.SUCCESS) return rwd.result;
        ClientSyncingResult data = (ClientSyncingResult)rwd.data;
        return mCoreDB.adminSyncClients(DID, data, rollNumber);
    }
}
