/*
 * Checks that a card client added at a lock over Bluetooth ends up in tbClientList with the serial
 * number the lock gave and the card's FID, and that suspending it leaves it flagged for the lock's
 * next sync. setCard drives the add-card screens, then waits first on the database row and then on
 * the end of the session; assertCard reads the stored row back. row and shows find a list row by
 * its displayed text, which setCard uses to pick the lock by name.
 */
package start;

import static start.LockJobs.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.cardatlock")   // a sandbox of its own: a fresh app process
public class CardAtLockTest {

    @Test
    public void aCardSetAtTheLock_isStoredWithItsSNAndFIDAtTheNextSync() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Hal", "hal@example.com", "tumbler-2");
        BleLock lock = LockJobs.pairedLock(main, "F6A7B8C9", 0x06, 0x0a01, "Office");   // protocol 07
        setCard(main, lock, "Office");
        // The FID compared is the first card the BleLock holds after presentCard.
        assertCard(main, lock, "01", lock.cards.get(0));          // its SN in one byte at protocol 07

        Thread.sleep(600);          // Users, the lock's Actions, Suspend All, twice: the second asks the server about no phone client
        AppHost.click(main.findViewById(R.id.rl_Clients));
        // Two rounds, each waiting for the please-wait text to go before the next tap, so the
        // second Suspend All starts only after the first has finished.
        for (int i = 0; i < 2; i++) {
            AppHost.click(main.findViewById(R.id.img_act_lock));
            AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.ll_suspend_all));
            LockJobs.runUntil("no wait dialog", () -> !AppHost.texts(main).contains(main.getString(R.string.please_wait)));
        }
        Cursor card = Infos.singleton().W_db_Open("Run", "select SuspendFlag, SuspendSync from tbClientList where DID_Str=? and IsCard='C'",
                new String[]{String_Byte.bytArrayToHex(lock.did)}, main, true, null, "");
        card.moveToFirst();
        // Both columns are read as strings and joined, so "1 1" means SuspendFlag and SuspendSync
        // are each 1; moveToFirst relies on the single card row that assertCard confirmed.
        assertEquals("suspended, to be sent at the lock's sync", "1 1", card.getString(0) + " " + card.getString(1));
        card.close();
        lock.stop();
    }

    /** Clients tab, +, client type Card, Next, the lock, set at lock; the card held to it and the sync. */
    static void setCard(QuaretorMain_1 main, BleLock lock, String name) throws Exception {
        LockJobs.clientType(main, R.id.ll_card_choose);
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        // row() returns null when no row shows the name, and click then fails with a
        // NullPointerException.
        AppHost.click(row(page(main).getView(), name));
        assertFalse("the card page shows no code button", AppHost.texts(main).contains(main.getString(R.string.code_add)));
        AppHost.click(main.findViewById(R.id.ipa_command));
        // Waits for the sync button to turn clickable, which this test treats as the set-at-lock
        // session being ready.
        LockJobs.runUntil("the set-at-lock session", () -> main.findViewById(R.id.ipa_sync).isClickable());
        // Counts the lock's cards before presenting one, so the database wait below looks for more
        // rows than that, e.g. at least one row when held is 0.
        int held = lock.cards.size();
        lock.presentCard();
        AppHost.click(main.findViewById(R.id.ipa_sync));
        LockJobs.runUntil("the card's client row", () -> Infos.singleton().W_db_Open("Run", "select * from tbClientList where DID_Str=? and IsCard='C'",
                new String[]{String_Byte.bytArrayToHex(lock.did)}, main, true, null, "").getCount() > held);
        LockJobs.runUntil("the sync's end", LockJobs::sessionOver);
        // Leaves the add flow so the caller continues from the main screen.
        main.onBackPressed();
    }

    /** The lock holds one card, stored with the SN it gave and the card's FID. */
    static void assertCard(QuaretorMain_1 main, BleLock lock, String sn, byte[] fid) {
        // Exactly one card row must exist for the lock's DID, with the SN compared as stored text
        // and the FID as the hex of the given bytes.
        Cursor card = Infos.singleton().W_db_Open("Run", "select SN_Str, FID_Str from tbClientList where DID_Str=? and IsCard='C'",
                new String[]{String_Byte.bytArrayToHex(lock.did)}, main, true, null, "");
        assertEquals(1, card.getCount());
        card.moveToFirst();
        assertEquals(sn, card.getString(0));
        assertEquals(String_Byte.bytArrayToHex(fid), card.getString(1));
        card.close();
    }

    /** The list row showing text. */
    static View row(View v, String text) {
        // Matches the row background by id, then searches its parent for the text, since the label
        // may sit beside the background rather than inside it; the first match in depth-first
        // order wins.
        if (v.getId() == R.id.listItemBG && shows((View) v.getParent(), text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        // True when any TextView in the subtree shows exactly this text, whether or not it is
        // shown on screen.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
