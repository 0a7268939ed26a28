/*
 * Reads and writes parameter 4d of a lock in tbModalParam. GetParam asks GetParam.IsSync whether
 * the parameter is synced, and SetParam stores a one-byte value with ParamSync set to "1".
 */
package com.melrato.quaretor.full_sync;

import android.content.ContentValues;

import quaretor.param.GetParam;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Param_FullSync {

        public boolean GetParam(String DID_Str){
        String P4D = "4d";
        GetParam gGetParam = new GetParam();
        return gGetParam.IsSync(DID_Str, P4D);
    }

    public void SetParam(String DID_Str, int val){
        ContentValues args = new ContentValues();
        byte[] BIN = new byte[1];
        // Only the low 8 bits of val are kept; for example, 300 stores 0x2C (44).
        BIN[0] = (byte)val;
        args.put("Value", BIN);
        args.put("Value_Str", String_Byte.bytArrayToHex(BIN));
        args.put("ParamSync", "1");
        String P4D = "4d";
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[]{DID_Str, P4D}, MyApp.mContext, false, args, "tbModalParam");
    }
}
