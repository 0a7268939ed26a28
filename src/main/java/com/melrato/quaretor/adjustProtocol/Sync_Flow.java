/*
 * Two helpers for the sync exchange: one hands a lock's sync reply to Sync_Response1 and, when the
 * log range ends at 0 with a positive start, saves that start as the device's LogSN; the other
 * turns a BLE frame into an NFC message.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.Sync_Response;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class Sync_Flow {


    /**
     * Exceptions from Sync_Response1 or the update are logged, not rethrown; the LogSN update
     * matches the row by device and current FID.
     */
    public static void Sync_FlowAdjust(byte[] Sync, byte[] DID, int LogBegin, int Logend, Context context)
    {
        String DID_Str =String_Byte.bytArrayToHex(DID);
        Cursor Client_cs = Infos.singleton().W_db_Open("Run", "select JoinTime from tbClientList where DID_Str=? and FID_Str= ? ", new String[]{DID_Str,Infos.singleton().getFid()}, context, true, null, "");
        Client_cs.moveToFirst();
        if (Client_cs.getCount() > 0)
            MyApp.mSDF.format(new Date(Client_cs.getLong(0)));
        try {
            Sync_Response.Sync_Response1(Sync, DID, false);
            if (Logend == 0) {
                if (LogBegin > 0)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("LogSN", Integer.toString(LogBegin));
                    Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,Infos.singleton().getFid()}, context, false, cv, "tbDeviceList");
                }
            }
        }catch (Exception e){
            new LogException(e);

        }
        Client_cs.close();


    }

    /**
     * Drops the 4-byte BLE head, then puts the two Pro bytes and the rest behind a MIME prefix
     * whose length excludes those two bytes. Byte 2 is then raised by 2, keeping only the low
     * byte: 0x30 becomes 0x32, 0xFF becomes 0x01. Input shorter than 4 bytes throws.
     */
    public static byte[] BLE_To_NFC(byte[]BLE,byte[] Pro)
    {
        int BLE_HeadLen =4;
        int BLELen = BLE.length-BLE_HeadLen;
        byte[] Tra = new byte[BLELen];
        for(int j=0;j<Tra.length;j++)
            Tra[j] =BLE[j+4];
        byte[] NewMimeType = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,Tra.length);
        BigInteger.valueOf(Tra.length).toByteArray();
        byte[] nfc = IsoDep_Access.NDEF_data(NewMimeType,IsoDep_Access.NDEF_data(new byte[]{Pro[0],Pro[1]},Tra));
        byte[] nfc_data2 = BigInteger.valueOf(nfc[2]+2).toByteArray();
        nfc[2] = nfc_data2[nfc_data2.length - 1];
        return  nfc;
    }
}
