/*
 * Assembles byte commands and a credential record that the phone sends to a client device during
 * OTA setup, reading device, TID and security rows through the Infos database helper. Two keys are
 * used: a session AES key, and the per-device FID key from Infos. The session key is recovered by
 * decrypting a stored blob with the first 16 bytes of an SID derived from the SIM number and the
 * device serial. Each builder fills fixed offsets in a byte array. When GlobalVar.DeviceProtocol
 * is 5 or more, it adds AES-encrypted credentials built by P2P_Activity from the client challenge
 * or the shared AccessRight.temp_AccessData.
 */
package nfc.ota;

import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.P2P_Activity;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.API_MimeTypeParse;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class API_OTA_Prepare {


    /**
     * Builds the encrypted TID command for the client.
     *
     * @param DID                      device ID
     * @param in                       incoming data from client, challenge code
     * @return                         TID command to client, or null if DID is empty or has no TID record
     */
    public static byte[] Pass_OTA_TID_toClient(String DID, Infos infos, byte[] in, Context ctx) throws Exception {

        // The single 0xFF flag is written at offset 49 of the command.
        byte[] bt_mandatory_verbose = new byte[1];
        bt_mandatory_verbose[0] = (byte) 0xFF;

        Cursor TIDcc = null;
        byte[] TID_Str = new byte[11], SN_Str;
        // An empty or null DID yields null before any database access.
        if ("".equals(DID) || DID == null) return null;
        try {
            // Column 50 of the tbDeviceList row supplies the TID placed at the end of the command;
            // a query or read failure is logged, the cursor closed and null returned.
            TIDcc = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{DID}, MyApp.mContext, true, null, "");
            TIDcc.moveToFirst();
            TID_Str = TIDcc.getString(50).getBytes();

        } catch (Exception e) {
            new LogException(e, "Pass_OTA_TID_toClient");
            if (TIDcc != null) TIDcc.close();
            return null;
        }
        Cursor dvcc = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=?  ", new String[]{DID}, MyApp.mContext, true, null, "");
        dvcc.moveToFirst();

        int len1 = 0, len2 = 0, len3 = 0;
        // Lengths are byte counts, in the platform default charset, of the strings in columns 1 to
        // 3; each is stored as a single length byte before its string.
        if (TIDcc.getCount() > 0) {
            len1 = TIDcc.getString(1).getBytes().length;    // Master_DefNM_len
            len2 = TIDcc.getString(2).getBytes().length;    // Master_IP_len
            len3 = TIDcc.getString(3).getBytes().length;    // Last_OTA_Server_len
        }
        Cursor fdcc = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbSecurity", null, MyApp.mContext, true, null, "");
        fdcc.moveToFirst();
        // Security_Key stays empty when tbSecurity has no row, but the later 16-byte copies need a
        // key of at least 16 bytes.
        byte[] Security_Key = new byte[0];
        if (0 != fdcc.getCount()) {
            Security_Key = fdcc.getBlob(1);
        }

        SN_Str = TIDcc.getBlob(7);
        byte[] sSID = Call_SSL.GetSID(MyApp.simNum, SN_Str);


        // Session key: the first 16 bytes of the SID, derived from the SIM number and the serial
        // blob in column 7, decrypt the stored key blob in column 8.
        byte[] AES_KEY = AESencrypt.AES_Decrypt(Arrays.copyOf(sSID, 16), TIDcc.getBlob(8));

        // The challenge is encrypted here with the session key, before AES_KEY is replaced by the
        // FID key below, so in_E and the later credential use different keys when the FID lookup
        // succeeds.
        byte[] in_E = NDKactivity.CallAesEncrypt(in, AES_KEY);                     // Encrypt incoming NONCE

        if (dvcc.getCount() > 0) {
            // Base size: 65 fixed bytes, the raw and encrypted challenge, and the 11-byte TID.
            int Total_len = 65 + in.length + in_E.length + 11;

            // Credential slot size is the challenge length plus 22, padded to a multiple of 16;
            // e.g. an 8-byte challenge gives 30, rounded up to 32.
            int sz = in.length + 4 + 16 + 2;  //2:0x80 0x00, 4:C0 C1 C2 C3

            // round up to a multiple of the AES block size
            if (sz % 16 > 0) sz = ((sz / 16) + 1) * 16;

            int CREDENTIAL_LEN = 4;                     //credential len

            // The final array holds 100 + len1 + len2 + len3 + in.length + in_E.length + sz bytes,
            // which ends exactly at the last TID byte written below, so the protocol 5 path fills
            // it completely; below protocol 5 the credential and TID tail stay zero.
            Total_len += CREDENTIAL_LEN;
            // after encrypt sending data
            byte[] in_Cmd = new byte[Total_len + len1 + len2 + len3 + CREDENTIAL_LEN + 16 + sz];

            // Offsets 0 to 47 take the first 16 bytes of tbPRC_TID columns 1, 2 and 3; each blob
            // must hold at least 16 bytes.
            for (int i = 0; i < 16; i++)
                in_Cmd[i] = dvcc.getBlob(1)[i];

            for (int i = 0; i < 16; i++)
                in_Cmd[i + 16] = dvcc.getBlob(2)[i];

            for (int i = 0; i < 16; i++)
                in_Cmd[i + 32] = dvcc.getBlob(3)[i];

            // the FID key replaces the session key when it is available
            try {
                AES_KEY = infos.getDID_FID_Key(DID);
            } catch (Exception e) {
                new LogException(e);
            }
            // DEC_Data is column 2 decrypted with whichever key AES_KEY holds after the FID
            // lookup.
            byte[] DEC_Data = dvcc.getBlob(2);
            DEC_Data = NDKactivity.CallAesDecrypt(AES_KEY, DEC_Data);
            boolean is_4_sn = (Infos.singleton().getSN_Str(DID).length() == 4);

            dvcc.getBlob(4);

            // Both branches pick the same byte for offset 48: index 1 of a two-byte column 4
            // value, otherwise index 0.
            if (is_4_sn) {
                if (dvcc.getBlob(4).length == 2) {
                    in_Cmd[48] = dvcc.getBlob(4)[1];
                } else {
                    in_Cmd[48] = (dvcc.getBlob(4)[0]);
                }
            } else if (dvcc.getBlob(4).length == 2) {
                in_Cmd[48] = dvcc.getBlob(4)[1];
            } else {
                in_Cmd[48] = dvcc.getBlob(4)[0];
            }
            in_Cmd[49] = bt_mandatory_verbose[0];         // mandatory_verbose

            // From offset 50 the layout is len1, Master_DefNM, len2, Master_IP, the 16-byte
            // Security_Key, len3, Last_OTA_Server, then the 4-byte column 37 value; with all three
            // strings empty that value lands at offsets 69 to 72.
            in_Cmd[50] = (byte) len1;                        // Master_DefNM_Len
            for (int i = 0; i < len1; i++) {
                in_Cmd[i + 51] = TIDcc.getString(1).getBytes()[i];  // Master_DefNM
            }

            in_Cmd[51 + len1] = (byte) len2;        // Master_IP len
            for (int i = 0; i < len2; i++) {
                in_Cmd[i + 52 + len1] = TIDcc.getString(2).getBytes()[i];   // Master_IP
            }

            for (int i = 0; i < 16; i++) {
                in_Cmd[i + 52 + len1 + len2] = Security_Key[i];     // Security_Key
            }

            in_Cmd[68 + len1 + len2] = (byte) len3;             // Last_OTA_Server_len
            byte[] temp = TIDcc.getString(3).getBytes();

            for (int i = 0; i < len3; i++) {
                in_Cmd[i + 69 + len1 + len2] = TIDcc.getString(3).getBytes()[i];
            }

            byte[] LTS = String_Byte.IntToBytes(TIDcc.getInt(37));
            for (int i = 0; i < 4; i++) {
                in_Cmd[69 + len1 + len2 + len3 + i] = LTS[i];
            }

            // TempData is a copy of the raw challenge, used for the plain echo and as input to the
            // credential.
            byte[] TempData = new byte[in.length];

            for (int i = 0; i < in.length; i++) {
                TempData[i] = in[i];
            }

            // After the 73 + len1 + len2 + len3 byte header come the encrypted challenge, the raw
            // challenge and the Security_Key a second time.
            for (int i = 0; i < in_E.length; i++) {
                in_Cmd[3 + 70 + len1 + len2 + len3 + i] = in_E[i];
            }


            for (int i = 0; i < in.length; i++) {
                in_Cmd[3 + 70 + len1 + len2 + len3 + in_E.length + i] = TempData[i];
            }


            for (int i = 0; i < 16; i++) {
                in_Cmd[3 + 70 + len1 + len2 + len3 + in_E.length + TempData.length + i] = Security_Key[i];
            }

            Cursor cc = Infos.singleton().W_db_Open("Run", "SELECT MimeType FROM tbDeviceList where DID_Str=?", new String[]{DID}, MyApp.mContext, true, null, "");
            cc.moveToFirst();
            cc.close();

            // Protocol 5 and later append the credential and TID and replace offsets 16 to 47.
            if (GlobalVar.DeviceProtocol >= 5) {
                DEC_Data = NDKactivity.CallAesDecrypt(AES_KEY, dvcc.getBlob(2));
                // The credential is built from the challenge and decrypted column 2, encrypted
                // with AES_KEY, then cut or zero-padded to sz bytes to fit its slot.
                byte[] Credential = P2P_Activity.CredentialData(TempData, DEC_Data, null, DID, infos);
                Credential = NDKactivity.CallAesEncrypt(Credential, AES_KEY);
                Credential = Arrays.copyOf(Credential, sz);
                for (int i = 0; i < Credential.length; i++) {
                    in_Cmd[3 + 70 + len1 + len2 + len3 + in_E.length + TempData.length + 16 + i] = Credential[i];
                }

                // TID_Str must hold at least 11 bytes here.
                for (int i = 0; i < 11; i++) {
                    in_Cmd[3 + 70 + len1 + len2 + len3 + in_E.length + TempData.length + 16 + i + Credential.length] = TID_Str[i];
                }
                SecureRandom sr = new SecureRandom();
                byte[] rn = new byte[16];

                sr.nextBytes(rn);

                // Offsets 16 to 31 become DEC_Data encrypted under a fresh random 16-byte key rn,
                // and offsets 32 to 47 carry rn itself, replacing the copies of columns 2 and 3
                // written earlier.
                byte[] key = NDKactivity.CallAesEncrypt(DEC_Data, rn);     //encrypt then copy to data array.
                for (int i = 0; i < 16; i++) {
                    in_Cmd[i + 16] = key[i];
                }

                for (int i = 0; i < 16; i++) {
                    in_Cmd[i + 32] = rn[i];
                }

            }

            // All three cursors are closed on both branches; the early return above closes only
            // TIDcc.
            TIDcc.close();
            dvcc.close();
            fdcc.close();
            return in_Cmd;
        } else {
            TIDcc.close();
            dvcc.close();
            fdcc.close();
            return null;
        }
    }

    /**
     * Builds a fixed 152-byte access-right command. Bytes 0 to 3 hold the column 37 value. Bytes 4
     * to 19 hold AccessRight.temp_AccessData encrypted with the session key, 20 to 35 the same
     * data in plain form, and 36 to 51 the first 16 bytes of column 5. From protocol 5, bytes 52
     * to 99 and 100 to 147 hold the encrypted credential and TID credential, each cut or padded to
     * 48 bytes. Bytes 148 to 151 stay zero.
     */
    public static byte[] OTA_AccessRight_toClient(String DID, byte[] device_conn_Str_bt, byte[] in, Context context) throws Exception {
        byte[] CHK_Str = null;

        if ("".equals(DID) || DID == null) return null;
        Cursor cc = null;
        try {
            cc = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{DID}, context, true, null, "");
            cc.moveToFirst();
            if (cc.getCount() > 0) {
                CHK_Str = cc.getBlob(5);
            }
        } catch (Exception e) {
            new LogException(e, "OTA_AccessRight_toClient");
            if (cc != null) cc.close();
            CHK_Str = null;
            return null;
        }
        // CHK_Str stays null when no row matches the DID, so null is returned.
        if (CHK_Str == null) {
            cc.close();
            return null;
        }
        byte[] cmdStr = new byte[152];

        byte[] Server_Time = String_Byte.IntToBytes(cc.getInt(37));
        for (int l = 0; l < 4; l++) {
            cmdStr[l] = Server_Time[l];
        }
        // Same session key derivation as the TID command, from columns 7 and 8.
        byte[] AES_KEY = AESencrypt.AES_Decrypt(Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, cc.getBlob(7)), 16), cc.getBlob(8));

        // Copying the shared AccessRight buffer fixes the 16 bytes used for both the encrypted and
        // plain copies.
        byte[] temp_AccessData = new byte[16];
        for (int j = 0; j < 16; j++) {
            temp_AccessData[j] = AccessRight.temp_AccessData[j];
        }

        byte[] Result = Arrays.copyOf(NDKactivity.CallAesEncrypt(temp_AccessData, AES_KEY), 16);
        for (int j = 0; j < 16; j++) {
            cmdStr[j + 4] = Result[j];
        }

        for (int j = 0; j < 16; j++) {
            cmdStr[j + 16 + 4] = temp_AccessData[j];
        }

        for (int j = 0; j < 16; j++) {
            cmdStr[j + 32 + 4] = CHK_Str[j];
        }


        // The device MimeType is parsed through API_MimeTypeParse before the credentials are
        // built.
        Cursor devcc = Infos.singleton().W_db_Open("Run", "SELECT MimeType FROM tbDeviceList where DID_Str=?", new String[]{DID}, context, true, null, "");
        devcc.moveToFirst();
        if (devcc.getCount() > 0) {
            API_MimeTypeParse.ParseMimeType(devcc.getString(0), DID, context);
        }
        devcc.close();

        if (GlobalVar.DeviceProtocol >= 5) {

            // The connection bytes in hex serve as the initial TID for the TID credential.
            String initial_TID = String_Byte.bytArrayToHex(device_conn_Str_bt);
            Infos infos = Infos.singleton(context);

            byte[] Credential = P2P_Activity.CredentialData(temp_AccessData, null, device_conn_Str_bt, DID, infos);
            byte[] CredentialTID = P2P_Activity.TID_Credential(temp_AccessData, DID, initial_TID, infos);

            byte[] CredentialEnc = Arrays.copyOf(NDKactivity.CallAesEncrypt(Credential, AES_KEY), 48);
            byte[] CredentialTIDEnc = Arrays.copyOf(NDKactivity.CallAesEncrypt(CredentialTID, AES_KEY), 48);

            for (int j = 0; j < 48; j++) {
                cmdStr[j + 4 + 16 + 16 + 16] = CredentialEnc[j];
            }
            for (int j = 0; j < 48; j++) {
                cmdStr[j + 4 + 16 + 16 + 16 + 48] = CredentialTIDEnc[j];
            }
        }
        cc.close();
        return cmdStr;
    }

    /**
     * Returns a Credential record instead of bytes, encrypting with the FID key rather than the
     * session key.
     */
    public static Credential OTA_AR_toClient_Cred(String DID, byte[] device_conn_Str_bt, String initial_TID_Code, Context context) throws Exception {
        Infos infos = Infos.singleton(context);
        String initial_TID = String_Byte.bytArrayToHex(device_conn_Str_bt);
        byte[] temp_AccessData = new byte[16];

        for (int j = 0; j < 16; j++) {
            temp_AccessData[j] = AccessRight.temp_AccessData[j];
        }

        byte[] Fid_key = null;
        try {
            // A failed lookup is logged and passed on to the caller.
            Fid_key = infos.getDID_FID_Key(DID);
        } catch (Exception e) {
            new LogException(e, "OTA_AR_toClient_Cred");
            throw e;
        }

        AccessRight AR = new AccessRight(context);
        // Credentials use the access data masked by AR_Portion_mask, while dec_access_right below
        // records the unmasked copy.
        byte[] access = AR.AR_Portion_mask(temp_AccessData);
        byte[] Credential = P2P_Activity.CredentialData(access, null, device_conn_Str_bt, DID, infos);
        byte[] CredentialTID = P2P_Activity.TID_Credential(access, DID, initial_TID, infos);

        byte[] CredentialEnc = Arrays.copyOf(NDKactivity.CallAesEncrypt(Credential, Fid_key), 48);
        byte[] CredentialTIDEnc = Arrays.copyOf(NDKactivity.CallAesEncrypt(CredentialTID, Fid_key), 48);

        byte[] DID_TID_KEY = new byte[16];

        // Bytes 20 to 35 of the encrypted TID credential are taken, then encrypted again with the
        // FID key and cut to 16 bytes.
        for (int i = 0; i < DID_TID_KEY.length; i++) {
            DID_TID_KEY[i] = CredentialTIDEnc[4 + 16 + i];
        }

        byte[] n = new byte[16];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(n);

        DID_TID_KEY = Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_TID_KEY, Fid_key), DID_TID_KEY.length);

        Credential Credential_data = new Credential();
        Credential_data.DID = DID;
        Credential_data.S2_DID_TID_Key = String_Byte.bytArrayToHex(DID_TID_KEY);
        Credential_data.DID_TID_SN = initial_TID_Code;
        // Rolling and sequence numbers are read from Infos for this DID and stored as decimal
        // strings.
        Credential_data.rolling_number = Integer.toString(Infos.singleton(context).getAdminRollingNO(DID));
        Credential_data.seq_number = Integer.toString(Infos.singleton(context).getAddCommSN(DID, 1));
        Credential_data.enc_access_right = String_Byte.bytArrayToHex(CredentialTIDEnc);
        Credential_data.enc_access_right_v2 = String_Byte.bytArrayToHex(CredentialEnc);
        Credential_data.dec_access_right = String_Byte.bytArrayToHex(temp_AccessData);
        Credential_data.message = "";
        Credential_data.version = "1";
        return Credential_data;
    }

}
