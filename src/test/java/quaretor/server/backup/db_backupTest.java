/*
 * Checks that the backup reader turns local lock rows into createLock items for upload. It builds
 * the database, sets the account FID, and writes two locks whose keys are stored as pairing stores
 * them. getData loads tbDeviceList into the static Convert_collect list, and CreateLock turns each
 * selected row into a lock item for BackupUploader. The upload items are serialized to JSON and
 * checked field by field. Because the database lives for the whole process, rows from other tests
 * are filtered out by DID before any item is built.
 */
package quaretor.server.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.quaretor.backup.BackupUploader;

import java.util.Arrays;
import java.util.UUID;

import general.ssl.nfc.Call_SSL;

import nfc.api.API_DBHelper;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class db_backupTest {

    @Test
    public void twoLocalLocksGoUpAsLockItems() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        API_DBHelper.tableCreate(ctx);
        // The FID is set before the locks are written, because newLock stores getFid as the owner.
        Infos.singleton().setFid("00112233445566778899aabbccddeeff");
        // The rolling numbers 3 and 7 let the checks below tell the two items apart by their roll
        // field.
        String front = newLock("Front", 3), back = newLock("Back", 7);

        db_backup backup = new db_backup(ctx);
        // The static upload count is reset so that counts left from earlier runs in this process
        // are not carried into getData.
        db_backup.Total_UpQty = 0;
        backup.getData("tbDeviceList", "tbDeviceList", "");
        // getData has filled this static list, so it can be read only after that call.
        Convert_collect.CollectList local = Convert_collect.get_CollectList;
        BackupUploader uploader = new BackupUploader(ctx, false, false);
        // Rows of other tests' locks stay in the process's database; only these two are built.
        for (int i = 0; i < local.tbDeviceList.size(); i++)
            if (local.tbDeviceList.get(i).DID_Str.equals(front) || local.tbDeviceList.get(i).DID_Str.equals(back))
                uploader.createLock(backup.CreateLock(local, i, 100 + i));

        // Items are read through their JSON form, as they would be sent.
        JsonArray items = JsonParser.parseString(Json.toString(uploader.mItems)).getAsJsonArray();
        assertEquals(2, items.size());
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            String did = item.getAsJsonObject("lock").get("DID").getAsString();
            assertEquals("createLock", item.get("op").getAsString());
            assertEquals(did.equals(front) ? "Front" : "Back", item.getAsJsonObject("lock").get("name").getAsString());
            // roll carries the rolling number each lock was written with.
            assertEquals(did.equals(front) ? 3 : 7, item.getAsJsonObject("lock").get("roll").getAsInt());
            // The admin entry's auto_DID is the lock's own DID.
            assertEquals(did, item.getAsJsonObject("admin").get("auto_DID").getAsString());
            assertEquals("00112233445566778899aabbccddeeff", item.getAsJsonObject("admin_account").get("FID").getAsString());
            // No client rows were written for either lock, so no item carries a client.
            assertNull(item.get("client"));
        }
    }

    private static String newLock(String name, int rolling) throws Exception {
        // The lock's key kept as pairing stores it: encrypted under the SIM-derived id.
        byte[] rand = "RandomSimNO-abcd".getBytes();
        // The SIM-derived id is cut to one 16-byte AES key.
        byte[] sid = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, rand), 16);
        // The name plus " key 0123456789" gives a distinct plain key for each lock, and it is
        // stored encrypted under sid.
        byte[] key = Arrays.copyOf(NDKactivity.CallAesEncrypt((name + " key 0123456789").getBytes(), sid), 16);
        String did = UUID.randomUUID().toString().replace("-", "");
        // MAC of the first 12 hex characters, upper case, with a colon after each pair except the
        // last.
        String mac = did.substring(0, 12).toUpperCase().replaceAll("(..)(?!$)", "$1:");
        Infos.singleton().appendDeviceList(name, "", "Owner", MyApp.simNum, String_Byte.HextoByteArray(did),
                String_Byte.HextoByteArray("00"), rand, key, "", "", "", "", "", "", "0", "", "", "", "", "", "",
                "", "", "", "1.0.2", 0, Infos.singleton().getFid(), "", "", "0", "", "", "", "", rolling,
                "melrato/odin/0000/00", "1", 1, "", null, "", "1", "", mac.substring(6), mac, "", "1", 0, "1",
                "tbDeviceList");
        // The random DID lets the caller pick this row out among other tests' rows.
        return did;
    }
}
