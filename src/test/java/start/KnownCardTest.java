package start;

import static org.junit.Assert.assertEquals;
import static start.LockJobs.page;
import static start.CardAtLockTest.row;

import android.database.Cursor;
import android.view.View;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.knowncard")   // a sandbox of its own: a fresh app process
public class KnownCardTest {
    @Test
    public void aCardSetAtAKicLock_isStoredWithItsSNAndFID_andAddedAsAKnownCardOrCopiedReachesAnotherLock() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Mo", "mo@example.com", "keeper-9");
        BleLock office = LockJobs.pairedLock(main, "F1A2B3C4", 0x11, 0x0c02, "Office");   // KIC code locks: protocol 08 on
        BleLock back = LockJobs.pairedLock(main, "E1A2B3C4", 0x12, 0x0c02, "Back");
        CardAtLockTest.setCard(main, office, "Office");
        CardAtLockTest.assertCard(main, office, "0001", office.cards.get(0));   // its SN in two bytes, the FID after it

        LockJobs.clientType(main, R.id.ll_card_choose);                  // Card, a known card, the other lock, Add Card
        AppHost.click(page(main).getView().findViewById(R.id.CardBtn));
        AppHost.click(page(main).getView().findViewById(R.id.listItemBG));
        AppHost.click(row(page(main).getView(), "Back"));
        AppHost.click(page(main).getView().findViewById(R.id.KnownCardBtn));
        syncBack(main, back);
        CardAtLockTest.assertCard(main, back, "0001", office.cards.get(0));

        CardAtLockTest.setCard(main, office, "Office");     // a second card at Office; Copy Cards from Office to Back
        LockJobs.clientType(main, R.id.ll_card_choose);
        AppHost.click(page(main).getView().findViewById(R.id.SourceLockBtn));
        AppHost.click(row(page(main).getView(), "Office"));
        AppHost.click(row(page(main).getView(), "Back"));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn));
        syncBack(main, back);
        Cursor copy = Infos.singleton().W_db_Open("Run", "select FID_Str from tbClientList where DID_Str=? and SN_Str='0002'",
                new String[]{String_Byte.bytArrayToHex(back.did)}, main, true, null, "");
        assertEquals(true, copy.moveToFirst());     // the copied card, with the SN Back gave it
        assertEquals(String_Byte.bytArrayToHex(office.cards.get(1)), copy.getString(0));
        copy.close();
        Thread.sleep(600);
        AppHost.click(main.findViewById(R.id.rl_Clients));
        LockJobs.runUntil("the Users list", () -> AppHost.texts(main).contains("Office"));
        List<String> users = AppHost.texts(main);
        assertEquals(2, Collections.frequency(users.subList(users.indexOf("Back"), users.indexOf("Office")), "Delete"));   // both cards under Back
        office.stop();
        back.stop();
    }

    /** The Locks tab, Back's sync, until its known cards are sent and the sync ends. */
    private static void syncBack(QuaretorMain_1 main, BleLock back) throws Exception {
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.negativeBtn));   // "Sync Needed": Close
        Thread.sleep(600);                  // a person's pace: the tabs take no tap within 500 ms of the last
        AppHost.click(main.findViewById(R.id.rl_Locks));
        LockJobs.runUntil("the lock list", () -> AppHost.texts(main).contains(main.getString(R.string.Logs)));
        View lockRow = row(main.getWindow().getDecorView(), "Back");
        while (lockRow.findViewById(R.id.img_sync) == null) lockRow = (View) lockRow.getParent();
        AppHost.click(lockRow.findViewById(R.id.img_sync));
        LockJobs.runUntil("the known card at Back", () -> Infos.singleton().W_db_Open("Run", "select * from tbClientList where DID_Str=? and ClientStatus='KnownCard'",
                new String[]{String_Byte.bytArrayToHex(back.did)}, main, true, null, "").getCount() == 0 && LockJobs.sessionOver());
    }
}
