/*
 * RSA helpers for over-the-air key exchange, all delegating to RSA_Encrypt. OTA_ClientPubKey makes
 * a 2048-bit key pair and a random 16-byte session key encrypted with the new public key, then
 * writes all three to tbParam. The other helpers encrypt a session key with a server public key,
 * rebuild a private key from bytes, and split data into 16-byte blocks that are RSA-encrypted one
 * by one, or reverse that. Each exception is passed to LogException, and the affected value stays
 * null.
 */
package nfc.ota;

import android.content.ContentValues;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.RSA_Encrypt;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.NoSuchPaddingException;

import nfc.api.general_fun.LogException;

public class OTA_RSA_Handle {
    public static void OTA_ClientPubKey() {
        ContentValues As_value = new ContentValues();
        // rsa產生公私鑰
        PublicKey pubkey = null;
        PrivateKey prikey = null;
        byte[] key1 = null;
        byte[] key2 = null;
        byte[] EnSessionKey = null;
        SecureRandom Sr = new SecureRandom();

        try {
            RSA_Encrypt.generateKey(Sr, 2048);
        } catch (Exception e2) {
            LogException le = new LogException(e2, "OTA_ClientPubKey");
        }

        // generateKey stores its result in RSA_Encrypt's static fields, so it must run first; if
        // it throws, these reads get whatever those fields held before.
        pubkey = RSA_Encrypt.public_k;
        prikey = RSA_Encrypt.private_k;

        try {
            key1 = RSA_Encrypt.ConvertPublicKeyToByte(pubkey);

        } catch (Exception e1) {
            LogException le = new LogException(e1, "OTA_ClientPubKey");
        }

        try {
            key2 = RSA_Encrypt.ConvertPrivateKeyToByte(prikey);
        } catch (Exception e2) {
            LogException le = new LogException(e2, "OTA_ClientPubKey");
        }

        // The session key is 16 random bytes from the same SecureRandom used for key generation.
        byte[] SessionKey = new byte[16];
        Sr.nextBytes(SessionKey);
        // RSA End
        try {
            EnSessionKey = RSA_Encrypt.encrypt(SessionKey, pubkey);
        } catch (NoSuchPaddingException e) {
            LogException le = new LogException(e, "OTA_ClientPubKey");
        } catch (Exception e) {
            LogException le = new LogException(e, "OTA_ClientPubKey");
        }

        As_value.put("PubKey", key1);
        As_value.put("PriKey", key2);
        As_value.put("EnSessionKey", EnSessionKey);

        // Writes PubKey, PriKey and EnSessionKey as an "Update" on tbParam with no selection
        // string.
        Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, As_value, "tbParam");
    }
    public static byte[] OTA_Encryp_SessionKey(byte[] ServerPubkey, byte[] SessionKey) {
        byte[] EnSessionKey = null;
        PublicKey pubkey = null;

        try {
            // The server's key arrives as bytes and is converted to a PublicKey before encrypting;
            // on a conversion failure pubkey stays null.
            pubkey = RSA_Encrypt.ConvertPublicKeyToKey(ServerPubkey);
        } catch (Exception e1) {
            LogException le = new LogException(e1, "OTA_Encryp_SessionKey");

        }
        // RSA End
        try {
            EnSessionKey = RSA_Encrypt.encrypt(SessionKey, pubkey);
        } catch (Exception e) {
            LogException le = new LogException(e, "OTA_Encryp_SessionKey");
        }

        return EnSessionKey;
    }
    public static PrivateKey Get_PrivateKey(byte[] key) {
        PrivateKey RSA_Prikey = null;
        try {
            RSA_Prikey = RSA_Encrypt.getPrivateKey(key);
        } catch (Exception e) {
            LogException le = new LogException(e, "Get_PrivateKey");
        }
        return RSA_Prikey;

    }
    /**
     * Splits key into A full 16-byte blocks plus one trailing block of B bytes when B > 0,
     * encrypting each separately. For example, 40 bytes give A = 2 and B = 8, so three ciphertexts
     * result; 32 bytes give exactly two, and 0 bytes give an empty array.
     */
    public static byte[][] MultiRSA_Encrypt(byte[] key, PublicKey SendEnKey) {
        int key_length = key.length;
        int A = key_length / 16;
        int B = key_length % 16;
        int j = 0;
        byte[][] RSA_SendPIN = null;
        byte[] SendPIN = new byte[16];
        byte[] SendPIN2 = new byte[B];
        byte[] SendPIN3 = null;

        if (B > 0) {
            j = 1;
            RSA_SendPIN = new byte[A + 1][];
        } else {
            j = 0;
            RSA_SendPIN = new byte[A][];
        }

        // encrypt each full 16-byte block
        for (int k = 0; k < A; k++) {
            // Block k covers bytes k*16 through k*16+15 of key. SendPIN is reused for every block,
            // but each ciphertext is stored before the next copy overwrites it.
            for (int i2 = 0; i2 < 16; i2++) {
                SendPIN[i2] = key[i2 + k * 16];
            }
            try {
                SendPIN3 = RSA_Encrypt.encrypt(SendPIN, SendEnKey);
            } catch (NoSuchPaddingException e) {
                LogException le = new LogException(e, "MultiRSA_Encrypt");
            } catch (Exception e) {
                LogException le = new LogException(e, "MultiRSA_Encrypt");
            }

            RSA_SendPIN[k] = SendPIN3;
        }

        // encrypt the remaining partial block
        if (j == 1) {
            for (int i1 = 0; i1 < B; i1++) {
                SendPIN2[i1] = key[i1 + A * 16];
            }
            try {
                SendPIN3 = RSA_Encrypt.encrypt(SendPIN2, SendEnKey);
            } catch (NoSuchPaddingException e) {
                LogException le = new LogException(e, "MultiRSA_Encrypt");
            } catch (Exception e) {
                LogException le = new LogException(e, "MultiRSA_Encrypt");
            }
            RSA_SendPIN[A] = SendPIN3;
        }

        return RSA_SendPIN;
    }
    /**
     * Decrypts each block and joins the plaintexts. Every block but the last counts as 16 bytes,
     * so the output length is 16*(n-1) plus the last block's length; three blocks ending in 8
     * bytes give 40. Any decryption exception returns null.
     */
    public static byte[] MultiRSA_Decrypt(byte[][] Enkey, PrivateKey SendEnKey) {
        byte[] ii = null;
        byte[][] EnRsd = null;
        EnRsd = new byte[Enkey.length][16];
        for (int i2 = 0; i2 < Enkey.length; i2++) {
            try {
                ii = RSA_Encrypt.decrypt(Enkey[i2], SendEnKey);
                // An empty or null plaintext is replaced by 16 zero bytes.
                if (ii == null || ii.length == 0) {
                    ii = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                // right-align short non-final blocks within 16 bytes
                if (i2 < Enkey.length - 1 && ii.length < 16) {
                    // For example, a 14-byte plaintext fills positions 2 to 15 of its
                    // zero-initialised 16-byte slot, restoring the two leading zero bytes.
                    int i6 = 16 - ii.length;
                    int i7 = 0;
                    for (int i8 = i6; i8 < 16; i8++) {
                        EnRsd[i2][i8] = ii[i7];
                        i7++;
                    }
                } else {
                    EnRsd[i2] = ii;
                }
            } catch (Exception e1) {
                LogException le = new LogException(e1, "MultiRSA_Decrypt");
                return null;
            }
        }

        ii = new byte[16 * (EnRsd.length - 1) + EnRsd[EnRsd.length - 1].length];

        for (int i2 = 0; i2 < EnRsd.length; i2++) {
            for (int i3 = 0; i3 < EnRsd[i2].length; i3++) {
                // The stride is the first block's length, which is 16 when there is more than one
                // block.
                ii[EnRsd[0].length * i2 + i3] = EnRsd[i2][i3];
            }
        }
        return ii;


    }
}
