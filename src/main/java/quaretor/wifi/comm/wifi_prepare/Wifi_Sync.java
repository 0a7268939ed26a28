/*
 * Starts lock and gateway operations over Wi-Fi. Most methods pass a command name, the lock and
 * card IDs, an optional password_class and an optional Gateway_RequestData to
 * comm_request.Wifi_Comm, and then start PendingRequestService. Wifi_ClientSuspend also reads a
 * command sequence number, saves it on the client's tbClientList row and puts a
 * Request_SuspendRestore into PendingRequestMaker. Prepare_OTA_Suspend does not call Wifi_Comm: it
 * builds a 32-byte suspend block and encrypts it with the lock's stored key.
 */
package quaretor.wifi.comm.wifi_prepare;

import android.content.ContentValues;
import android.content.Context;

import quaretor.wifi.comm.password_class;
import quaretor.wifi.gateway.Gateway_RequestData;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_SuspendRestore;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class Wifi_Sync {
    public void Wifi_SyncParam(String DID_Str, String FID_STr, Context mContext){
        // Start and end times are sent as 0, no password or gateway data is attached, and the
        // store key is empty.
        comm_request.Wifi_Comm(DID_Str, FID_STr, "SyncParam", 0, 0, null, null, mContext,"");
        PendingRequestService.start(mContext);
    }
    public void Wifi_DeletClient2(String DID_Str, String FID_STr, Context mContext){
        comm_request.Wifi_Comm(DID_Str, FID_STr, "Delete2", 0, 0, null, null, mContext,"");
        PendingRequestService.start(mContext);
    }
    public void Wifi_DeletClient(String DID_Str, String FID_STr, Context mContext){
        comm_request.Wifi_Comm(DID_Str, FID_STr, "DeleteClient", 0, 0, null, null, mContext,"");
        PendingRequestService.start(mContext);
    }
    public void Wifi_ClientSuspend(String DID_Str, String FID_STr, Context mContext, String STOREkey){
        // Only this command receives a real STOREkey. In DataCredential it goes to the suspend
        // builder.
        comm_request.Wifi_Comm(DID_Str, FID_STr, "ClientSuspend", 0, 0, null, null, mContext, STOREkey);
        PendingRequestService.start(mContext);
        // The rolling number and sequence number are read after the suspend command has been
        // handed off. The same rolling_NO is written to CommSeq_SN and carried by the
        // Request_SuspendRestore, so the row and the request agree.
        int timestame = Infos.singleton().getAdminRollingNO(DID_Str);
        int rolling_NO = Infos.singleton(mContext).getAddCommSN(DID_Str, 1);

        ContentValues value = new ContentValues();
        value.put("CommSeq_SN", rolling_NO);
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_STr},
                MyApp.mContext, false, value, "tbClientList");

        Request_SuspendRestore requestFlag = new Request_SuspendRestore(mContext, DID_Str, FID_STr, timestame, rolling_NO);
        PendingRequestMaker.singleton(mContext).put(requestFlag);
        // The service is started a second time, after the Request_SuspendRestore has been stored
        // with put.
        PendingRequestService.start(mContext);
    }

    public void Wifi_AddPassword(String DID_Str, String FID_STr, password_class pass, Context mContext){
        // The card ID sent is taken from pass.FID_Str, not from the FID_STr argument.
        comm_request.Wifi_Comm(DID_Str, pass.FID_Str, "AddPassWord", 0, 0, pass, null, mContext,"");
        PendingRequestService.start(mContext);
    }
    public void Wifi_AddPassword2(String DID_Str, String FID_STr, password_class pass, Context mContext){
        comm_request.Wifi_Comm(DID_Str, FID_STr, "AddPassword2", 0, 0, pass, null, mContext,"");
        PendingRequestService.start(mContext);
    }
    public void Wifi_UpdateClient2(String DID_Str, String FID_STr, password_class pass, Context mContext){
        comm_request.Wifi_Comm(DID_Str, FID_STr, "UpdateClient2", 0, 0, pass, null, mContext,"");
        PendingRequestService.start(mContext);
    }
    public void Wifi_CloneCard(String DID_Str, String FID_STr, Context mContext){
        comm_request.Wifi_Comm(DID_Str, FID_STr, "Clone_Card", 0, 0, null, null, mContext,"");
        PendingRequestService.start(mContext);
    }
    public void Wifi_TEST_INTERNET(String DID_Str, String FID_STr, password_class pass, Context mContext){
        comm_request.Wifi_Comm(DID_Str, FID_STr, "TEST_INTERNET", 0, 0, pass, null, mContext,"");
        PendingRequestService.start(mContext);
    }

    /**
     * Returns two entries, or null if encryption fails: first the 4-byte current time in
     * seconds, then the 32-byte encrypted block. key must decode from hex to at least 16 bytes,
     * or the copy below throws.
     */
    public ArrayList<byte[]> Prepare_OTA_Suspend(String DID_Str, String key, int RollingNum, boolean OpenClose) {
        // Client layout: bytes 0 to 3 hold the rolling number, 4 to 19 the first 16 key bytes, 20
        // the open or close flag (1 or 0), and 21 to 24 the current time in seconds. The 2 CRC
        // bytes follow at 25 and 26, and bytes 27 to 31 are F_INF's five zero bytes, making 32 in
        // total.
        ArrayList<byte[]> re = new ArrayList<>();
        byte[] F_INF = new byte[5];
        byte[] Client = new byte[25];

        byte[] RN = String_Byte.IntToBytes(RollingNum);
        byte[] Key = String_Byte.HextoByteArray(key);
        byte[] EndTimeByte = String_Byte.IntToBytes((int) (System.currentTimeMillis() / 1000));

        for (int i = 0; i < 4; i++) {
            Client[i] = RN[i];
        }
        for (int i = 0; i < 16; i++) {
            Client[i + 4] = Key[i];
        }
        if(OpenClose) {
            Client[20] = 1;
        }else{
            Client[20] = 0;
        }
        for (int i = 0; i < 4; i++) {
            Client[i + 21] = EndTimeByte[i];
        }

        // The CRC covers all 25 Client bytes, and only its first two bytes are kept.
        byte[] CRC = NDKactivity.CallCRC(Client);

        byte[] array_F = new byte[32];
        for (int ij = 0; ij < 25; ij++) {
            array_F[ij] = Client[ij];
        }
        for (int ji = 0; ji < 2; ji++) {
            array_F[ji + 25] = CRC[ji];
        }
        for (int ji = 0; ji < F_INF.length; ji++) {
            array_F[ji + 27] = F_INF[ji];
        }
        byte[] CipherC32 = new byte[32];
        // If encryption throws, the error is logged and null is returned.
        // Otherwise the first 32 bytes of the result are kept.
        try {
            // The encryption key is the lock's stored key from Infos. The key argument travels
            // only inside the block.
            byte[] RevC32 = NDKactivity.CallAesEncrypt(array_F, Infos.singleton().getDID_FID_Key(DID_Str));
            for (int i = 0; i < CipherC32.length; i++) {
                CipherC32[i] = RevC32[i];
            }

        } catch (Exception e) {
            new LogException(e);
            return null;
        }
        // EndTimeByte holds the same 4 bytes as Client bytes 21 to 24, so the caller also gets the
        // time unencrypted.
        re.add(EndTimeByte);
        re.add(CipherC32);
        return re;
    }
    /**
     * The target gateway is identified only by GatewayID in the request.
     */
    public void Wifi_AddLock_Gateway(String DID_Str, String FID_STr, password_class pass, String Gateway_ID, Context mContext){
        Gateway_RequestData request = new Gateway_RequestData();
        request.GatewayID = Gateway_ID;
        comm_request.Wifi_Comm(DID_Str, FID_STr, "AddLock_Gateway", 0, 0, pass, request, mContext, "");
        PendingRequestService.start(mContext);
    }
    /**
     * State is sent together with the gateway ID. Its values are read by the gateway builder.
     */
    public void Wifi_DeleteLock_Gateway(String DID_Str, String FID_STr, password_class pass, String Gateway_ID, String state, Context mContext){
        Gateway_RequestData request = new Gateway_RequestData();
        request.GatewayID = Gateway_ID;
        request.State = state;
        comm_request.Wifi_Comm(DID_Str, FID_STr,"DeleteLock_Gateway",0, 0, pass , request, mContext, "");
        PendingRequestService.start(mContext);
    }

    /**
     * A firmware update concerns only the gateway, so the lock and card IDs are empty strings and
     * no password is sent.
     */
    public void Gateway_FW_Update(String Gateway_ID, Context mContext){
        Gateway_RequestData request = new Gateway_RequestData();
        request.GatewayID = Gateway_ID;
        comm_request.Wifi_Comm("", "", "Gateway_FW_Update",0, 0,null , request, mContext, "");
        PendingRequestService.start(mContext);
    }
}
