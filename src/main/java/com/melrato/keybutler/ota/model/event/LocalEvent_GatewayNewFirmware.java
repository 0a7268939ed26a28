/*
 * Tells the user that a gateway has new firmware, storing the description and version of the given
 * GatewayFirmware in the event. The involved part is setBriefing(). It makes sure a tbEventCtl row
 * exists for this event id, reads that event's flag to decide whether the firmware buttons appear,
 * and replaces the message with an in-progress notice while Infos reports the gateway as blocked.
 * What the detail view shows therefore depends on state kept in the Infos database, not only on
 * this event's fields.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.GatewayFirmware;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

/**
 * 代表這個事件是向User顯示這個Gateway有新韌體
 */
public class LocalEvent_GatewayNewFirmware extends Event {
    public LocalEvent_GatewayNewFirmware(Context context, String gateway_id, String gatewayNM, GatewayFirmware firmware) {
        initTransientFields(context);
        id = UUID.randomUUID().toString();
        operation = Operation.GATEWAY_GET_FW.name();
        created_epoch = (new Date().getTime() / 1000) + "";
        this.gateway_id = gateway_id;
        this.gatewayNM = gatewayNM;
        // firmware is dereferenced here, so the constructor requires a non-null GatewayFirmware.
        this.message = firmware.description;
        this.version = firmware.version;
        // The rolling number is read from Infos at construction rather than passed in.
        this.roll_number = Integer.toString(Infos.singleton().getGW_Rolling(gateway_id));

    }

    @Override
    public void execute() {
    }

    public void setError(BleErrorType bleErrorType) {
        this.bleErrorType = bleErrorType;
    }

    @Override
    public String title() {
        return String.format(
                mContext.getString(R.string.GW_FW_New),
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
        briefingController.setMessage(message);
        briefingController.setFW_Version(version);
        briefingController.setGatewayID(gateway_id);

        // 先檢查tbEventCtl是否有這個EventID,再判斷按鈕
        Cursor cursor = Infos.singleton().W_db_Open("Run", "select EventID from tbEventCtl where EventID= ?",
                new String[]{briefingController.mEvent.id},
                MyApp.mContext, true, null, "");
        // A row with an empty flag is inserted only when none exists. This keeps repeated
        // briefings of the same event from adding duplicates, and it gives getEventFlag below a
        // row to read.
        if (cursor.getCount() == 0) {
            Infos.singleton().appendEventCtl(briefingController.mEvent.id, "", "tbEventCtl");
        }
        // The cursor is closed on both paths, whether or not a row was inserted.
        cursor.close();

        // flag is true when the stored flag is anything other than "1", such as the "" written
        // just above on a first view. The result of getEventFlag is dereferenced, so it must not
        // be null.
        boolean flag = !Infos.singleton().getEventFlag(briefingController.mEvent.id).equals("1");
        boolean IsBlock = Infos.singleton().IsBlock(gateway_id);
        // The buttons appear only when the event is not flagged "1" and a gateway id is present.
        if (flag && gateway_id != null) {
            briefingController.showGatewayFWButtons();
        }

        // Gateway is blocked: show the upgrade-in-progress message
        if (IsBlock) {
            // This runs after setMessage(message) above and overrides it, so a blocked gateway
            // shows the in-progress text instead of the firmware description. Any buttons already
            // shown stay visible.
            briefingController.setMessage(String.format(
                    mContext.getString(R.string.GatewayFW_OnUpgrade),
                    gatewayNM));
        }
    }
}
