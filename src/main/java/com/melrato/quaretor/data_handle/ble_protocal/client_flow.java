/*
 * Builds the client-side packets for registration, session authentication, suspend or restore, and
 * access-data updates. Payloads come from Client_Register or Auth_data. Most paths set
 * GlobalVar.ActMode to the step name and put the output of ByteWrape.BLE_Send in
 * GlobalVar.Transfer_byte. ImTID_DeviceNormal also moves a pending device record from
 * tbtemp_DeviceList into tbDeviceList and returns the session key.
 */
package com.melrato.quaretor.data_handle.ble_protocal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.data_handle.Client_Register;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_DB_Check_Write;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Interface;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class client_flow {

    public client_flow() {
    }

   public void IsTID_Flow(byte[] ResponseIN, String DID_Str, Context context){
       byte[] AdminData = null;
        try {
           // A failure here is only logged, and AdminData then reaches BLE_Send as null.
           AdminData = Client_Register.PreRegisterData(ResponseIN, DID_Str, context );
        } catch (Exception e) {
            new LogException(e, "");
        }
       GlobalVar.ActMode = "Register_Client";
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(AdminData);
    }

    /**
     * @return SKey
     */
   public byte[] ImTID_DeviceNormal(String DID_Str, byte[] ResponseIN, Context context){
       byte[] SKey = null;
       byte[] AuthFinish_code = null;
       byte[] didBytes = String_Byte.HextoByteArray( DID_Str );
       ContentValues CV = new ContentValues();
       String SQLDel;
       // SELECT * means the blob columns are read by position 2, 3 and 4, so this code depends on
       // the column order of tbtemp_DeviceList.
       String SQL = "Select * FROM tbtemp_DeviceList where DID_Str= ?";
       Cursor cr = Infos.singleton().W_db_Open("Run", SQL, new String[]{DID_Str}, MyApp.mContext, true, null,"");
       if(cr.getCount()>0){
           // When several temp rows exist for the device, only the last one is copied, and
           // EnablePIN is reset to empty in tbDeviceList.
           cr.moveToLast();
           CV.put("SDID_FID_Key",cr.getBlob(2));
           CV.put("DID_FID_SN", cr.getBlob(3));
           CV.put("DID_Key_RandomSimNO", cr.getBlob(4));
           CV.put("EnablePIN", "");
           Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str},
                   context, false, CV, "tbDeviceList");
           try{
               // The session key is derived from the device's response before the finish code is
               // built, since that code needs it. If derivation throws, SKey stays null and null
               // is returned.
               SKey = IsoDep_Interface.AuthRespose(ResponseIN, "Response",
                       false, context, true, true );
           }catch (Exception e){
               new LogException(e, "ImTID_DeviceNormal");
           }
           String User_Name = Infos.singleton().getUserName();
           try {
               AuthFinish_code = Auth_data.AuthFinishCode( GlobalVar.ActionCode_lock,
                       SKey, User_Name, didBytes, 0, context);
           } catch (Exception e) {
               new LogException(e, "ImTID_DeviceNormal");
           }
           GlobalVar.ActMode = "AuthFinish";
           GlobalVar.Transfer_byte = ByteWrape.BLE_Send(AuthFinish_code);
           // All temp rows for the device are deleted after the finish packet is queued.
           SQLDel = "Delete FROM tbtemp_DeviceList where DID_Str= ?";
           Infos.singleton().W_db_Open("Delete", SQLDel, new String[]{DID_Str}, context, false, null,"");
       }else{
           // With no pending temp record nothing is sent. ActMode still becomes AuthFinish,
           // Admin_Client is cleared in tbPRC_TID, and null is returned.
           GlobalVar.ActMode = "AuthFinish";
           CV = new ContentValues();
           CV.put("Admin_Client", "");
           Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str},
                   context, false, CV, "tbPRC_TID");
       }
       cr.close();
       return SKey;
   }

    /**
     * 此bipass被suspend或restore
     */
   public void Suspend_Restore(String mode, byte[] AdminReg_getdata, String DID_Str){
        byte[] AdminUpdate = new byte[]{};
        // Only the exact mode OTA_Update passes true to Suspend_IN and sets Continue_AR_Update;
        // any other mode passes false, and a null mode would throw.
        byte[] addSuspta = API_DB_Check_Write.Check_ClientSuspend(DID_Str);
       if(mode.equals("OTA_Update")) {
           AdminUpdate = Client_Register.Suspend_IN(AdminReg_getdata, DID_Str, addSuspta, true);
           BLE_UpdateData.Continue_AR_Update = true;
       }else{
           AdminUpdate = Client_Register.Suspend_IN(
                   AdminReg_getdata, DID_Str, addSuspta, false);
       }

       GlobalVar.ActMode = "Suspend_Client";
       GlobalVar.Transfer_byte = ByteWrape.BLE_Send(AdminUpdate);
    }

    /**
     * 設定modify
     */
   public void Update_OTA(byte[] responseIN, byte[] otpdata, String DID_Str, Context context){

       byte[] AdminUpdate = null;
       try {
           // A failure is only logged, and AdminUpdate then reaches BLE_Send as null.
           AdminUpdate = Client_Register.UpdateAccessDataIn(responseIN,
                   otpdata, DID_Str, context);
       } catch (Exception e){
           new LogException(e, "Update_OTA");
       }
       GlobalVar.ActMode = "Update_Client";
       GlobalVar.Transfer_byte = ByteWrape.BLE_Send(AdminUpdate);
   }
}
