/*
 * Sends a changed credential to a client of a lock and records the change locally. execute first
 * checks that the lock's client list on the server has a client with this request's FID. It then
 * sends the credential with the first-time flag false, and finally passes the DID, FID bytes and
 * parsed seq and rolling numbers to mCoreDB.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;

public class Request_UpdateCredential extends Request {
    public final String email;
    public final String FID;
    public final Credential credential;
    public Request_UpdateCredential(Context context, String email, Credential credential, String FID) {
        super(Operation.UPDATE_CREDENTIAL);
        this.email = email;
        this.FID = FID;
        this.credential = credential;
        initTransientFields(context);
    }

    @Override
    public Result execute() {

        super.execute();

        ResultWithData rwd = AdminApi.getClientsByLock(mInfos.getToken(), credential.DID);
        if (rwd.result != Result.SUCCESS) return rwd.result;
        Client client = getClient((Client[]) rwd.data);
        // An FID the server does not list is rejected as REQUEST_DATA_INVALID before anything is
        // sent.
        if (client == null) return Result.REQUEST_DATA_INVALID;

        Result r = AdminApi.sendCrendential(mInfos.getToken(), credential, email, false);
        if (r != Result.SUCCESS) return r;

        // seq_number and rolling_number are parsed as decimal integers; a non-numeric value throws
        // NumberFormatException here, after the credential has been sent.
        return this.mCoreDB.adminGotUpdateCredentialResultFromServer(credential.DID, Bytes.toByteArray(FID), Integer.parseInt(credential.seq_number), Integer.parseInt(credential.rolling_number));
    }

    private Client getClient(Client[] clients) {
        for (Client client : clients) {
            // The request holds its FID as a hex string, so each client's FID bytes are converted
            // to hex before comparing.
            if (Bytes.toHexString(client.FID()).equals(FID)) {
                return client;
            }
        }
        return null;
    }

}
