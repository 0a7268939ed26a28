/*
 * Checks that a refused client add removes only one pending row. Two C1 clients, F1 then F2, are
 * inserted for a fresh DID, and Pass_Response is given status 01. Only F2 is left pending, so F1,
 * the first inserted, is the one removed.
 */
package com.melrato.quaretor.data_handle;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.showMsg.MyHandler;

import java.util.UUID;

import nfc.api.API_DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class a_Passwrd_ClientTest {
    @Test
    public void failedAddDropsOnlyTheOldestPendingClient() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The Android ID and the tables are set up before any row is written.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        API_DBHelper.tableCreate(ctx);
        // A random DID keeps rows from other tests out of the count.
        String did = UUID.randomUUID().toString().replace("-", "");
        for (String fid : new String[]{"F1", "F2"})
            Infos.singleton().W_db_Open("Create", "INSERT INTO tbClientList (DID_Str, FID_Str, ClientStatus) VALUES (?, ?, 'C1')",
                    new String[]{did, fid}, ctx, false, null, "");
        // The handler is created with the DID, since Pass_Response below is given no DID of its
        // own.
        new MyHandler(ctx, null, "", did);

        // The lock refuses the new client (status byte 01).
        a_Passwrd_Client.Pass_Response(null, null, 0, null, ctx, new byte[]{0, 0, 0x01});

        // One remaining C1 row for this DID means that exactly one pending client was dropped.
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT FID_Str FROM tbClientList where DID_Str=? and ClientStatus='C1'",
                new String[]{did}, ctx, true, null, "");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("F2", c.getString(0));
        c.close();
    }
}
