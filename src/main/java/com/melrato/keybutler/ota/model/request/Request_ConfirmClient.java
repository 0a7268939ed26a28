/*
 * Holds a lock DID, client FID and sequence number under CONFIRM_CLIENT; execute only runs the
 * base request step and then reports SUCCESS, without calling any server API.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_ConfirmClient extends Request {
    public final String DID;
    public final String FID;
    public final int seqNumber;

    public Request_ConfirmClient(Context context, String DID, String FID, int seqNumber) {
        super(Operation.CONFIRM_CLIENT);
        this.DID = DID;
        this.FID = FID;
        this.seqNumber = seqNumber;
        initTransientFields(context);
    }

    @Override
    public Result execute() {
        super.execute();
        return Result.SUCCESS;
    }
}
