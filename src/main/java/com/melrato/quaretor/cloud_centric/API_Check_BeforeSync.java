package com.melrato.quaretor.cloud_centric;

import android.content.ContentValues;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

/**
 * These methods act only on tbClientList rows whose AccessSync or SuspendSync is '2'.
 * Update_SyncDB moves such flags to '1' and Update_SyncDB_Result moves them to '0'.
 * SuspendCloudReport reports only rows still at '2', so it sees nothing after either of them has
 * run.
 */
public class API_Check_BeforeSync {

    /**
     * This function is call before sync
     * It modifies the "AccessSync" and "SuspendSync" of the DB for the clients of the targeted device
     * Replace all the states that field equals "2" to states that field equals "1"
     * @param DID_Str DID of the targeted device
     */
    public static void Update_SyncDB(String DID_Str) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("AccessSync", "1");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and (AccessSync='2') ", new String[]{DID_Str}, MyApp.mContext, false, values, "tbClientList");
        ContentValues values_Suspend = new ContentValues();
        values_Suspend.clear();
        values_Suspend.put("SuspendSync", "1");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SuspendSync='2') ", new String[]{DID_Str}, MyApp.mContext, false, values_Suspend, "tbClientList");
    }

    /**
     * This function supports operations when BPS status is "Cloud Centric"
     * This function goes into tbClientList and updates reports the Suspend status and Access Right status to BPS server.
     * @param DID_Str DID of the targeted device
     */
    public static void SuspendCloudReport(String DID_Str) {
        // Only enter if status is "Cloud Centric"
        if (Infos.singleton().IsCloudCentri()) {
            // Report Suspend status
            Cursor cSuspend = Infos.singleton().W_db_Open("Run", "select FID_Str, SuspendFlag from tbClientList where DID_Str= ? and (SuspendSync ='2')", new String[]{DID_Str}, MyApp.mContext, true, null, "");
            cSuspend.moveToFirst();
            // With no matching rows the loop runs zero times and nothing is reported.
            for (int i = 0; i < cSuspend.getCount(); i++) {
                String Finla_FID_Str = cSuspend.getString(0);
                String suspend_flag = cSuspend.getString(1);
                // A null flag or any value other than "1" is reported as a restore.
                if ((suspend_flag != null) && suspend_flag.equals("1")) {
                    new API_GetBPSClient.GetBPSClient_V2_Post(DID_Str, Finla_FID_Str, "suspend").run(); //suspend
                } else {
                    new API_GetBPSClient.GetBPSClient_V2_Post(DID_Str, Finla_FID_Str, "restore").run(); //restore
                }
                cSuspend.moveToNext();

            }
            cSuspend.close();
            // Report Access Right Change
            cSuspend = Infos.singleton().W_db_Open("Run", "select FID_Str from tbClientList where DID_Str= ? and (AccessSync ='2')", new String[]{DID_Str}, MyApp.mContext, true, null, "");
            cSuspend.moveToFirst();
            for (int i = 0; i < cSuspend.getCount(); i++) {
                String FID_Str = cSuspend.getString(0);
                new API_GetBPSClient.GetBPSClient_V2_Post(DID_Str, FID_Str, "update").run(); //update
                cSuspend.moveToNext();
            }
            cSuspend.close();

        }
    }

    /**
     * Report delete client to cloud
     * @param DID_Str the DID used for the current operation
     * @param FID_Str the FID used for the current operation
     */
    public static void DeleteCloudReport(String DID_Str, String FID_Str){
        // Outside cloud centric mode the deletion is not reported.
        if (Infos.singleton().IsCloudCentri()) {
            new API_GetBPSClient.GetBPSClient_V2_Post(DID_Str, FID_Str, "delete").run(); //delete
        }
    }

    /**
     * Moves AccessSync and SuspendSync from '2' to '0' for the device, where Update_SyncDB moves
     * them to '1'.
     */
    public static void Update_SyncDB_Result(String DID_Str) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("AccessSync", "0");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and (AccessSync='2') ", new String[]{DID_Str}, MyApp.mContext, false, values, "tbClientList");
        ContentValues values_Suspend = new ContentValues();
        values_Suspend.clear();
        values_Suspend.put("SuspendSync", "0");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SuspendSync='2') ", new String[]{DID_Str}, MyApp.mContext, false, values_Suspend, "tbClientList");
    }
}
