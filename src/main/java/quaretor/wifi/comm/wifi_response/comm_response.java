/*
 * Builds the response frames sent back to locks and gateways, queues them in tbWifi_Response with
 * Flag "0", and later turns the queued rows into Downlink objects. Uplink_Response and
 * Uplink_Response_Gateway assemble a frame with CombineWifi and append it as a row. SendResponse1
 * reads the Flag "0" rows, hex-encodes each ResponseData blob into a Downlink, and then updates
 * Flag to "1". DataCredential supplies the 20-byte encrypted block that Uplink_Response puts at
 * the end of a log response.
 */
package quaretor.wifi.comm.wifi_response;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.wifi.comm.wifi_prepare.CombineWifi;

import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class comm_response {
    private static String UP_CMD_PREFIX ="melrato/quare";
    private static String UP_CMD_PREFIX_GW ="melrato/gatew";
    private static byte[] LogResponse = new byte[]{0x01};
    private static byte[] NotifyResponse = new byte[]{0x02};

    public static Downlink[] SendResponse(String DID_Str, byte[] buff, Context mContext) {
        Downlink[] downlinks;
        downlinks = new Downlink[1];

        String buffStr = String_Byte.bytArrayToHex(buff);
        downlinks[0] = new Downlink(DID_Str, buffStr, "", true);


        return downlinks;
    }

    public static Downlink[] SendResponse1(Context mContext) {
        // Only rows still at Flag '0' are read. The column order DID_Str, ResponseData, FID_Str
        // matches the getString(0), getBlob(1) and getString(2) reads below.
        Cursor cursor = Infos.singleton().W_db_Open("Run", "select DID_Str, ResponseData, FID_Str from tbWifi_Response where Flag= '0'"
                , null, mContext, true, null, "");
        Downlink[] downlinks = new Downlink[cursor.getCount()];
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                // A row with a null ResponseData blob leaves its slot null, so the array is sized
                // by the row count but may contain null entries.
                if (cursor.getBlob(1) != null) {
                    String buffStr = String_Byte.bytArrayToHex(cursor.getBlob(1));
                    downlinks[i] = new Downlink(cursor.getString(0), buffStr, cursor.getString(2), true);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        // The Flag update runs after the rows are copied and the cursor is closed, so rows flagged
        // here are not selected again by the Flag '0' query.
        ContentValues args = new ContentValues();
        args.put("Flag", "1");
        Infos.singleton().W_db_Open("Update", null, null, mContext, false, args, "tbWifi_Response");
        return downlinks;
    }
    public static void Uplink_Response(String shortPIN, int LogSN, int TAG_ID, Context mContext,int typeNo) {
        byte[] LogReturn_LogSN = String_Byte.IntToBytes(LogSN);
        String Response_Str = String_Byte.bytArrayToHex(LogResponse);
        // TagSN, the admin rolling number, becomes the credential's leading SN. The payload is the
        // last stored log SN plus one, so a last SN of 41 gives 42.
        int TagSN=Infos.singleton(mContext).getAdminRollingNO(shortPIN);
        int lastSN=Infos.singleton(mContext).getLastLogSN(shortPIN);
        byte[] rollingNo=String_Byte.IntToBytes(lastSN+1);

        byte[] LogReturn_Tag= DataCredential (TagSN, LogSN,LogResponse,rollingNo,  shortPIN,  mContext);
        // Nothing is queued when DataCredential finds no key for this lock.
        if (LogReturn_Tag == null)
            return;
        // Frame fields in order are the prefix, 0x01, the LogSN bytes, 0x00, response code 0x01,
        // the length 0x00 0x14 (20, the size of the DataCredential result), and then that 20-byte
        // block.
        byte[] buff = CombineWifi.CombineWifiComm(UP_CMD_PREFIX,new byte[]{0x01},LogReturn_LogSN,new byte[]{0x00},LogResponse,new byte[]{0x00,0x14},LogReturn_Tag);
        String LockNM = Infos.singleton(mContext).getLockNameByDID(shortPIN);
        Infos.singleton().append_tbWifi_Response(shortPIN, "", LockNM, LogSN,Response_Str, "0",  TagSN, LogSN, TAG_ID, buff, "0","tbWifi_Response");
    }
    public static void Uplink_Response_Gateway(byte[] lockMac ,byte[] GatewayMac,byte[] linkQuality,byte[] GWpayload,String GW_ID,Context mContext) {
        byte[] buff = CombineWifi.CombineWifiComm(UP_CMD_PREFIX_GW,new byte[]{0x01},lockMac,new byte[]{0x00},GatewayMac,linkQuality,GWpayload);
        Infos.singleton().append_tbWifi_Response("", GW_ID, "", 0, String_Byte.bytArrayToHex(GatewayMac), "0", 0, 0, 0, buff, "0", "tbWifi_Response");

    }
    // Returns the SN bytes followed by the encrypted credential block
    public static byte[] DataCredential(int SN,int Ndid,byte[] CommCode,byte[] payload, String shortPIN, Context mContext) {
        byte[] buff;
        byte[] SN_b = String_Byte.IntToBytes( SN);
        byte[] Ndid_b = String_Byte.IntToBytes( Ndid);
        byte[] TagKey = null;
        // Only CommCode 0x01 builds the block. The 16 bytes encrypted are SN(4), Ndid(4),
        // CommCode(1) and payload(4), with index 13 left zero, followed by 2 CRC bytes computed
        // over the first 14.
        if (java.util.Arrays.equals(CommCode, new byte[]{0x01})) {//Log
            byte[] CData = new byte[14];
            try {
                TagKey =Infos.singleton(mContext).getDID_FID_Key(shortPIN);
            } catch (Exception ex){
                new LogException(ex);
            }
            // Without a key the method returns null, and Uplink_Response then stops without
            // queuing anything.
            if (TagKey == null)
                return null;
            for (int i = 0; i < 4; i++)
                CData[i] = SN_b[i];
            for (int i = 0; i < 4 ; i++)
                CData[i + 4] = Ndid_b[i];
            for (int i = 0; i < CommCode.length; i++)
                CData[i + 8] = CommCode[i];
            for (int i = 0; i < 4; i++)
                CData[i + 9] = payload[i];
            byte[] start_Crc = NDKactivity.CallCRC(CData);
            byte[] CreBuffer_ = new byte[16];
            for (int n = 0; n < 14; n++)
                CreBuffer_[n] = CData[n];
            for (int n = 0; n < 2; n++)
                CreBuffer_[n + 14] = start_Crc[n];
            byte[] call_cc = NDKactivity.CallAesEncrypt(CreBuffer_, TagKey);
            // TagKey is reused to hold the first 16 bytes of the AES output, so the result below
            // is 4 SN bytes plus 16, which is 20 bytes.
            TagKey = Arrays.copyOf(call_cc, 0x10);


        }else if (java.util.Arrays.equals(CommCode, new byte[]{0x04})) {//notify

        }
        buff=new byte[4+TagKey.length];
        for(int a=0;a<4;a++){
            buff[a]=SN_b[a];
        }
        for(int a=0;a<TagKey.length;a++){
            buff[a+4]=TagKey[a];
        }
        return buff;
    }

}
