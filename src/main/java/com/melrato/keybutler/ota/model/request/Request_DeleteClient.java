/*
 * Deletes one client credential of a lock on the server and then records the deletion locally.
 * execute lists the lock's clients and finds the one whose FID matches this request's FID in hex
 * form. It deletes that client by its server id, passing the sequence and roll numbers, and
 * finally lets mCoreDB produce the returned result.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;

public class Request_DeleteClient extends Request {
    public final String DID;
    public final byte[] FID;
    public final int seqNumber;
    public final int rollNumber;

    public Request_DeleteClient(Context context, String DID, byte[] FID, int seqNumber, int rollNumber) {
        super(Operation.DELETE_CLIENT);
        this.DID = DID;
        this.FID = FID;
        this.seqNumber = seqNumber;
        this.rollNumber = rollNumber;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();

        ResultWithData rwd = AdminApi.getClientsByLock(mInfos.getToken(), DID);
        if(rwd.result != Result.SUCCESS) return rwd.result;

        Client[] clients = (Client[]) rwd.data;
        Client client = getClientByFID(clients, Bytes.toHexString(FID));
        // With no matching client there is nothing to delete, so ABORT_ACTION is returned and
        // local state stays untouched.
        if (client == null) return Result.ABORT_ACTION;

        Result result = AdminApi.deleteClient(mInfos.getToken(), Integer.toString(client.id), seqNumber, rollNumber);
        if(result != Result.SUCCESS) return result;
        return this.mCoreDB.adminGotDeleteCredentialResultFromServer(DID, FID, seqNumber, rollNumber);
    }
}
