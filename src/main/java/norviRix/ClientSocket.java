package norviRix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.melrato.ble.quaretor.MyApp;

import general.ssl.nfc.RSA_Encrypt;

import java.util.Arrays;
import java.util.UUID;

import nfc.api.API_PRCProcess;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.ndk.fun.NDKactivity;
import ralroRio.nfc.AppSetupActivity;

//Client
//NFC 收到 Admin 的 MAC + UUID 後, 以藍牙 RFCOMM 連上 ServerSocket 交換 PRC 資料

/**
 * The client side of the phone-to-phone key hand-over. The admin phone pushes its Bluetooth MAC
 * (17 characters) and a fresh UUID (36 characters) over NFC; this phone connects to that service
 * and answers ServerSocket step by step:
 * "start"+own RSA public key, then "stat3"+the admin's session key under the admin's public key
 * with this phone's FID, name and "Go", then "stat5"+the verdict on the key it got in "stat4".
 */
public class ClientSocket {
    private static final int PUBKEY_LEN = 94;     // RSA 512 public key
    private static final int SESSION_LEN = 64;    // RSA 512 cipher block
    private final AppSetupActivity activity;
    private CommThread comm;

    public ClientSocket(AppSetupActivity activity, String mData) {
        this.activity = activity;
        final String mac = mData.substring(0, 17);
        final UUID uuid = UUID.fromString(mData.substring(17));
        MyApp.InP2P = true;
        new Thread() {
            public void run() {
                BluetoothSocket socket = null;
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    adapter.cancelDiscovery();
                    socket = adapter.getRemoteDevice(mac).createInsecureRfcommSocketToServiceRecord(uuid);
                    socket.connect();
                    comm = new CommThread(socket, ClientSocket.this);
                    comm.start();
                    comm.write(API_PRCProcess.P2P_ClientRandom());
                } catch (Exception e) {
                    new LogException(e, "ClientSocket");
                    if (comm == null && socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    Finish("PRC_BT_Fail");
                }
            }
        }.start();
    }

    /**
     * One message from ServerSocket; its first five bytes say which step it is.
     */
    void Receive(byte[] data) {
        String stat = new String(Arrays.copyOf(data, Math.min(5, data.length)));
        try {
            if (stat.equals("stat2")) {
                API_PRCProcess.AdminPubKey = RSA_Encrypt.ConvertPublicKeyToKey(Arrays.copyOfRange(data, 5, 5 + PUBKEY_LEN));
                API_PRCProcess.AdminSessionKey = RSA_Encrypt.decrypt(
                        Arrays.copyOfRange(data, 5 + PUBKEY_LEN, 5 + PUBKEY_LEN + SESSION_LEN), API_PRCProcess.ClientPriKey);
                comm.write(API_PRCProcess.P2P_ClientSendAddminSession(API_PRCProcess.AdminSessionKey, "Go"));
            } else if (stat.equals("stat4")) {
                String rest = new String(data, 5, data.length - 5);
                if (rest.equals("PRC_Duplicate")) {
                    Finish("PRC_Duplicate");
                    return;
                }
                byte[] prc_TID = NDKactivity.CallAesDecrypt(API_PRCProcess.AdminSessionKey, Arrays.copyOfRange(data, 5, data.length));
                String result = API_PRCProcess.PRC_TID_Transfer(prc_TID);
                // The admin side reads a 13-character verdict
                String verdict = (result == null) ? "PRC_Client_NG" : result;
                comm.write(API_PRCProcess.ClientSendFinal(verdict.getBytes()));
                Finish(verdict);
            }
        } catch (Exception e) {
            new LogException(e, "ClientSocket.Receive");
            Finish("PRC_BT_Fail");
        }
    }

    private void Finish(final String status) {
        if (comm != null)
            comm.cancel(status);
        GlobalVar.ErrorStatus = status;
        MyApp.InP2P = false;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.ShowInfo(status, false, null, false);
            }
        });
    }
}
