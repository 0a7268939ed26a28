/*
 * Checks the app's local database through Infos, the store that sits over the tables
 * API_DBHelper.tableCreate builds. setUp runs before each test, fixes the device id, builds the
 * schema and then takes the Infos singleton, so that order has to hold. Each test writes rows for
 * locks and a client with fresh random ids, then reads them back through Infos getters, including
 * the values Infos derives from what was written. A lock that was never written must read back as
 * empty strings, zero or false, not as an error.
 */
package nfc.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import general.ssl.nfc.Call_SSL;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DB_OperationTest {
    // The app keeps one database helper for the process, so rows of other tests may be there too.
    private final String LOCK_A = newId(), LOCK_B = newId(), CLIENT = newId();
    /**
     * Taken in setUp only after tableCreate has run, so every test reads the same built store.
     */
    private Infos infos;

    @Before
    public void setUp() {
        // MyApp.onCreate has run for the manifest's application; the schema is built as at setup.
        Context ctx = RuntimeEnvironment.getApplication();
        // Fails early if the manifest's application class did not start, since the rest of setup
        // depends on MyApp.
        assertTrue(ctx instanceof MyApp);
        // Puts a fixed ANDROID_ID into secure settings before tableCreate, so every run of setup
        // sees the same device id.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Runs before each test, so it must cope with tables that earlier tests in this process
        // already created.
        API_DBHelper.tableCreate(ctx);
        infos = Infos.singleton();
    }

    @Test
    public void tableCreateBuildsSchemaAndFirstRows() {
        assertTrue(infos.IsTableWork("tbDeviceList"));
        assertTrue(infos.IsFieldExist("tbClientList", "AR_TimeStamp"));
        assertFalse(infos.IsFieldExist("tbParam", "NoSuchColumn"));
        assertTrue(infos.getIsPassword());
        assertTrue(infos.getIsBackup());
        // A 32-character value, the same length as a dash-free UUID from newId.
        assertEquals(32, infos.getSecurity_FID().length());
    }

    @Test
    public void rowsOfTwoLocksAndAClientReadBack() throws Exception {
        // Both are exactly 16 bytes, one AES block, so the stored key and the random value fill
        // whole fields.
        byte[] key = "DID_FID key 0123".getBytes(), rand = "RandomSimNO-abcd".getBytes();
        // The SIM-derived id is cut to 16 bytes so it can serve as the AES key in the next step.
        byte[] sid = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, rand), 16);
        // Stores the lock key as pairing does, encrypted with sid as the AES key; the
        // getDID_FID_Key check below expects Infos to get back the plain key from this value and
        // the stored random value.
        byte[] sdidKey = Arrays.copyOf(NDKactivity.CallAesEncrypt(key, sid), 16);
        // Lock A has a one-byte SN, a key, OTA flag "1", CommSN 5 and rolling number 3.
        appendLock(LOCK_A, "00", "Front", 5, 3, rand, sdidKey, "1");
        // Lock B has no random value or key, a two-byte SN "0005", OTA flag "0" and rolling number
        // 7, which gives the reads below something to contrast with.
        appendLock(LOCK_B, "0005", "", 9, 7, null, null, "0");
        infos.appendClientList(hex(LOCK_A), "Front", hex("0001"), "Alice", "Y", "", 1700000000000L, "Ally", "",
                "", "", "", hex(CLIENT), CLIENT, "O", null, null, null, 0L, 0L, "", "", "alice@example.org", "1",
                4, "1", "1", "2", "tbClientList");
        // Delete sequence 11 and delete rolling number 12 for lock A, read back by getDeleteSN and
        // getDeleteRollingNO.
        infos.appendNewSeqNO(LOCK_A, 11, 12, "tbNewSeqNO");

        assertEquals("Lock " + LOCK_A.substring(0, 4), infos.getLockNameByDID(LOCK_A));   // the name the rename writes, not the nickname
        assertEquals("Lock " + LOCK_B.substring(0, 4), infos.getLockNameByDID(LOCK_B));
        assertTrue(infos.IsAdmin(LOCK_A));
        assertFalse(infos.IsAdmin(LOCK_B));
        // SN bytes 00 05 come back as the four hex characters "0005".
        assertEquals(4, infos.getSN_Str(LOCK_B).length());
        // getAddCommSN adds to the stored CommSN: 5 + 3 = 8.
        assertEquals(8, infos.getAddCommSN(LOCK_A, 3));
        // Reads 8 rather than 5, so getAddCommSN also wrote the sum back.
        assertEquals(8, infos.getCommSN(LOCK_A));
        assertEquals(7, infos.getAdminRollingNO(LOCK_B));
        // The MAC is stored upper case but looked up in lower case, so the match must ignore case.
        assertEquals(LOCK_B, infos.GetDID_fromOriginalMAC(mac(LOCK_B).toLowerCase()));
        List<String> otaLocks = Arrays.asList(infos.getAll_OTA_Lock());
        // Only lock A was written with OTA flag "1".
        assertTrue(otaLocks.contains(LOCK_A) && !otaLocks.contains(LOCK_B));
        assertArrayEquals(key, infos.getDID_FID_Key(LOCK_A));
        assertEquals(11, infos.getDeleteSN(LOCK_A));
        assertEquals(12, infos.getDeleteRollingNO(LOCK_A));

        // The client's user name is the nickname "Ally"; the formal name "Alice" is read
        // separately.
        assertEquals("Ally", infos.getUserNameByFID(CLIENT));
        assertEquals("Alice", infos.getUserFormalNameByFID(CLIENT));
        assertEquals("alice@example.org", infos.GetEmailByFID(CLIENT));
        assertEquals("O", infos.getClientType(LOCK_A, CLIENT));
        assertEquals("2", infos.getAR_Type(LOCK_A, CLIENT));
        assertEquals(4, infos.getClientSeqNObyFID(LOCK_A, CLIENT));
        assertArrayEquals(new String[]{CLIENT}, infos.getFIDsByDID(LOCK_A));
    }

    @Test
    public void missingLockReadsAsEmpty() {
        // 32 hex 'f' characters, which no UUID-built id in these tests equals.
        String none = "ffffffffffffffffffffffffffffffff";
        assertFalse(infos.LockExist(none));
        assertEquals("", infos.getLockNameByDID(none));
        assertEquals("", infos.getFW_Version(none));
        assertFalse(infos.getClientSuspend(none, CLIENT).equals("1"));
        assertEquals(0, infos.getAdminRollingNO(none));
        assertEquals(0, infos.getFIDsByDID(none).length);
    }

    /**
     * Writes a device row named "Lock " plus the first four characters of the DID, with the MAC
     * built from the DID and CLIENT as owner; all other columns are fixed filler.
     */
    private void appendLock(String did, String sn, String nickName, int commSN, int rolling,
                            byte[] rand, byte[] sdidKey, String otaLock) {
        infos.appendDeviceList("Lock " + did.substring(0, 4), "", "Owner", MyApp.simNum, hex(did), hex(sn), rand,
                sdidKey, "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", "1.0.2", 0, CLIENT, "",
                nickName, "0", "", "", "", "", rolling, "melrato/odin/0000/00", "1", commSN, "", null, "", otaLock,
                "", mac(did).substring(6), mac(did), "", "1", 0, "1", "tbDeviceList");
    }

    /**
     * 32 lowercase hex characters, so each test instance gets lock and client ids that no earlier
     * row holds.
     */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String mac(String did) {
        // Takes the first 12 hex characters and puts a colon after each pair except the last, e.g.
        // "4a4b4c4d4e4f" becomes "4A:4B:4C:4D:4E:4F".
        return did.substring(0, 12).toUpperCase().replaceAll("(..)(?!$)", "$1:");
    }

    private static byte[] hex(String s) {
        return String_Byte.HextoByteArray(s);
    }
}
