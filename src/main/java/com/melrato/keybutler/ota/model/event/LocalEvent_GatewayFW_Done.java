/*
 * Records the result of a gateway firmware upgrade, holding the gateway id, display name, firmware
 * version and firmware type. The rolling number is not passed in; it is read from Infos for that
 * gateway at construction, so it captures the value stored at that time. title() and setBriefing()
 * read strings through MyApp.mContext rather than the inherited mContext. The briefing always
 * shows the fixed GW_FW_OK_cont message.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_GatewayFW_Done extends Event {
    public LocalEvent_GatewayFW_Done(Context context, String gateway_id, String gatewayNM, String version, int FirmwareType) {
        initTransientFields(context);
        id = UUID.randomUUID().toString();
        operation = Operation.WIFIGatewayOp_FWUPGResult.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.gateway_id = gateway_id;
        this.gatewayNM = gatewayNM;
        // Integer.toString stores the int rolling count as a string, the same form in which the
        // other events receive roll_number.
        this.roll_number = Integer.toString(Infos.singleton().getGW_Rolling(gateway_id));
        this.version = version;
        this.type = FirmwareType;
    }

    @Override
    public void execute() {

    }

    @Override
    public String title() {
        // The gateway name is appended in parentheses; for example, gatewayNM "Hall" gives
        // "<GW_FW_result text> (Hall)".
        return MyApp.mContext.getString(R.string.GW_FW_result)+ " (" + gatewayNM + ")";
    }

    @Override
    public String message() {
        return gatewayNM;
    }

    @Override
    public void setBriefing(BriefingController briefingController) {
        briefingController.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        briefingController.setFW_Version(version);
        briefingController.setGateway(gatewayNM);
        briefingController.setMessage(MyApp.mContext.getString(R.string.GW_FW_OK_cont));
    }
}
