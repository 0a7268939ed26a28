/*
 * Queries a lock's state from the server and merges it into local storage and the in-memory lock
 * list. On success it may record a claim and fills in an empty login hash. For gateway-paired
 * locks it copies a newer status into MyApp.LockMac and the database, then posts a UI refresh. A
 * non-success result makes execute return null rather than the failing Result.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

public class Request_QueryLock extends Request {
    public String DID_Str;

    public Request_QueryLock(Context context, String DID_Str) {
        super(Operation.LOCK_QUERY);
        this.DID_Str = DID_Str;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();

        ResultWithData rwd = LockApi.query(mInfos.getToken(), DID_Str);

        if (rwd.result.name().equals("SUCCESS")) {
            // For a lock not yet marked claimed, a claim is recorded only when the server's
            // rolling_number equals the local admin rolling number written in decimal, e.g. local
            // 7 matches "7".
            if (!Infos.singleton().IsCliam(DID_Str)) {
                String rollingNumberStr = Integer.toString(Infos.singleton().getAdminRollingNO(DID_Str));
                if (rollingNumberStr.equals(((LockInfo) rwd.data).rolling_number)){
                    int seqNumber = Infos.singleton().getCommSN(DID_Str);
                    mCoreDB.adminGotClaimLockResult(DID_Str, seqNumber,Integer.parseInt(rollingNumberStr), "");
                }

            }

            if (Infos.singleton().getDID_LoginHash(DID_Str).equals("")) {
                ContentValues args = new ContentValues();
                args.put("DID_LoginHash", ((LockInfo) rwd.data).login_hash);
                Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, mContext, false, args, "tbDeviceList");
            }

            int tmp = Infos.singleton().getLockStatusTime(DID_Str);

            // A status_modified equal to or later than the stored time is accepted, so equal
            // timestamps still overwrite; saving the new time makes older replies fail this check
            // later.
            if ((((LockInfo) rwd.data).status_modified >= tmp) && Infos.singleton().IsGatewayPaired(DID_Str)) {
                int index = MyApp.LockMac.DID_Str.indexOf(DID_Str);
                // A lock missing from the in-memory list gets only its database row updated.
                if (index >= 0) {
                    MyApp.LockMac.GatewayLockStatus.set(index, Integer.toString(((LockInfo) rwd.data).status));
                }
                ContentValues args = new ContentValues();
                args.put("GatewayLockTime", ((LockInfo) rwd.data).status_modified);
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, false, args, "tbDeviceList");
                CoreDB.RefreshUI action_handler_event_UI = new CoreDB.RefreshUI("Refresh", true);
                MyApp.handler_event_UI.post(action_handler_event_UI);
            }
            return rwd.result;
        }

        return null;
    }
}
