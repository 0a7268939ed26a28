/*
 * Turns device and client state in the local tbClientList and tbDeviceList tables into queued
 * over-the-air requests, and writes reply results back into those tables. Sync, confirm and delete
 * requests are built from rows read through Infos.W_db_Open and handed to PendingRequestMaker's
 * queue. The DB helpers update client rows matched by device id and hex-encoded client id. Flag
 * values written here, such as DeleteCheck '1', ClientStatus 'G' and IsCard 'O', are the ones
 * OTA_Screen_Clinet later filters on to choose clients for deletion, so the write and screen paths
 * must agree on them.
 */
package nfc.ota;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_ConfirmClient;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.model.request.Request_SyncClients;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class OTA_Sync {
    /**
     * Returns true whenever GlobalVar.OTA_Enable is off; when it is on, the result is simply
     * whether Infos reports registration.
     */
    public static boolean InOTA_Device(String DID_Str,Context mContext){
        if(GlobalVar.OTA_Enable){
            if(Infos.singleton(mContext).isRegistered()){return true;}
            else return false;
        }
        else return true;
    }
    public static void OTA_Sync_Client(Context mContext,String DID_Str,int RollingNO){
        // Queues a single sync request for one device; nothing is sent here, the pending-request
        // queue owns delivery.
        Request_SyncClients request=new Request_SyncClients(mContext,DID_Str, RollingNO);
        PendingRequestMaker.singleton(mContext).put(request);
    }
    public static void OTA_Check_Inherit(Context mContext,String DID_Str){
        // For each client id that Infos lists for this device, looks up its stored CommSeq_SN and
        // queues a confirm request carrying it.
        String[] data=Infos.singleton(mContext).getCheck_Inherit(DID_Str);
        for(int i=0;i<data.length;i++){
            Cursor mCursor= Infos.singleton().W_db_Open("Run","Select CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?",
                    new String[]{DID_Str , data[i]},mContext,true,null,"");
            // Defaults to 0 when no tbClientList row matches, so a client with no stored row is
            // still confirmed, with sequence 0.
            int comm=0;
            if(mCursor.getCount()>0){
               mCursor.moveToFirst();
               comm=mCursor.getInt(0);
            }
            // Closed inside the loop so that each client id's lookup releases its cursor before
            // the next query opens.
            mCursor.close();
           Request_ConfirmClient mConfirmClient=new Request_ConfirmClient(mContext,DID_Str,data[i],comm);
            PendingRequestMaker.singleton(mContext).put(mConfirmClient);
        }
    }
    public static void OTA_Check_One_Inherit(Context mContext,String DID_Str,String FID_Str){
        // Single-client form of OTA_Check_Inherit, using the same lookup and the same 0 default
        // when the row is missing.
        int comm=0;
        Cursor mCursor= Infos.singleton().W_db_Open("Run","Select CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?",
                new String[]{DID_Str , FID_Str},mContext,true,null,"");
        if(mCursor.getCount()>0){
            mCursor.moveToFirst();
            comm=mCursor.getInt(0);
        }
        mCursor.close();

        Request_ConfirmClient mConfirmClient=new Request_ConfirmClient(mContext,DID_Str,FID_Str,comm);
        PendingRequestMaker.singleton(mContext).put(mConfirmClient);
    }
    public static void OTA_ClientResponse(Context mContext,String DID_Str){
        Infos.singleton(mContext);
    }

    public static void OTA_Sync_Client_All_Lock(Context mContext){
        // Queues one sync request per device returned by getAll_OTA_Lock, each with that device's
        // own admin rolling number.
        String[] data=Infos.singleton(mContext).getAll_OTA_Lock();
        for(int i=0;i<data.length;i++) {
            int RollingNO=Infos.singleton(mContext).getAdminRollingNO(data[i]);
            Request_SyncClients request = new Request_SyncClients(mContext, data[i], RollingNO);
            PendingRequestMaker.singleton(mContext).put(request);
        }
    }
    public static void OTA_DB_Delete(String DID_Str,byte[] FID){
        ContentValues values = new ContentValues();
        // Client ids are matched as hex text in FID_Str, so the raw bytes are converted before
        // building the where-clause.
        String FID_String=String_Byte.bytArrayToHex(FID);
        values.put("DeleteCheck", "1");
        values.put("ClientStatus", "E");
        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_String}, MyApp.mContext, false, values, "tbClientList");

        // Cleared so the device-table update sets only NeedDel_Sync and does not carry the client
        // columns into tbDeviceList.
        values.clear();
        values.put("NeedDel_Sync", "1");
        Infos.singleton().W_db_Open("Update","DID_Str=? ",new String[]{DID_Str},MyApp.mContext, false, values, "tbDeviceList");
    }

    public static void OTA_DB_InserEmail(String DID_Str, byte[] FID, String Email){
        boolean changed = false;
        ContentValues values = new ContentValues();
        String FID_String=String_Byte.bytArrayToHex(FID);
        Cursor oCursor= Infos.singleton().W_db_Open("Run","select IsCard, Email from tbClientList where DID_Str= ? and FID_Str= ?",
                new String[]{DID_Str , FID_String},MyApp.mContext,true,null,"");
        // No matching client row means nothing to update; the cursor is closed on this early
        // return as well.
        if(!oCursor.moveToFirst()) { oCursor.close(); return; }
        // IsCard null or "Q" sets both ClientStatus "1" and IsCard "O"; "O" leaves the row as is;
        // any other value only switches IsCard to "O".
        if(oCursor.getString(0) != null && !oCursor.getString(0).equals("Q")) {
            if(oCursor.getString(0).equals("O")) {
                // already marked as "O", nothing to change
            } else {
                values.put("IsCard", "O");
                changed = true;
            }
        } else {
            values.put("ClientStatus", "1");
            values.put("IsCard", "O");
            changed = true;
        }
        // Email is replaced only when a stored value exists and differs; a row whose stored Email
        // is null keeps it null.
        if(oCursor.getString(1) != null && !oCursor.getString(1).equals(Email)) {
            values.put("Email", Email);
            changed = true;
        }
        // The update runs only if some column changed, so a row already at IsCard "O" with the
        // same Email causes no write.
        if(changed)
            Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_String}, MyApp.mContext, false, values, "tbClientList");
        oCursor.close();

    }

    /**
     * FID here is already the hex string stored in FID_Str, unlike the byte[] ids other methods
     * convert; a null result throws on the switch, and an unlisted value changes nothing.
     */
    public static void OTA_DB_InheritResult(ConfirmClientResult mConfirmClientResult, String DID_Str, String FID){
        ContentValues values = new ContentValues();
        Cursor oCursor;
        switch(mConfirmClientResult){
            case CLIENT_REPLY_THAT_HE_IS_CLIENT:
                values.put("IsCard","O");
                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID}, MyApp.mContext, false, values, "tbClientList");
                break;
            case CLIENT_REPLY_THAT_HE_IS_NOT_CLIENT:
                oCursor= Infos.singleton().W_db_Open("Run","select IsCard, CommSeq_SN from tbClientList where DID_Str= ? and FID_Str= ?",
                        new String[]{DID_Str , FID},MyApp.mContext,true,null,"");
                // Writes only when the row exists. Setting DeleteCheck "1" and IsCard "O" makes it
                // eligible for OTA_Screen_Clinet's "All" query, which does not exclude
                // ClientStatus 'G'.
                if(oCursor.getCount()>0) {
                    oCursor.moveToFirst();
                    values.put("ClientStatus", "G");
                    values.put("IsCard", "O");
                    values.put("DeleteCheck", "1");
                    Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID}, MyApp.mContext, false, values, "tbClientList");
                }
                oCursor.close();
                break;
            case SERVER_REPLY_THAT_HE_IS_NOT_REGISTERED:
                values.put("IsCard", "M");
                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID}, MyApp.mContext, false, values, "tbClientList");
                break;
        }
    }

    /**
     * Mode selects the rows: "All" takes every device whose tbDeviceList Otp1 is '1', "DID" one
     * device, "FID" one client id. Each row not deleted ('D'/'E') and flagged DeleteCheck '1' gets
     * a delete request queued and is passed to DeleteClientFromFID.
     */
    public static void OTA_Screen_Clinet(byte[] FID, String DID_Str, String Mode, int AddProgess,Context mContext){
        Infos mAPIs=Infos.singleton(mContext);
        String Sql="";
        String FID_Str="";
        String[] SqlArgs=null;
        if(Mode.equals("All"))
            Sql="Select DID_Str, FID, Email FROM tbClientList where ClientStatus <> 'D' and ClientStatus <> 'E' and DeleteCheck='1' and IsCard='O' and  DID_Str in (select DID_Str from tbDeviceList where Otp1='1')";
        else if(Mode.equals("DID")) {
            Sql="Select DID_Str, FID, Email FROM tbClientList where ClientStatus <> 'D' and ClientStatus <> 'E' and ClientStatus <> 'G' and DeleteCheck='1' and DID_Str= ?";
            SqlArgs=new String[]{DID_Str};
        }
        else if(Mode.equals("FID")){
            FID_Str=String_Byte.bytArrayToHex(FID);
            // The hex id is embedded in the SQL text, so SqlArgs stays null for this mode.
            Sql="Select DID_Str, FID, Email FROM tbClientList where ClientStatus <> 'D' and ClientStatus <> 'E' and ClientStatus <> 'G' and DeleteCheck='1' and FID_Str=\'"+FID_Str+"\'";
        }

        Cursor oCursor = Infos.singleton().W_db_Open("Run",Sql,SqlArgs, mContext,true,null,"");
        if(oCursor.getCount()>0) {
            int count= oCursor.getCount();
            oCursor.moveToFirst();
            String DB_Email=oCursor.getString(2);
            for(int i=0;i<oCursor.getCount();i++) {
                // The same OTA_CommSN is given to both the queued delete request and
                // DeleteClientFromFID, so the two share one sequence number per row.
                int OTA_CommSN = mAPIs.getAddCommSN(oCursor.getString(0),1);
                int RollingNO = mAPIs.getAdminRollingNO(oCursor.getString(0));

                // The log line records the caller's DID_Str and FID_Str, which stays empty outside
                // "FID" mode, next to this row's sequence and rolling numbers.
                file_stream.writeText_continue("Info1","delete_sync.txt","DID_Str: "+DID_Str+", FID: "+FID_Str+", RollingNO: "+Integer.toString(RollingNO)+",  OTA_CommSN: "+Integer.toString(OTA_CommSN)+"\n",true);

                Request_DeleteClient delete = new Request_DeleteClient(mContext,oCursor.getString(0), oCursor.getBlob(1), OTA_CommSN, RollingNO);
                PendingRequestMaker.singleton(mContext).put(delete);

                OTA_Data_Process.DeleteClientFromFID(oCursor.getString(0), oCursor.getBlob(1), mContext,AddProgess, OTA_CommSN,false);
                oCursor.moveToNext();
            }
        }
        oCursor.close();
    }
}
