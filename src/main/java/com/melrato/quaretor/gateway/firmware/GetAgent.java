/*
 * On a background thread, refreshes the stored gateway firmware XML from the server. It then asks
 * for the agent record of each gateway that has an ID and a MAC but no lock. If a ready firmware
 * is reported as new by VisibleEventKeeper, it becomes a local event shown in the UI. A status at
 * least as recent as the stored one is written to tbGatewayList and to the in-memory
 * MyApp.getGatewayList. Constructing GetAgent starts this at once, and every call to CallServer
 * starts its own thread.
 */
package com.melrato.quaretor.gateway.firmware;

import android.content.ContentValues;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.api.WifiApi;
import com.melrato.keybutler.ota.model.Agent;
import com.melrato.keybutler.ota.model.GatewayFirmware;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.LocalEvent_GatewayNewFirmware;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import nfc.api.general_fun.LogException;

public class GetAgent {
    public GetAgent() { CallServer(); }

    public static void CallServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cur = null;
                try {
                    String token = Infos.singleton().getToken();
                    ResultWithData getAllXml = FirmwareApi.getAll_GatewayXml(token);
                    // The stored XML is rewritten only when the server returned data;
                    // GetGatewayXml runs in both cases.
                    if(getAllXml.data != null && !getAllXml.data.equals("")){
                        new ParamConvert(MyApp.mContext).WriteGW_Xml((GatewayFirmware[])getAllXml.data);
                    }
                    new ParamConvert(MyApp.mContext).GetGatewayXml();
                    // Selects gateways with a non-empty GatewayID and MACID whose DID_Str is null
                    // or empty.
                    String CMD = "select GatewayID, GatewayNM from tbGatewayList where GatewayID<>'' and MACID<>'' and (DID_Str is null or DID_Str='') ";
                    cur = Infos.singleton().W_db_Open("Run", CMD, null, MyApp.mContext, true, null, "");
                    cur.moveToFirst();
                    for (int i = 0; i < cur.getCount(); i++) {
                        String GatewayID = cur.getString(0);
                        String GatewayNM = cur.getString(1);

                        // One server request per gateway, made one after another on this thread.
                        ResultWithData agent = WifiApi.getAgent(token, GatewayID);

                        if (agent.result == Result.SUCCESS) {
                            Agent mAgent = (Agent)agent.data;
                            GatewayFirmware mData = mAgent.gateway_firmware;
                            // A firmware event needs both a firmware object and is_firmware_ready.
                            if(mAgent.gateway_firmware != null && mAgent.is_firmware_ready) {
                                Infos.singleton().IsGW_FW_Block(GatewayID);

                                if (VisibleEventKeeper.singleton(MyApp.mContext).IsNewGW_Firmware(GatewayID, mData.version)) {
                                    if (mData.description == null || mData.description.equals("")) {
                                        // An empty or missing description is replaced before
                                        // saving, so the event never carries an empty one.
                                        mData.description = "New firmware";
                                    }
                                    new LocalEvent_GatewayNewFirmware(MyApp.mContext,
                                            GatewayID,
                                            GatewayNM.trim(),
                                            mData
                                    ).saveAndRefreshUI();
                                }
                            }
                            int StatusTime = Infos.singleton().getGatewayStatusTime(GatewayID);
                            // Because the test is >=, an equal timestamp still rewrites the row.
                            // For example, with 500 stored, a server value of 500 updates and 499
                            // does not.
                            if(mAgent.gateway_status_modified >= StatusTime){
                                ContentValues args = new ContentValues();
                                // GatewayStatus holds the modification time and GatewayMiss holds
                                // the status value.
                                args.put("GatewayStatus", mAgent.gateway_status_modified);
                                args.put("GatewayMiss", mAgent.gateway_status);
                                Infos.singleton().W_db_Open("Update", "GatewayID= ?", new String[]{GatewayID}, MyApp.mContext, false, args, "tbGatewayList");
                                // The cached list is updated only if it already holds this
                                // GatewayID; indexOf returns -1 otherwise.
                                int idx = MyApp.getGatewayList.GatewayID.indexOf(GatewayID);
                                if(idx > -1){
                                    MyApp.getGatewayList.GatewayMiss.set(idx,mAgent.gateway_status);
                                }

                            }

                        }

                        // The cursor advances at the end of each pass, whatever branch the body
                        // took.
                        cur.moveToNext();
                    }
                } catch (Exception e) {
                    // Any exception ends the whole pass, so later gateways wait for the next call;
                    // the cursor is still closed in finally.
                    new LogException(e);
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }).start();
    }
}
