package start;

import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.robolectric.Robolectric;

import java.util.Arrays;

import general.ssl.nfc.Call_SSL;
import nfc.api.API_DBHelper;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/** What the lock pages stand on in tests: a page host like the main screen's, and locks this phone administers. */
public final class Locks {

    /** A FragmentActivity with the realtabcontent that pages go into, the head bar and the local schema. */
    public static FragmentActivity pageHost() {
        FragmentActivity fa = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(fa);
        content.setId(R.id.realtabcontent);
        fa.setContentView(content);
        QuaretorMain_1.ll_head = new LinearLayout(fa);
        Settings.Secure.putString(fa.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        API_DBHelper.tableCreate(fa);
        return fa;
    }

    /** A lock this phone administers, its key kept as pairing keeps it: encrypted under the SIM-derived id. */
    public static void adminLock(String did, String name, String fwStatus, String mimeType, String mac) throws Exception {
        byte[] rand = ("RandomSimNO-" + did.substring(0, 4)).getBytes();
        byte[] sid = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, rand), 16);
        byte[] key = Arrays.copyOf(NDKactivity.CallAesEncrypt(("DID_FID key " + did.substring(0, 4)).getBytes(), sid), 16);
        Infos.singleton().appendDeviceList(name, "", "Owner", MyApp.simNum, hex(did), hex("00"), rand, key, "", "", "",
                "", "", "", fwStatus, "", "", "", "", "", "", "", "", "", "1.0.2", 0, "", "", "", "0", "", "", "", "", 1,
                mimeType, "1", 1, "", null, "", "0", "", mac.substring(9), mac, "", "1", 0, "1", "tbDeviceList");
    }

    public static byte[] hex(String s) {
        return String_Byte.HextoByteArray(s);
    }
}
