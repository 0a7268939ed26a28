/*
 * Queued request that creates one lock log entry on the server through LogApi, carrying the log
 * fields as strings. The constructor converts the battery status, and execute sends every field
 * with the token current at send time.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import quaretor.server.backup.ConvertMap;

import com.melrato.keybutler.ota.api.LogApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_AddLog extends Request {
    public final String DID;
    public final String admin_fid;
    public final String logId;
    public final String eventCode;
    public final String timeStamp;
    public final String serialNumber;
    public final String version;
    public final String battery_status;
    public final String rollNumber;
    public final String DID_FID_SN;
    public final String additional_data;

    public Request_AddLog(Context context, String DID, String logId, String eventCode, String timeStamp, String serialNumber,
                          String version, String battery_status, String admin_fid, String rollNumber,
                          String DID_FID_SN, String additional_data) {
        super(Operation.ADD_LOG);
        this.DID = DID;
        this.logId = logId;
        this.eventCode = eventCode;
        this.timeStamp = timeStamp;
        this.serialNumber = serialNumber;
        this.version = version;
        // battery_status must be a decimal integer string, for example "3"; an empty string or
        // null makes Integer.parseInt throw NumberFormatException, so construction fails. The
        // parsed number is replaced by the result of ConvertMap.LowBattery_up.
        this.battery_status = ConvertMap.LowBattery_up(Integer.parseInt(battery_status));
        this.admin_fid = admin_fid;
        this.rollNumber = rollNumber;
        this.DID_FID_SN = DID_FID_SN;
        this.additional_data = additional_data;

        initTransientFields(context);
    }

    @Override
    public Result execute(){
        super.execute();
        // Fields are passed in the same order as the constructor's parameters, with battery_status
        // already converted.
        return LogApi.createLog(mInfos.getToken(), DID, logId, eventCode, timeStamp, serialNumber, version, battery_status, admin_fid, rollNumber,
                DID_FID_SN, additional_data);
    }
}
