/*
 * Parses one uplink frame held as a hex string, selected by a 13-byte topic prefix, and applies it
 * to the local database, the in-memory lock and gateway lists and the UI. Gateway frames update
 * firmware, deadbolt, status and version records, and some are acknowledged through comm_response.
 * Device frames are checked against the stored admin rolling number, AES-decrypted with the device
 * key, and then either handled here or passed to a per-command Response_Parse class. All hex
 * offsets are character indexes, so byte n of the frame sits at characters 2n to 2n+2. The stored
 * gateway rolling number is read first and written last, so frames that return early leave it
 * unchanged.
 */
package quaretor.wifi.comm.wifi_prepare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.wifi.comm.GetParam_Parse;
import quaretor.wifi.comm.getAgen;
import quaretor.wifi.comm.wifi_response.Response_Parse_ClientSuspend;
import quaretor.wifi.comm.wifi_response.Response_Parse_CloneCard;
import quaretor.wifi.comm.wifi_response.Response_Parse_Delete2;
import quaretor.wifi.comm.wifi_response.Response_Parse_ParamSync;
import quaretor.wifi.comm.wifi_response.Response_Parse_Password2;
import quaretor.wifi.comm.wifi_response.Response_Parse_TEST_INTERNET;
import quaretor.wifi.comm.wifi_response.Response_Parse_Update2;
import quaretor.wifi.comm.wifi_response.comm_response;
import quaretor.wifi.gateway.GatewayResponse;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.model.event.LocalEvent_GatewayFW_Done;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.Sync_Response08;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

/**
 * Holds only the static entry point. There is no instance state; all shared state lives in Infos,
 * MyApp and QuaretorMain_1.
 */
public class DownLink_Response {

    /**
     * Returns true on every path, including stale frames, rolling mismatches and caught
     * exceptions, so the result carries no success information. A frame too short for any
     * substring or array copy throws, and the outer catch logs it and returns true.
     */
    public static boolean UpdateDB_WifiResponse(Uplink wifiDatas, Context context) {
        try {
            String Topic;
            String DIDStr, str_data;
            DIDStr = wifiDatas.DID;

            // The first 13 bytes (26 hex chars) hold the topic as text: "melrato/gatew" or
            // "melrato/quare", the 13-byte prefixes that the downlinks carry too.
            str_data = wifiDatas.data.substring(0, 26);
            // The hex of the 13 topic bytes is turned back into bytes, and those bytes become the
            // Topic string compared in the two branches below.
            byte[] Data_0 = String_Byte.HextoByteArray(str_data);
            Topic = new String(Data_0);

            getAgen.getAgent_time(DIDStr, context);
            byte[] AesKey_byte = null;
            int Proxy_Rolling = 0;
            try {
                // A failed key lookup is only logged. AesKey_byte then stays null and is still
                // passed to CallAesDecrypt in the quaretor branch.
                AesKey_byte = Infos.singleton(context).getDID_FID_Key(DIDStr);
            } catch (Exception ex) {
                new LogException(ex);
            }

            //gw手機rolling獲得
            Proxy_Rolling = Infos.singleton().getGW_Rolling(wifiDatas.gateway_id);
            //檢查gw rolling
            if ((wifiDatas.gateway_rolling > 0) && (wifiDatas.gateway_rolling < Proxy_Rolling)) {
                return true;
            }

            // Gateway layout: byte 14 (chars 28-30) is the responder flag, bytes 15-18 (chars
            // 30-38) are a 4-byte sequence, byte 19 (chars 38-40) is the command code, and bytes
            // 20 onward depend on the flag.
            if (Topic.equals("melrato/gatew")) //閘道返回
            {
                String GatewayID, Data_1, ResponseFlage, CommCode, Data_2;
                GatewayID = wifiDatas.gateway_id;
                //uplink
                ResponseFlage = wifiDatas.data.substring(28, 30);//00: 是閘道回應, 01 是裝置回應
                Data_1 = wifiDatas.data.substring(30, 38);

                // Device-originated result relayed by the gateway. The flag variable is reused and
                // overwritten on the next lines.
                if (ResponseFlage.equals("01"))
                {
                    CommCode = wifiDatas.data.substring(38, 40); //1:ClientSuspend, 0:ClientFailure, 3:check Admin
                    ResponseFlage = wifiDatas.data.substring(40, 42);
                    byte[] Data_Int = String_Byte.HextoByteArray(Data_1);
                    int ClientSEQ_int = (int) String_Byte.BytesToInt(Data_Int);

                    // The payload starts at char 46, which is byte 23, so chars 42-46 are not
                    // read.
                    Data_2 = wifiDatas.data.substring(46, wifiDatas.data.length());
                    byte[] Data_Int1 = String_Byte.HextoByteArray(Data_2);

                    // Both copies take payload bytes 0-3, so SEQ_2 below always equals
                    // Rolling_int.
                    byte[] Data_Int2 = new byte[4];
                    for (int i = 0; i < Data_Int2.length; i++) {
                        Data_Int2[i] = Data_Int1[i + 0];
                    }
                    byte[] Data_Int_1 = Data_Int2;
                    long Rolling_int = String_Byte.BytesToInt(Data_Int_1);


                    byte[] Data_Int3 = new byte[4];
                    for (int i = 0; i < Data_Int3.length; i++) {
                        Data_Int3[i] = Data_Int1[i + 0];
                    }
                    Data_Int_1 = Data_Int3;


                    int SEQ_2 = (int) String_Byte.BytesToInt(Data_Int_1);
                    // Payload byte 4 selects the action. With 0x03 and command 01 the lock record
                    // is deleted, 0x01 posts a UI message, and 0x02 or 0x03 under other commands
                    // falls into an empty branch.
                    byte ClientData = Data_Int1[4];
//自己client權限移除
                    byte[] DID_Byte = new byte[16];
                    // The DID is payload bytes 5-20, rendered as 32 hex chars. The early return
                    // here skips the GW_Rolling write at the end of the method.
                    if ((CommCode.equals("01")) && (ClientData == ((byte) 0x03))) {
                        for (int i = 0; i < DID_Byte.length; i++) {
                            DID_Byte[i] = Data_Int1[i + 5];
                        }
                        String DID_Str = String_Byte.bytArrayToHex(DID_Byte);
                        GatewayResponse.DeleteLockDateway_byDID(DID_Str, SEQ_2);
                        return true;
                    }
//門鎖Client權限被刪除, 權限到期, 密碼到期
                    else if ((ClientData == ((byte) 0x02)) || (ClientData == ((byte) 0x03))) {

                    }
//開關門時公告用
                    else if (ClientData == ((byte) 0x01)) {
                        // The Message is posted with what left at its default of 0, and it goes to
                        // the singleton handler stored into QuaretorMain_1.mMsg.
                        Message msg = new Message();

                        QuaretorMain_1.mMsg = MyHandler.getInstance();
                        QuaretorMain_1.mMsg.sendMessage(msg);

                    }
                } else if (ResponseFlage.equals("00")) {
                    // Gateway-originated response. Data_Int is the 4-byte sequence from chars
                    // 30-38, and the 07 and 08 acknowledgements echo it back.
                    CommCode = wifiDatas.data.substring(38, 40); // 04: Gateway_Initial_FW, 07: Gateway_DeadBolt, 08: Gateway_Status
                    byte[] Data_Int = String_Byte.HextoByteArray(Data_1);
                    int ClientSEQ_int = (int) String_Byte.BytesToInt(Data_Int);

                    if (CommCode.equals("04")) //Gateway_Initial_FW
                    {
                        // Chars 40-44 are a 2-byte length field, which is compared as a hex
                        // string.
                        ResponseFlage = wifiDatas.data.substring(40, 44);
                        String LockName = Infos.singleton().getGatewayNM(wifiDatas.gateway_id);
                        // IsBlock is cleared before the length check, so any 04 reply unblocks the
                        // gateway, whether or not it reports success.
                        ContentValues cv = new ContentValues();
                        cv.put("IsBlock", "0");
                        Infos.singleton().W_db_Open("Update", "GatewayID=? ", new String[]{wifiDatas.gateway_id},
                                MyApp.mContext, false, cv, "tbGatewayList");

                        if (ResponseFlage.equals("0009"))
                        {
                            // 18 chars are 9 bytes, matching the 0x0009 length. Byte 0 is skipped,
                            // bytes 1-4 become GatewayModel, and bytes 5-8 are the firmware
                            // version.
                            String strtpm = wifiDatas.data.substring(44, 62);
                            String FW_NEW = strtpm.substring(2, 10);
                            String FW_Version = strtpm.substring(10, 18);
                            //everyClient firmware update begin
                            String[] strArray = Infos.singleton().getDID_FromGateway(wifiDatas.gateway_id);
                            // Every device bound to this gateway gets its 3b parameter set to the
                            // new version, both as raw bytes and as hex text.
                            for (int i = 0; i < strArray.length; i++) {
                                cv = new ContentValues();
                                cv.put("Value", String_Byte.HextoByteArray(FW_Version));
                                cv.put("Value_Str", FW_Version);
                                String strCondition = "ParamID_Str= '3b'" + " and " + "DID_Str= ?";
                                Infos.singleton().W_db_Open("Update", strCondition, new String[]{strArray[i]},
                                        MyApp.mContext, false, cv, "tbModalParam");
                            }
                            //everyClient firmware update end
                            cv = new ContentValues();
                            cv.put("GatewayModel", FW_NEW);
                            cv.put("FW_Ver", FW_Version);
                            Infos.singleton().W_db_Open("Update", "GatewayID=? ", new String[]{wifiDatas.gateway_id},
                                    MyApp.mContext, false, cv, "tbGatewayList");

                            // The 0x57 message is only sent while MyApp.ShowGW_FW_Done is set. The
                            // briefing close and the event that follow run either way.
                            if (MyApp.ShowGW_FW_Done) {
                                Message msg = new Message();
                                msg.what = 0x57;
                                QuaretorMain_1.mMsg = MyHandler.getInstance();
                                QuaretorMain_1.mMsg.sendMessage(msg);
                            }
                            BriefingController.CloseFW_Msg();
                            // Status 0 records a successful firmware result with its version. The
                            // else branch records status 1 with an empty version.
                            new LocalEvent_GatewayFW_Done(context, wifiDatas.gateway_id, LockName, FW_Version, 0).saveAndRefreshUI();
                        } else {
                            new LocalEvent_GatewayFW_Done(context, wifiDatas.gateway_id, LockName, "", 1).saveAndRefreshUI();
                        }
                    } else if (CommCode.equals("07")) //Gateway_DeadBolt
                    {
                        // The deadbolt payload must be exactly 0x15 = 21 bytes: a 4-byte
                        // timestamp, a 16-byte DID and a 1-byte status.
                        ResponseFlage = wifiDatas.data.substring(40, 44);
                        if (ResponseFlage.equals("0015")) // timestamp(4 byte)+DID(16 byte)+DeadBoltStatus(1 byte) = 0x15 bytes
                        {
                            //response
                            String strCommCode1 = "07"; //Gateway_DeadBolt
                            byte[] CommCode_byte1 = String_Byte.HextoByteArray(strCommCode1);
                            byte[] FID_byte1 = String_Byte.HextoByteArray("0002");
                            byte[] Commlen_byte1 = {(byte) 0x0, (byte) 0x0};
                            // The acknowledgement echoes the gateway's sequence with command 07,
                            // FID 0002 and a zero length. It is sent before the timestamp check,
                            // so a repeated report is acknowledged as well.
                            comm_response.Uplink_Response_Gateway(Data_Int, CommCode_byte1, FID_byte1, Commlen_byte1, GatewayID, context);//send response
                            PendingRequestService.start(context);
                            //response

                            String strdata = wifiDatas.data.substring(44, 86);
                            // Despite its name, this holds the 4-byte timestamp. Chars 8-40 are
                            // the DID and chars 40-42 are the status.
                            String DeadBoltStatus = strdata.substring(0, 8);
                            String str_DID_byte = strdata.substring(8, 40);
                            String str_Deadboltstatus = strdata.substring(40, 42);
                            int Data_int = (int) String_Byte.BytesToInt(String_Byte.HextoByteArray(DeadBoltStatus));
                            int Data_RTC = Infos.singleton().getLockStatusTime(str_DID_byte);
                            // Only a timestamp strictly newer than the stored lock-status time is
                            // applied, so an equal or older report changes nothing.
                            if (Data_int > Data_RTC) {
                                // The index into DID_Str is used on the parallel GatewayLockStatus
                                // list. It is -1 when the DID is not loaded, but the database row
                                // below is still updated.
                                int LockSEQ = MyApp.LockMac.DID_Str.indexOf(str_DID_byte);

                                if (LockSEQ >= 0) {
                                    // Only status bytes 01, 02 and 03 change the in-memory entry.
                                    // Any other value leaves it as it was.
                                    if (str_Deadboltstatus.equals("01")) {
                                        MyApp.LockMac.GatewayLockStatus.set(LockSEQ, "1");
                                    } else if (str_Deadboltstatus.equals("02")) {
                                        MyApp.LockMac.GatewayLockStatus.set(LockSEQ, "2");
                                    } else if (str_Deadboltstatus.equals("03")) {
                                        MyApp.LockMac.GatewayLockStatus.set(LockSEQ, "3");
                                    }

                                    // The refresh is only posted when the home page is the current
                                    // list page.
                                    if (MyApp.ListPage.equals("HomePage")) {
                                        CoreDB.RefreshUI refreshUI = new CoreDB.RefreshUI("Refresh", true);
                                        MyApp.handler_event_UI.post(refreshUI);
                                    }
                                }

                                // Storing the timestamp makes this report the baseline for the
                                // next comparison at the check above.
                                ContentValues cv = new ContentValues();
                                cv.put("GatewayLockTime", Data_int);
                                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{str_DID_byte},
                                        MyApp.mContext, false, cv, "tbDeviceList");
                            }
                        }
                    } else if (CommCode.equals("08")) //Gateway_Status
                    {
                        ResponseFlage = wifiDatas.data.substring(40, 44);
                        // The status payload is 5 bytes: a 4-byte timestamp and a 1-byte mission
                        // record count. It is acknowledged just like 07 before the freshness
                        // check.
                        if (ResponseFlage.equals("0005")) // timestamp(4 byte)+missionrecNO(1byte)
                        {
                            String strCommCode1 = "08"; //Gateway_Status
                            byte[] CommCode_byte1 = String_Byte.HextoByteArray(strCommCode1);
                            byte[] FID_byte1 = String_Byte.HextoByteArray("0002");
                            byte[] Commlen_byte1 = {(byte) 0x0, (byte) 0x0};
                            comm_response.Uplink_Response_Gateway(Data_Int, CommCode_byte1, FID_byte1, Commlen_byte1, GatewayID, context);//send response
                            PendingRequestService.start(context);

                            // Chars 44-54 are those 5 bytes: chars 0-8 hold the timestamp,
                            // although the variable is named DeadBoltStatus, and chars 8-10 hold
                            // the count.
                            String Msg_str = wifiDatas.data.substring(44, 54);
                            String DeadBoltStatus = Msg_str.substring(0, 8);
                            Data_2 = Msg_str.substring(8, 10);
                            byte MissionRecNO = String_Byte.HextoByteArray(Data_2)[0];
                            int Data_int = (int) String_Byte.BytesToInt(String_Byte.HextoByteArray(DeadBoltStatus));
                            int Data_RTC = Infos.singleton().getGatewayStatusTime(GatewayID);
                            // For example, with a stored status time of 1000, a report stamped
                            // 1000 is ignored and one stamped 1001 writes GatewayStatus=1001 and
                            // the new GatewayMiss.
                            if (Data_int > Data_RTC) {
                                ContentValues cv = new ContentValues();
                                cv.put("GatewayStatus", Data_int);
                                cv.put("GatewayMiss", (int) MissionRecNO);
                                Infos.singleton().W_db_Open("Update", "GatewayID= ? ", new String[]{GatewayID},
                                        MyApp.mContext, false, cv, "tbGatewayList");
                                //miss update
                                int gatewayIndex = MyApp.getGatewayList.GatewayID.indexOf(GatewayID);
                                if (gatewayIndex > -1) {
                                    MyApp.getGatewayList.GatewayMiss.set(gatewayIndex, (int) MissionRecNO);
                                }

                                // Unlike the deadbolt case, this refresh is posted whatever page
                                // is showing.
                                CoreDB.RefreshUI refreshUI = new CoreDB.RefreshUI("Refresh", true);
                                MyApp.handler_event_UI.post(refreshUI);


                            }
                        }
                    } else if (CommCode.equals("09")) //Gateway_Ver
                    {
                        // The length field is read but not checked. The version is always taken
                        // from the 4 bytes at chars 44-52.
                        ResponseFlage = wifiDatas.data.substring(40, 44);
                        String FW_Version = wifiDatas.data.substring(44, 52);
                        byte[] FW_Version_byte = String_Byte.HextoByteArray(FW_Version);

                        ContentValues cv = new ContentValues();
                        String[] strArray = Infos.singleton().getDID_FromGateway(wifiDatas.gateway_id);
                        // Each device under the gateway gets parameter 38, not 3b as in the 04
                        // case, and the gateway row gets Code_Ver.
                        for (int i = 0; i < strArray.length; i++) {
                            cv = new ContentValues();
                            cv.put("Value", FW_Version_byte);
                            cv.put("Value_Str", FW_Version);
                            String strCondition = "ParamID_Str= '38'" + " and " + "DID_Str= ?";
                            Infos.singleton().W_db_Open("Update", strCondition, new String[]{strArray[i]},
                                    MyApp.mContext, false, cv, "tbModalParam");
                        }

                        cv = new ContentValues();
                        cv.put("Code_Ver", FW_Version);
                        Infos.singleton().W_db_Open("Update", "GatewayID= ?",
                                new String[]{wifiDatas.gateway_id}, MyApp.mContext, false, cv, "tbGatewayList");
                    }
                }
            } else if (Topic.equals("melrato/quare")) {
                // In the quaretor layout, byte 13 is the flag and bytes 14-17 are the proxy sequence
                // (chars 28-36), which is echoed in Uplink_Response and stored in tbWifi_Response.
                String ResponseFlage = wifiDatas.data.substring(26, 28);//00:CommResponse 01:PushData
                str_data = wifiDatas.data.substring(28, 36);
                byte[] Data_0A = String_Byte.HextoByteArray(str_data);
                int Proxy_Seq = (int) String_Byte.BytesToInt(Data_0A);

                // Push data: byte 18 (chars 36-38) is the subcode, byte 19 (chars 38-40) is the
                // command code, and chars 40-44 are skipped before the payload.
                if (ResponseFlage.equals("01"))
                {
                    String Subcode, CommCode, Msg_str;
                    Subcode = wifiDatas.data.substring(36, 38);
                    CommCode = wifiDatas.data.substring(38, 40);
                    Msg_str = wifiDatas.data.substring(44, wifiDatas.data.length());
                    // The payload starts at byte 22: a 4-byte agent rolling number, the
                    // ciphertext, and 2 trailing bytes.
                    byte[] Data_Int1 = String_Byte.HextoByteArray(Msg_str);

                    byte[] Data_10 = new byte[4];
                    for (int i = 0; i < Data_10.length; i++) {
                        Data_10[i] = Data_Int1[i + 0];
                    }

                    byte[] Data_Int_1 = Data_10;
                    long AgentRolling = String_Byte.BytesToInt(Data_Int_1);
                    long AdminRollingNO = Infos.singleton(context).getAdminRollingNO(DIDStr);
                    // A rolling number that differs from the stored admin value ends processing
                    // with true, and the gateway rolling write is skipped as well.
                    if (AdminRollingNO != AgentRolling) {
                        return true;
                    }
                    // The 4 rolling bytes and the last 2 bytes are removed. For example, a 40-byte
                    // payload leaves 34 ciphertext bytes. A payload shorter than 6 bytes gives a
                    // negative size and lands in the catch.
                    byte[] Data_Int2 = new byte[Data_Int1.length - 4 - 2];
                    for (int i = 0; i < Data_Int2.length; i++) {
                        Data_Int2[i] = Data_Int1[i + 4];
                    }

                    byte[] Data_21 = NDKactivity.CallAesDecrypt(AesKey_byte, Data_Int2);

                    // Plaintext bytes 4-7 are the request sequence, the LockSEQ in the layout
                    // comment. It matches tbWifi_Request rows in both the 09 lookup and the
                    // marking step below.
                    byte[] FID_Byte = new byte[4];
                    for (int i = 0; i < FID_Byte.length; i++) {
                        FID_Byte[i] = Data_21[i + 4];
                    }
                    long FID_ClientSEQ = (int) String_Byte.BytesToInt(FID_Byte);

                    ContentValues cv = new ContentValues();
                    if (CommCode.equals("05")) // Clients delete policy
                    {
                        byte[] SEQ_FID_Byte = new byte[4];
                        byte[] TimeStamp_Byte = new byte[4];
                        byte[] CardSN_Byte = new byte[1];
                        byte FID_Role;
                        for (int i = 0; i < SEQ_FID_Byte.length; i++) {
                            SEQ_FID_Byte[i] = Data_21[i + 0];
                        }

                        //byte0-3：seq +byte4-7：LockSEQ +byte8：FID_Role +byte9-12：timestamp +byte13：SN +byte14-29：FID
                        FID_Role = Data_21[8];

                        for (int i = 0; i < TimeStamp_Byte.length; i++) {
                            TimeStamp_Byte[i] = Data_21[i + 9];
                        }

                        CardSN_Byte[0] = Data_21[13];
                        String CardSN_Str = String_Byte.bytArrayToHex(CardSN_Byte);

                        byte[] FID_card = new byte[16];

                        for (int i = 0; i < FID_card.length; i++) {
                            FID_card[i] = Data_21[i + 14];
                        }
                        String FIDStr = String_Byte.bytArrayToHex(FID_card);
                        // Subcode 00 marks the client as active on the row matched by DID and card
                        // FID. UserID is stored as the 1-byte array.
                        if (Subcode.equals("00")) {
                            cv = new ContentValues();
                            cv.put("UserID", CardSN_Byte);
                            // CardSN_Str is always two hex chars, so SN_Str is written only when
                            // the serial byte is non-zero.
                            if (!CardSN_Str.equals("00") && !CardSN_Str.equals("0000"))
                                cv.put("SN_Str", CardSN_Str);
                            cv.put("ClientStatus", "1");

                            String tbEvent = "Update";
                            String where = "DID_Str=? and FID_Str= ?";
                            String[] queryField = new String[]{DIDStr, FIDStr};
                            Context cont = context;
                            boolean IsReturn = false;
                            Infos.singleton().W_db_Open(tbEvent, where, queryField, cont, IsReturn, cv, "tbClientList");

                        } else if (Subcode.equals("09")) {
                            Cursor cTxCount;
                            // The FID is recovered from the original request with the same
                            // LockSEQ. With several matches, moveToLast takes the cursor's final
                            // row.
                            cTxCount = Infos.singleton().W_db_Open("Run", "SELECT FID_Str, ClientNM FROM tbWifi_Request where LockSEQ=? and DID_Str=?",
                                    new String[]{Integer.toString((int) FID_ClientSEQ), DIDStr}, context, true, null, "");

                            String FID_Str = "";
                            if (cTxCount.getCount() > 0) {
                                cTxCount.moveToLast();
                                FID_Str = cTxCount.getString(0);
                            }
                            cTxCount.close();

                            // The log line is written even when no request matched and FID_Str is
                            // still empty.
                            String strLog = "wifi_09, DID_Str: " + DIDStr + ", FID: " + FID_Str + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n";
                            file_stream.writeText_continue("Info1", "Response_delete.txt", strLog, true);

                            // Client rows and access-right rows are deleted only when a FID was
                            // found. Otherwise the database is left as it was.
                            if (!FID_Str.equals("")) {
                                Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList where DID_Str= ? and FID_Str= ?", new String[]{DIDStr, FID_Str}, context, false, null, "");
                                Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?", new String[]{DIDStr, FID_Str}, context, false, null, "");
                            }
                        }

                    } else if (CommCode.equals("09") && Subcode.equals("00")) {
                        // Command 09 with subcode 00 clears the sync flag on parameter 03 for this
                        // device.
                        cv = new ContentValues();
                        cv.put("ParamSync", "0");
                        Infos.singleton().W_db_Open("Update", "DID_Str=? and ParamID_Str= '03'", new String[]{DIDStr},
                                MyApp.mContext, false, cv, "tbModalParam");
                    } else if (CommCode.equals("15")) //Client_Password
                    {
                        // Commands 15, 16, 17, 1a, 0d, 1d and 1e pass the subcode, DID and whole
                        // plaintext to their own parser. An unknown code falls through to the
                        // marking step.
                        Response_Parse_Password2.Response_Pasrse(Subcode, DIDStr, Data_21, context);
                    } else if (CommCode.equals("16")) //Client Update policy
                    {
                        Response_Parse_Update2.Response_Pasrse(Subcode, DIDStr, Data_21, context);
                    } else if (CommCode.equals("17")) //Client Delete policy
                    {
                        Response_Parse_Delete2.Response_Pasrse(Subcode, DIDStr, Data_21, context);
                    } else if (CommCode.equals("1a")) //Client suspend
                    {
                        Response_Parse_ClientSuspend.Response_Pasrse(Subcode, DIDStr, Data_21, context);
                    } else if (CommCode.equals("0d")) //Param Sync
                        Response_Parse_ParamSync.Response_Pasrse(Subcode, DIDStr, Data_21, context);
                    else if (CommCode.equals("1d")) //Internal test
                        Response_Parse_TEST_INTERNET.Response_Pasrse(Subcode, DIDStr, Data_21, context);
                    else if (CommCode.equals("1e")) //Clone_card
                        Response_Parse_CloneCard.Response_Pasrse(Subcode, DIDStr, Data_21, context);

                    //mark the answered request
                    if (Subcode.equals("00")) {
                        // The request for this LockSEQ is set to Flag 2 only when the device has
                        // no request at Flag 3. IsRead is set to 1 in either case.
                        Cursor cTX = Infos.singleton().W_db_Open("Run", "select * from tbWifi_Request where Flag ='3' and DID_Str= ?", new String[]{DIDStr},
                                context, true, null, "");
                        if (cTX.getCount() == 0) {
                            cv = new ContentValues();
                            cv.put("Flag", "2");
                            Infos.singleton().W_db_Open("Update", "DID_Str= ? and LockSEQ= ?", new String[]{DIDStr, Integer.toString((int) FID_ClientSEQ)}, context, false, cv, "tbWifi_Request");
                        }
                        cTX.close();
                        cv = new ContentValues();
                        cv.put("IsRead", "1");
                        Infos.singleton().W_db_Open("Update", "DID_Str= ? and LockSEQ= ?", new String[]{DIDStr, Integer.toString((int) FID_ClientSEQ)}, context, false, cv, "tbWifi_Request");
                    }

                } else if (ResponseFlage.equals("00")) {
                    String RspCMD, UserID, Msg_str;
                    byte[] Time_Byte = new byte[4];
                    byte[] FID_Byte = new byte[4];

                    // Command response: byte 18 is the response command, bytes 19-20 are a 2-byte
                    // sequence, and the payload starts at byte 21.
                    RspCMD = wifiDatas.data.substring(36, 38); //01: FID_Sync_Table, 07: get_LSEQ
                    // A 4-char stored SN marks a short user ID, and the log record count below
                    // then divides by 7 instead of 6.
                    UserID = Infos.singleton().getSN_Str(DIDStr);
                    int UserID_len = 8;
                    if (UserID.length() == 4)
                        UserID_len = 7; //short uid

                    Msg_str = wifiDatas.data.substring(38, 42);
                    byte[] Data_1 = String_Byte.HextoByteArray(Msg_str);
                    // The 2 sequence bytes are padded with two leading zero bytes to form 4. For
                    // example, 001f becomes {0,0,0x00,0x1f} and gives 31.
                    Data_1 = new byte[]{(byte) 0x00, (byte) 0x00, Data_1[0], Data_1[1]};

                    int RspSEQ = (int) String_Byte.BytesToInt(Data_1);
                    Msg_str = wifiDatas.data.substring(42, wifiDatas.data.length());
                    byte[] Data_21 = String_Byte.HextoByteArray(Msg_str);

                    byte[] Data_10 = new byte[4];
                    for (int i = 0; i < Data_10.length; i++) {
                        Data_10[i] = Data_21[i + 0];
                    }
                    byte[] Data_Int_1 = Data_10;
                    long AgentRolling = String_Byte.BytesToInt(Data_Int_1);

                    int AdminRollingNO = Infos.singleton(context).getAdminRollingNO(DIDStr);
                    // This is the same rolling check as for push data. Here the admin number is
                    // also stored in the tbWifi_Response row at the end.
                    if (AdminRollingNO != AgentRolling) {
                        return true;
                    }

                    // As with push data, the 4 rolling bytes and 2 trailing bytes are dropped. The
                    // hex of the ciphertext is appended to getParam_1.txt before decryption.
                    int Data_21_len = Data_21.length - 4 - 2;
                    byte[] Data_21_Byte = new byte[Data_21_len];
                    for (int i = 0; i < Data_21_Byte.length; i++) {
                        Data_21_Byte[i] = Data_21[i + 4];
                    }
                    String Data_2 = String_Byte.bytArrayToHex_Split(Data_21_Byte) + "\n";
                    file_stream.writeText_continue("Info1", "getParam_1.txt", Data_2, true);
                    Data_21 = NDKactivity.CallAesDecrypt(AesKey_byte, Data_21_Byte);

                    byte[] RollingNO_Byte = new byte[4];
                    for (int i = 0; i < RollingNO_Byte.length; i++) {
                        RollingNO_Byte[i] = Data_21[i + 0];
                    }
                    for (int i = 0; i < Time_Byte.length; i++) {
                        Time_Byte[i] = Data_21[i + 4];
                    }
                    // Plaintext bytes 4-7, copied through Time_Byte, are the request sequence. It
                    // is echoed in the acknowledgement and stored in tbWifi_Response.
                    int FID_ClientSEQ = (int) String_Byte.BytesToInt(Time_Byte);

                    if (RspCMD.equals("01") || RspCMD.equals("06") || RspCMD.equals("0a"))
                    {
                        int FID_Role = Data_21[8];
                        // Log replies carry a 4-byte FID at bytes 9-12, a 2-byte length at bytes
                        // 13-14, and the records from byte 15.
                        for (int i = 0; i < FID_Byte.length; i++) {
                            FID_Byte[i] = Data_21[i + 9];////備註：logbyte0-3：FID +byte4-7：timestamp +byte8：FID_Role +byte9-10：長度 +byte11-n：RecordNo
                        }

                        byte[] CommLen_byte = new byte[2];
                        for (int i = 0; i < CommLen_byte.length; i++) {
                            CommLen_byte[i] = Data_21[i + 13];
                        }

                        // Example: a length of 002a is 42 bytes, giving 7 records, or 6 records
                        // when the short user ID applies. The integer division drops any
                        // remainder.
                        long LogCommLen = (int) String_Byte.BytesToInt(new byte[]{0x0, 0x0, CommLen_byte[0], CommLen_byte[1]});
                        int RecordCnt = (int) LogCommLen / 6;
                        if (UserID_len == 7) RecordCnt = (int) LogCommLen / 7;

                        // The plaintext must hold at least 15 plus the length bytes, or the copy
                        // throws into the catch.
                        Data_21_Byte = new byte[(int) LogCommLen];
                        for (int i = 0; i < Data_21_Byte.length; i++) {
                            Data_21_Byte[i] = Data_21[i + 15];
                        }

                        if (RspCMD.equals("01") || RspCMD.equals("06")) {
                            int FID_Int = (int) String_Byte.BytesToInt(FID_Byte);
                            // The 4 FID bytes are placed before the records, so the buffer passed
                            // to the log parser is 4 bytes longer than the announced length.
                            byte[] Data_21_Byte2 = new byte[4 + Data_21_Byte.length];
                            for (int i = 0; i < FID_Byte.length; i++) {
                                Data_21_Byte2[i] = FID_Byte[i + 0];
                            }

                            for (int i = 4; i < Data_21_Byte2.length; i++) {
                                Data_21_Byte2[i] = Data_21_Byte[i - 4];
                            }

                            //Log Parse
                            Sync_Response08.LogParse_General(Data_21_Byte2, RecordCnt, DIDStr, FID_Int, false, true);
                        } else if (RspCMD.equals("0a")) //MiniFob
                        {
                            // MiniFob logs build the same FID-prefixed buffer. They differ only in
                            // passing true as the fifth LogParse_General argument, where 01 and 06
                            // pass false.
                            int FID_Int = (int) String_Byte.BytesToInt(FID_Byte);
                            byte[] Data_21_Byte2 = new byte[4 + Data_21_Byte.length];
                            for (int i = 0; i < FID_Byte.length; i++) {
                                Data_21_Byte2[i] = FID_Byte[i + 0];
                            }

                            for (int i = 4; i < Data_21_Byte2.length; i++) {
                                Data_21_Byte2[i] = Data_21_Byte[i - 4];
                            }

                            //Log Parse
                            Sync_Response08.LogParse_General(Data_21_Byte2, RecordCnt, DIDStr, FID_Int, true, true);
                        }

                        //處理request.commcode = 03,1c,1b flag 設為 3
                        Cursor cTX = Infos.singleton().W_db_Open("Run", "select CommSEQ " +
                                        "from tbWifi_Request " +
                                        "where  (CommCode='03' or CommCode='1c' or CommCode='1b') and Flag <>'3' and DID_Str= ?",
                                new String[]{DIDStr}, context, true, null, "");
                        // If any 03, 1c or 1b request for the device is not yet at Flag 3, every
                        // such request for the device is set to 3, since the update has no Flag
                        // condition.
                        if (cTX.getCount() > 0) {
                            cTX.moveToLast();
                            ContentValues cv = new ContentValues();
                            cv.put("Flag", "3");
                            Infos.singleton().W_db_Open("Update", "DID_Str= ? and " +
                                            "(CommCode='03' or CommCode='1c' or CommCode='1b')",
                                    new String[]{DIDStr},
                                    context, false, cv, "tbWifi_Request");
                        }
                        cTX.close();

                        // The acknowledgement carries the request sequence, the server create_date
                        // and the proxy sequence. The pending request service is then started to
                        // send it.
                        comm_response.Uplink_Response(DIDStr, FID_ClientSEQ, wifiDatas.create_date, context, Proxy_Seq);
                        PendingRequestService.start(context);
                    } else if (RspCMD.equals("02")) //get param
                    {
                        // The decrypted get-param payload is logged in hex, then parsed together
                        // with the frame's gateway rolling number.
                        file_stream.writeText_continue("Info1", "getParam.txt", String_Byte.bytArrayToHex_Split(Data_21) + "\n", true);
                        new GetParam_Parse(context).ParamParse(Data_21, DIDStr, wifiDatas.gateway_rolling);
                    } else if (RspCMD.equals("07")) //get client table
                    {
                        new GetParam_Parse(context).ClientParse(Data_21, DIDStr);
                    }
                    // A tbWifi_Response row is appended for every command response that passed the
                    // rolling check, including response commands not handled above.
                    int Server_time = wifiDatas.create_date;
                    String agentNM = Infos.singleton(context).getLockNameByDID(DIDStr);
                    Infos.singleton().append_tbWifi_Response(DIDStr, "", agentNM, Proxy_Seq,
                            RspCMD, "0", AdminRollingNO, FID_ClientSEQ, Server_time, null, "0", "tbWifi_Response");
                }
            }

            // The gateway rolling number is stored when it is 0 or higher than the stored one. An
            // equal value causes no write, and a lower non-zero value already returned earlier.
            if ((wifiDatas.gateway_rolling == 0) || (wifiDatas.gateway_rolling > Proxy_Rolling)) {
                ContentValues cv1 = new ContentValues();
                cv1.put("GW_Rolling", wifiDatas.gateway_rolling);
                Infos.singleton().W_db_Open("Update", "GatewayID= ? ", new String[]{wifiDatas.gateway_id}, context,
                        false, cv1, "tbGatewayList");

            }
            return true;
        } catch (Exception ex) {
            new LogException(ex);
            // Any exception from parsing or the database is logged, and the caller still gets
            // true.
            return true;
        }

    }


}
