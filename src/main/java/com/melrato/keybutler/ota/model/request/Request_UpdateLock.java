/*
 * Sends a lock's name, firmware version and pairing time to the server under UPDATE_LOCK.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Request_UpdateLock extends Request {
    public final String DID;
    public final String name;
    public final String pairing_time;
   public final String FW_Ver;


    public Request_UpdateLock(Context context, String DID, String name, String FW_Ver) {
        super(Operation.UPDATE_LOCK);
        this.DID = DID;
        this.name = name;
        this.FW_Ver=FW_Ver;
        // The pairing time is read from Infos and hex-encoded at construction, so execute sends
        // the value stored at that moment; it only needs DID, which is assigned above.
        this.pairing_time = getPairTime();
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();

        return LockApi.update(mInfos.getToken(), DID,
                name,FW_Ver,
                pairing_time);
    }

    private String getPairTime() {
        String DID_Str = DID;
        return String_Byte.bytArrayToHex(Infos.singleton().getPairTime_DID(DID_Str));
    }

    private String getNetCodeParam() {
        return null;
    }
}
