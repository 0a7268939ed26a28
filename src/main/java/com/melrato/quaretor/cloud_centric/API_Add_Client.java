/*
 * Registers a new client for the connected device on the server, then records that client locally.
 * Add_Client posts the device DID, client email, type, message and one of two access-right
 * payloads with the stored token. On a 200 reply it reads the FID, name, TID key and serial from
 * the returned JSON and hands them to UpdateDB. UpdateDB replaces the client row for that device
 * and email, then refreshes sync flags. It also stores an encrypted temporary credential built
 * from a slice of the connection credential, and rewrites the access-right tables.
 * AddClient_V2_Post runs Add_Client on a worker thread and blocks until it returns.
 */
package com.melrato.quaretor.cloud_centric;

import android.content.ContentValues;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.P2P_Activity;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

import org.json.JSONObject;

/**
 * post and dumpResult are inherited from Base; the instance only carries the connection credential
 * so that a successful reply can be passed to UpdateDB.
 */
public class API_Add_Client extends Base {

    /**
     * The credential of current connecting read head
     */
    private byte[] unencryptedCredential;

    /***
     * Constructs an API to add a client under the BPS server
     * @param unencryptedCredential the credential used for current BLE connection
     */
    public API_Add_Client(byte[] unencryptedCredential){
        // UpdateDB reads bytes 0..15 as the DID and then bytes 23..38 or 25..64, so the array
        // needs at least 39 bytes, or 65 for a code lock device.
        this.unencryptedCredential = unencryptedCredential;
    }

    /**
     * This function post BPS/ add_client message to BPS server
     * @param Pass_data Data, including (access rights, email, c_type, message) to be sent to server in order to add a private key client
     * @param pk_codelock "codelock" to send the code lock access rights, otherwise the private key access rights are sent
     * @return Results from BPS server
     */
    public String Add_Client(Data_Add_Client.Add_Client_V2_Data Pass_data, String pk_codelock) {
        // Get Token for authenticate the post
        String Token = Infos.singleton().getToken();
        // Construct Push Data
        Map data = new HashMap();
        data.put("DID", Pass_data.DID_Str);
        data.put("client_email", Pass_data.Client_Email);
        data.put("client_type", Pass_data.Client_Type);
        // The match is exact and case-sensitive; any other value, such as "CodeLock", sends the
        // private key rights, and a null value throws here.
        if (pk_codelock.equals("codelock")){
            data.put("access_right", Pass_data.AR_Data_CodeLock);
        }else{
            data.put("access_right", Pass_data.AR_Data_PK);
        }
        data.put("message", Pass_data.Message);
        // Post to server
        Https.SimpleHttpResponse response = post("/api/client/add/", Token, data);
        // The response may be null, so the null case is tested first below, before any branch
        // reads response fields.
        Result result = dumpResult(response, HttpURLConnection.HTTP_OK);
        // Parse the resulting JSON
        String JSON_Result = "";

        // No response at all yields an empty string rather than null.
        if(response == null){
            JSON_Result = "";
        }else if(result == Result.SUCCESS){
            try{
                Map<String, Object> map = new HashMap<>();
                // The reply must hold a "client" object with a nested "account"; auto_FID,
                // DID_TID_Key and DID_FID_SN come from client and name from account.
                JSONObject temp_json = new JSONObject(response.data);
                temp_json = temp_json.getJSONObject("client");
                JSONObject account = temp_json.getJSONObject("account");
                Map<String, Object> account_map = Json_Handle.jsonToMap(account);
                Map<String, Object> temp_map = Json_Handle.jsonToMap(temp_json);
                // A missing key makes get return null and toString throw, which lands in the catch
                // and returns the raw body instead of "Success".
                String FID_Str = temp_map.get("auto_FID").toString();
                String name = account_map.get("name").toString();
                String DID_TID_Key = temp_map.get("DID_TID_Key").toString();
                String str_DID_FID_SN = temp_map.get("DID_FID_SN").toString();
                // Update DB
                UpdateDB(unencryptedCredential, FID_Str, Pass_data.Client_Email, str_DID_FID_SN, name, DID_TID_Key, Integer.toString(Pass_data.Client_Type), "F");
                // "Success" is set only after UpdateDB returns without throwing.
                JSON_Result = "Success";
            }catch (Exception e){
                JSON_Result = response.data;
            }
        }else{
            // For a failed request the status message is returned when it contains "NOT FOUND" or
            // "CONFLICT", for example a 409 whose message contains "CONFLICT"; any other failure
            // returns the response body.
            if(response.statusMessage.contains("NOT FOUND")) {
                JSON_Result = response.statusMessage;
            }
            else if(response.statusMessage.contains("CONFLICT")) {
                JSON_Result = response.statusMessage;
            }else{
                JSON_Result = response.data;}
        }
        return JSON_Result;
    }

    /**
     * Create an API instance and post add_client API to BPS server, which is executed on a new thread
     * @param Pass_data Data, including (access rights, email, c_type, message) to be sent to server in order to add a private key client
     * @return Success or failure message
     */
    public static String AddClient_V2_Post(final Data_Add_Client.Add_Client_V2_Data Pass_data, final String pass_pk_codelock, final byte[] pass_unencryptedCredential){
        ExecutorService threadPool = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
        Future future = threadPool.submit(new Callable() {
            public String call() {
                return new API_Add_Client(pass_unencryptedCredential).Add_Client(Pass_data, pass_pk_codelock);
            }
        });
        String Results="";

        try{
            // get blocks the caller until Add_Client finishes, so the call is synchronous. An
            // interrupt or an exception inside the task is logged and "" is returned.
            Results = (String) future.get();

        }catch (Exception e) {
            new LogException(e);
        }
        return Results;
    }

    /**
     * Updates the DB with the client that was added on the BPS server,
     * including its temp credential and access rights.
     */
    public static void UpdateDB(byte[] unencryptedCredential, final String FID_Str, final String Email, String str_DID_FID_SN, String Name, String DID_TID_Key, String Client_Type, String client_status) {

        // Get DID that is currently connected
        final byte[] byte_DID_Str = new byte[16];
        // The first 16 credential bytes are the device DID; its hex form keys every table touched
        // below.
        for (int i = 0; i < 16; i++) {
            byte_DID_Str[i] = unencryptedCredential[i];
        }
        final String DID_Str = String_Byte.bytArrayToHex(byte_DID_Str);

        // Throws if the device has no SN
        Infos.singleton().getSN_Str(DID_Str).length();

        //Add New Client record in tbClientList
        byte[] byte_DID_FID_SN = String_Byte.HextoByteArray(str_DID_FID_SN);

        byte[] AccessData;
        // The same flag picks both the access block taken from the credential (40 bytes from
        // offset 25, or 16 bytes from offset 23) and, further down, which access-right table is
        // rewritten.
        boolean is_codelock = (new ParamConvert(MyApp.mContext).IsCodeLock(DID_Str));
        if (is_codelock) {
            AccessData = new byte[40];
            for (int i = 0; i < 40; i++) {
                AccessData[i] = unencryptedCredential[i + 25];
            }
        } else {
            AccessData = new byte[16];
            for (int i = 0; i < 16; i++) {
                AccessData[i] = unencryptedCredential[i + 23];
            }
        }

        Infos INF = Infos.singleton(MyApp.mContext);

        // The index is looked up before the delete below removes the old row, and it is passed to
        // appendClientList for the new row.
        final int Client_Idx = INF.getClientSeqNObyFID(DID_Str, FID_Str);

        INF.getCommSN(DID_Str);

        String SN_Str_CloudCentric = "1";
        // A tbDeviceList row for this DID is required: with none, the column reads at 182 and 231
        // fail. The cursor stays open until the end for those reads.
        Cursor cDev = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{DID_Str}, MyApp.mContext, true, null, "");
        cDev.moveToFirst();
        // Re-encoding the parsed serial gives the SN string that the tbPRC_TID delete matches.
        final String finalSN_Str = String_Byte.bytArrayToHex(byte_DID_FID_SN);
        final byte[] Final_byte_FID_Str = String_Byte.HextoByteArray(FID_Str);

        file_stream.writeText_continue("Info1", "Response_delete.txt",
                "SavePRC_DB, DID_Str: " + DID_Str + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

        // Remove original private key
        Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList where DID_Str=? and Email=? ", new String[]{DID_Str, Email}, MyApp.mContext, false, null, "");
        // Together with the delete above, the client row for this device and email is replaced
        // rather than duplicated. It carries the status flag, the FID as both bytes and hex, the
        // client index and the type.
        Infos.singleton().appendClientList(cDev.getBlob(5), cDev.getString(2), byte_DID_FID_SN, Name, "Y", "", System.currentTimeMillis(), "", "", "", "", client_status, Final_byte_FID_Str, FID_Str, "O", null, null, null, 0, 0, "", "", Email, "F", Client_Idx, SN_Str_CloudCentric, "1", Client_Type, "tbClientList");

        // Mark Unread
        ContentValues values = new ContentValues();
        // Only this device's rows whose SN is '00' or '0000' are flagged unread.
        String Whr_str = "DID_Str= ? and (SN_Str='00' or SN_Str='0000')";
        String[] Whr_array = new String[]{DID_Str};
        values.put("Unread", "1");
        Infos.singleton().W_db_Open("Update", Whr_str, Whr_array, MyApp.mContext, false, values, "tbClientList");

        values.clear();
        // When no client row of the device has DeleteCheck set, the sum is 0 and the device's
        // NeedDel_Sync flag is cleared.
        Cursor cSum = Infos.singleton().W_db_Open("Run", "SELECT SUM(DeleteCheck) FROM tbClientList where DID_Str=?", new String[]{DID_Str}, MyApp.mContext, true, null, "");
        cSum.moveToFirst();
        if (cSum.getCount()>0 && cSum.getInt(0)==0) {
            values.clear();
            values.put("NeedDel_Sync", "0");
            Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, MyApp.mContext, false, values, "tbDeviceList");
        }
        cSum.close();

        byte[] DID_FID_Key = null;
        // A failed key lookup is only logged; the key stays null and the encryption below then
        // goes to its catch.
        try {
            DID_FID_Key = INF.getDID_FID_Key(DID_Str);
        } catch (Exception e) {
            new LogException(e);
        }

        byte[] Final_TempTID = String_Byte.HextoByteArray(DID_TID_Key);

        // The credential is built from the access block and the TID key bytes returned by the
        // server.
        byte[] Credential = P2P_Activity.CredentialData(AccessData, Final_TempTID, null, DID_Str, INF);
        // Stays null if encryption fails; the credential is then not stored
        byte[] Encrypt_Credential = null;
        try {
            // copyOf fixes the stored length at 48 bytes, truncating longer output or zero-padding
            // shorter output.
            Encrypt_Credential = Arrays.copyOf(NDKactivity.CallAesEncrypt(Credential, DID_FID_Key), 48);
        } catch (Exception e) {
            new LogException(e);
        }

        values.clear();
        // Without an encrypted credential the existing temp_Credential value is left alone, but
        // TempTID is still written.
        if (Encrypt_Credential != null) {
            values.put("temp_Credential", Encrypt_Credential);
        }
        values.put("TempTID", Final_TempTID);
        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, values, "tbClientList");
        Cursor cCredential = Infos.singleton().W_db_Open("Run", "SELECT temp_Credential FROM tbClientList where DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");
        cCredential.moveToFirst();

        byte[] byteEncrypt_Credential = cCredential.getBlob(0);

        // Remove the old temp Credential & TID record
        String Sql_PRC = "Delete FROM tbPRC_TID where DID_Str= '" + String_Byte.bytArrayToHex(cDev.getBlob(5)) + "' and SN_Str= '" + finalSN_Str + "'";
        Infos.singleton().W_db_Open("Delete", Sql_PRC, null, MyApp.mContext, false, null, "");
        cCredential.close();
        // The setting string is read before the delete at 244 removes the rows with an empty
        // DID_Str. It is the last matching row, or "" when there is none.
        Cursor cSetting = Infos.singleton().W_db_Open("Run", "SELECT SettingStr FROM tbAccessRight where DID_Str='' and SN_Str=''", null, MyApp.mContext, true, null, "");
        cSetting.moveToLast();
        String SettingStr = "";
        if (cSetting.getCount() > 0)
            SettingStr = cSetting.getString(0);
        cSetting.close();
        if (is_codelock) {
            // Blank-DID rows and the rows for this DID and FID are removed before Byte40ToDB
            // writes the 40-byte block.
            Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight_4Byte where DID_Str='' or (DID_Str= ? and FID_Str=?) ", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
            new AccessRight_4byte().Byte40ToDB(AccessData, DID_Str, FID_Str, byte_DID_FID_SN);
        } else {
            Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight where DID_Str='' or (DID_Str= ? and FID_Str=?) ", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
            AccessRight.ByteToDBAccess(AccessData, new byte[]{}, DID_Str, FID_Str, byte_DID_FID_SN, SettingStr);
        }
        cDev.close();
        // The static temp buffers of both access-right classes are reset after the write.
        AccessRight_4byte.temp_AccessData =null;
        AccessRight.temp_AccessData =null;
    }
}
