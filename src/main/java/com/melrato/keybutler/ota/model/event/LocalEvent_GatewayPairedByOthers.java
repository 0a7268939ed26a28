/*
 * Records that a gateway was paired by another phone, carrying the gateway id, name and the
 * rolling number reported for it. title() does more than build text. When the reported rolling
 * number is numeric and greater than the one stored in Infos, it deletes the gateway through
 * GetParam_Parse before returning the GW_Denounce title. The deletion therefore happens when the
 * title is rendered, not at construction, and each call checks again.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import quaretor.wifi.comm.GetParam_Parse;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

import nfc.api.general_fun.Number_Check;

public class LocalEvent_GatewayPairedByOthers extends Event {
    public LocalEvent_GatewayPairedByOthers(Context context, String gateway_id, String gatewayNM, String roll_number) {
        initTransientFields(context);
        id = UUID.randomUUID().toString();
        operation = Operation.LOCAL_GATEWAY_PAIRED_BY_OTHERS.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.gateway_id = gateway_id;
        this.gatewayNM = gatewayNM;
        this.roll_number = roll_number;

    }

    @Override
    public void execute() {
    }

    @Override
    public String title() {
        // 最新的roll_number已經到別台手機了,這台應該要刪除gateway
        if (roll_number != null && gateway_id != null) {
            // isNumeric screens out values such as "abc" before they reach parseInt.
            if (Number_Check.isNumeric(roll_number)) {
                int gw_Rolling = Infos.singleton().getGW_Rolling(gateway_id);
                // For example, a reported "7" against a stored 5 deletes the gateway, while "5" or
                // "4" leaves it in place.
                if (Integer.parseInt(roll_number) > gw_Rolling) {
                    GetParam_Parse.DelGatewayByGateway(gateway_id);
                }
            }
        }

        return String.format(
                mContext.getString(R.string.GW_Denounce),
                gatewayNM
        );
    }

    @Override
    public String message() {
        return gatewayNM;
    }

    @Override
    public void setBriefing(BriefingController briefingController) {
        briefingController.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
        briefingController.setGateway(gatewayNM);
    }


}
