/*
 * Pairs a lock and simulates two NFC taps of the phone on it. The first tap must open the lock
 * without the operation-issue note, and the second must add exactly one row to the lock's log
 * table. The row count is taken right after pairing, so the final assertion counts only what the
 * taps bring.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import stubs.lock.BleLock;
import stubs.lock.NfcLock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcLock.class, instrumentedPackages = "sandbox.nfctap")   // a sandbox of its own: a fresh app process
public class NfcTapTest {

    @Test
    public void aTapOnAPairedLock_opensIt_andTheNextTapSyncsItsLog() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Ivy", "ivy@example.com", "strike-7");
        BleLock lock = LockJobs.pairedLock(main, "0A1B2C3D", 0x07, 0x0a01, "Back door");
        // The log table is named from the lock's device id in hex, so each lock's records are read
        // from a table of their own.
        String logs = "select * from tbLog_" + String_Byte.bytArrayToHex(lock.did);
        int synced = Infos.singleton().W_db_Open("Run", logs, null, main, true, null, "").getCount();

        tap(lock);
        assertTrue(lock.unlocked);
        assertFalse(AppHost.texts(AppHost.top()).contains(main.getString(R.string.Tran_operation_issue_title)));
        tap(lock);          // its sync brings the lock's record of the first tap's opening
        // For example, with 3 rows stored after pairing, 4 are expected after the second tap.
        assertEquals(synced + 1, Infos.singleton().W_db_Open("Run", logs, null, main, true, null, "").getCount());
        lock.stop();
    }

    /** The phone held to the lock: Android dispatches NDEF_DISCOVERED to the launcher activity. */
    static void tap(BleLock lock) {
        Intent tap = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(NfcAdapter.EXTRA_TAG, NfcLock.tag(lock))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{NfcLock.message(lock)});
        // The intent's type is the MIME type of the message's first record, which is what an
        // NDEF_DISCOVERED filter for a MIME record matches on.
        tap.setType(NfcLock.message(lock).getRecords()[0].toMimeType());
        RuntimeEnvironment.getApplication().startActivity(tap);
        AppHost.settle();
    }
}
