/*
 * Queries a lock through the client API and fills in its login hash in tbDeviceList when none is
 * stored yet. A non-success query makes execute return null instead of the failing Result.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

public class Request_QueryLock_Client extends Request {
    public String DID_Str;

    public Request_QueryLock_Client(Context context, String DID_Str) {
        super(Operation.LOCK_QUERY);
        this.DID_Str = DID_Str;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();

        ResultWithData rwd = LockApi.query_client(mInfos.getToken(), DID_Str);

        if (rwd.result.name().equals("SUCCESS")) {

            // The hash is written only when the stored one is empty and the server sent a
            // non-null, non-empty value, so an existing hash is never replaced.
            if (Infos.singleton().getDID_LoginHash(DID_Str).equals("") && (((LockInfo) rwd.data).login_hash != null) && !((LockInfo) rwd.data).login_hash.equals("")) {
                ContentValues args = new ContentValues();
                args.put("DID_LoginHash", ((LockInfo) rwd.data).login_hash);
                Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, mContext, false, args, "tbDeviceList");
            }

            return rwd.result;
        }

        return null;
    }
}
