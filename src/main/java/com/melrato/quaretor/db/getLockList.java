/*
 * Reads the device list table into three parallel lists, one entry per distinct DID_Str, and both
 * stores the result in a static field and returns it.
 */
package com.melrato.quaretor.db;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

public class getLockList {
    /**
     * Index i in each list refers to the same row: the raw DID blob, its string form and its MAC.
     */
    public static class LockList {
        public ArrayList<byte[]> byte_DID = new ArrayList<>();
        public ArrayList<String> DID_Str = new ArrayList<>();
        public ArrayList<String> MAC_Str = new ArrayList<>();
    }

    public static LockList LockList_Data;

    public static LockList LockListData(Context m_Context) {
        // Each call replaces the shared holder, so references taken from an earlier call keep the
        // old lists.
        LockList_Data = new LockList();
        final String sql = "SELECT DID, DID_Str, MACID FROM tbDeviceList group by DId_Str";
        Cursor cur = Infos.singleton().W_db_Open("Run", sql, null, m_Context, true, null, "");
        cur.moveToFirst();
        // The loop runs getCount times; an empty table gives three empty lists.
        for (int i = 0; i < cur.getCount(); i++) {
            LockList_Data.byte_DID.add(cur.getBlob(0));
            LockList_Data.DID_Str.add(cur.getString(1));
            LockList_Data.MAC_Str.add(cur.getString(2));
            cur.moveToNext();
        }
        cur.close();
        return LockList_Data;
    }

}
