/*
 * Downlink payload for a lock that can look up its gateway in the local gateway table.
 */
package com.melrato.keybutler.ota.model;

import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

public class Downlink {
    public String DID;
    public final String data;
    public String gateway_id;

    public Downlink(String DID, String data, String gateway_id, boolean disable) {
        this.DID = DID;
        this.data = data;

        this.gateway_id = gateway_id;
        // For a null or empty gateway_id, the first tbGatewayList row for DID is read, and its
        // GatewayID is used only when GatewayModel is non-null and not "00000001"; otherwise
        // gateway_id stays as passed.
        if(gateway_id == null || gateway_id.equals("")) {
            Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT GatewayID, GatewayModel FROM tbGatewayList where DID_Str= ?", new String[]{DID}, MyApp.mContext, true, null, "");
            cursor.moveToFirst();
            if(cursor.getCount() > 0)
                if(cursor.getString(1) != null && !cursor.getString(1).equals("00000001"))
                    this.gateway_id = cursor.getString(0);
            cursor.close();
        }

        // DID is kept only when disable is true.
        if (!disable)
            this.DID = "";
    }
}
