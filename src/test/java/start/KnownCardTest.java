package start;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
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
import nfc.ota.ChooseClient_Activity;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.knowncard")   // a sandbox of its own: a fresh app process
public class KnownCardTest {
    @Test
    public void aCardSetAtOneLock_addedAsAKnownCardToAnother_reachesItAtItsSync() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Mo", "mo@example.com", "keeper-9");
        BleLock office = LockJobs.pairedLock(main, "F1A2B3C4", 0x11, 0x0c02, "Office");
        BleLock back = LockJobs.pairedLock(main, "E1A2B3C4", 0x12, 0x0c02, "Back");
        String officeDid = String_Byte.bytArrayToHex(office.did), backDid = String_Byte.bytArrayToHex(back.did);

        cardPage(main);                                 // Card, Next: the lock, and the card set at it
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        AppHost.click(row(page(main).getView(), "Office"));
        AppHost.click(main.findViewById(R.id.ipa_command));
        LockJobs.runUntil("the set-at-lock session", () -> main.findViewById(R.id.ipa_sync).isClickable());
        office.presentCard();
        AppHost.click(main.findViewById(R.id.ipa_sync));
        LockJobs.runUntil("the card at Office", () -> Infos.singleton().W_db_Open("Run",
                "select * from tbClientList where DID_Str=? and IsCard='C'", new String[]{officeDid}, main, true, null, "").getCount() > 0);
        LockJobs.runUntil("the sync's end", LockJobs::sessionOver);
        main.onBackPressed();

        cardPage(main);                                 // Card, a known card, the lock, Add Card
        AppHost.click(page(main).getView().findViewById(R.id.CardBtn));
        AppHost.click(page(main).getView().findViewById(R.id.listItemBG));
        AppHost.click(row(page(main).getView(), "Back"));
        AppHost.click(page(main).getView().findViewById(R.id.KnownCardBtn));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.negativeBtn));   // "Sync Needed": Close
        Thread.sleep(600);                  // a person's pace: the tabs take no tap within 500 ms of the last
        AppHost.click(main.findViewById(R.id.rl_Locks));
        LockJobs.runUntil("the lock list", () -> AppHost.texts(main).contains(main.getString(R.string.Logs)));
        View lockRow = row(main.getWindow().getDecorView(), "Back");
        while (lockRow.findViewById(R.id.img_sync) == null) lockRow = (View) lockRow.getParent();
        AppHost.click(lockRow.findViewById(R.id.img_sync));
        LockJobs.runUntil("the known card at Back", () -> Infos.singleton().W_db_Open("Run",
                "select * from tbClientList where DID_Str=? and ClientStatus='KnownCard'", new String[]{backDid}, main, true, null, "").getCount() == 0);
        Cursor card = Infos.singleton().W_db_Open("Run", "select SN_Str, FID_Str from tbClientList where DID_Str=? and IsCard='C'",
                new String[]{backDid}, main, true, null, "");
        card.moveToFirst();
        assertEquals("0001", card.getString(0));        // the SN Back gave it
        assertEquals(String_Byte.bytArrayToHex(office.cards.get(0)), card.getString(1));
        office.stop();
        back.stop();
    }

    /** Clients tab, +, client type Card. */
    private static void cardPage(QuaretorMain_1 main) throws Exception {
        AppHost.click(main.findViewById(R.id.rl_Clients));
        // the first tap claims the locks on the server; the page opens once they are claimed
        for (long end = System.currentTimeMillis() + 30000; !(page(main) instanceof ChooseClient_Activity) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing()) AppHost.click(shown.findViewById(R.id.positiveBtn));
            AppHost.click(main.findViewById(R.id.rightMenuBtn));
        }
        AppHost.click(page(main).getView().findViewById(R.id.ll_clientType));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.ll_card_choose));
    }

    /** The list row showing text. */
    private static View row(View v, String text) {
        if (v.getId() == R.id.listItemBG && shows((View) v.getParent(), text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static Fragment page(QuaretorMain_1 main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }
}
