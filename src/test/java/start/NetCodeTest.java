package start;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Pattern;

import cloud.CloudServer;
import nfc.ota.ChooseClient_Activity;
import quaretor.melrato.quaretor.netcode.Netcode_Setting;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.netcode")   // a sandbox of its own: a fresh app process
public class NetCodeTest {
    private static final String DID = "0c02aabbccddeeff0011223344556677";   // the catalogue's KIC code lock

    @Test
    public void aNetCodeAskedForAnAdministeredLock_isShown() throws Exception {
        CloudServer server = AppHost.start();
        QuaretorMain_1 main = AppHost.signUp(server, "Ann", "ann@example.com", "door-7");
        // a lock this phone paired (its sequence key kept) and synced (its net code parameter 06)
        Locks.adminLock(DID, "Shed", "1", "pkinnomercy/0c02/08/0a/03", "AA:BB:CC:DD:EE:0C");
        ContentValues paired = new ContentValues();
        paired.put("SeqHashKey", Locks.hex("00112233445566778899aabbccddeeff"));
        Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID}, main, false, paired, "tbDeviceList");
        Infos.singleton().appendModalParam(DID, Locks.hex("06"), "netcode", Locks.hex("01"), "0", "01", "tbModalParam");

        AppHost.click(main.findViewById(R.id.rl_Clients));
        // Add user: the first tap claims the lock on the server; the page opens once it is claimed
        for (long end = System.currentTimeMillis() + 30000; !(page(main) instanceof ChooseClient_Activity) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing()) AppHost.click(shown.findViewById(R.id.positiveBtn));
            AppHost.click(main.findViewById(R.id.rightMenuBtn));
        }
        AppHost.click(page(main).getView().findViewById(R.id.ll_clientType));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.ll_netcode_choose));
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        AppHost.click(page(main).getView().findViewById(R.id.listItemBG));   // the lock "Shed"
        assertTrue(page(main) instanceof Netcode_Setting);

        AppHost.click(page(main).getView().findViewById(R.id.SendBtn));
        Pattern code = Pattern.compile(".*\\b\\d{4} \\d{4}$");
        for (long end = System.currentTimeMillis() + 30000; !shows(main, code) && System.currentTimeMillis() < end; Thread.sleep(50))
            AppHost.settle();
        assertTrue(AppHost.texts(main).toString(), shows(main, code));
    }

    private static boolean shows(QuaretorMain_1 main, Pattern p) {
        for (String t : AppHost.texts(main)) if (p.matcher(t).matches()) return true;
        return false;
    }

    private static Fragment page(QuaretorMain_1 main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }
}
