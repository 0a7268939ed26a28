/*
 * Claims a lock for the signed-in account on the server, then brings local records in line.
 * execute fetches the server info for its public key and builds claiming data from local storage
 * with that key. It then sends the claim, pushes the lock's name and firmware through
 * Request_UpdateLock, and queries the lock for its login hash. Each step returns its failing
 * Result at once, so a later step runs only after the earlier ones succeed.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.ServerInfo;
import com.melrato.keybutler.ota.storage.Infos;

public class Request_ClaimLock extends Request {
    public final String DID;
    public final boolean showNotification;
    public Request_ClaimLock(Context context, String DID, boolean showNotification) {
        super(Operation.CLAIM_LOCK);
        this.DID = DID;
        this.showNotification = showNotification;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();
        ResultWithData rwd = UtilityApi.getServerInfo();
        if (rwd.result != Result.SUCCESS) {
            return rwd.result;
        }

        byte[] serverPublicKey = ((ServerInfo)rwd.data).public_key.getBytes();
        LockClaimingData lockClaimingData = mInfos.getLockClaimingData(DID, serverPublicKey);

        // A null DID_FID_SEQ_KEY stops the request with ABORT_ACTION before any claim is sent.
        if (lockClaimingData.DID_FID_SEQ_KEY == null){
            return Result.ABORT_ACTION;
        }

        rwd = LockApi.claim(mInfos.getToken(), DID, lockClaimingData);
        if (rwd.result != Result.SUCCESS) return rwd.result;

        // Claim ok.
        String FW_Version = Infos.singleton().getFW_Version(DID);
        String name = Infos.singleton().getLockNameByDID(DID);
        // A failure here returns before adminGotClaimLockResult runs, even though the server
        // already accepted the claim.
        Result r = new Request_UpdateLock(mContext, DID, name, FW_Version).execute();
        if (r != Result.SUCCESS) {
            return r;
        }

        rwd = LockApi.query(mInfos.getToken(), DID);
        if (rwd.result != Result.SUCCESS) {
            // The claim is still recorded when the query fails, with an empty login hash, before
            // the failing result is returned.
            this.mCoreDB.adminGotClaimLockResult(DID, 0, lockClaimingData.rollingNumber, "");
            return rwd.result;
        }

        String loginHash = ((LockInfo)rwd.data).login_hash;
        this.mCoreDB.adminGotClaimLockResult(DID, 0, lockClaimingData.rollingNumber, loginHash);

        // Otp1 is set only for a non-null, non-empty login hash.
        if (!(loginHash == null || loginHash.equals(""))) {
            ContentValues args = new ContentValues();
            args.put("Otp1", "1");
            Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID}, mContext, false, args, "tbDeviceList");
        }

        return Result.SUCCESS;

    }

    public static class LockClaimingData {
        public final byte[] DID_FID_SEQ_KEY;
        public final String name;
        public final byte[] pairingTime;
        public final byte[] macAddress;
        public final String country;
        public final int rollingNumber;

        public LockClaimingData(int rollingNumber, byte[] DID_FID_SEQ_KEY, String name, byte[] pairingTime, byte[] macAddress, String country) {
            this.rollingNumber = rollingNumber;
            this.DID_FID_SEQ_KEY = DID_FID_SEQ_KEY;
            this.name = name;
            this.pairingTime = pairingTime;
            this.macAddress = macAddress;
            this.country = country;
        }
    }
}
