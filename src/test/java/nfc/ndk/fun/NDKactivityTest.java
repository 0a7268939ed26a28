/*
 * Checks the native crypto calls in NDKactivity: AES encrypt and decrypt, the CRC, and the two
 * replies that come back from the lock during pairing and during the IPA exchange. The test builds
 * these lock replies itself, using the same parts the app would check: an HMAC-based session key,
 * a truncated HMAC over the fields, and the MIME precode header. The frame field holds a real
 * pairing request from NDKPairingStart. The OriginalCode and time that the lock would read are cut
 * out of that frame, so the reply's session key matches the one the app derives. Changed or
 * cut-short replies must give null.
 */
package nfc.ndk.fun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.SHA_HMAC;
import nfc.api.API_SHA204;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;

@RunWith(RobolectricTestRunner.class)
public class NDKactivityTest {
    /**
     * 25 characters long, which the frame offsets in body rely on.
     */
    private static final String MIME = "pkinnomercy/0101/08/08/03";
    private static final byte[] KEY = "DID_FID key 0123".getBytes();
    private static final byte[] SIM_NO = "RandomSimNO-abcd".getBytes();

    @Test
    public void aesRoundTripInCallersOrder() {
        // As the pairing stores the key: encrypt(data, key), keep 16 bytes, decrypt(key, data).
        byte[] stored = Arrays.copyOf(NDKactivity.CallAesEncrypt(KEY, SIM_NO), 16);
        // Decrypt takes the AES key first and the data second, the opposite of encrypt's order.
        assertArrayEquals(KEY, NDKactivity.CallAesDecrypt(SIM_NO, stored));
        // As Infos keeps the token: the whole cipher text, decrypted and trimmed.
        byte[] token = NDKactivity.CallAesEncrypt("token-1".getBytes(), KEY);
        // The full cipher text is decrypted; trim drops any trailing fill bytes at or below a
        // space that follow the 7-byte token.
        assertEquals("token-1", new String(NDKactivity.CallAesDecrypt(KEY, token)).trim());
    }

    @Test
    public void crcIsCrc16Xmodem() {
        // 0x31C3 is the published CRC-16/XMODEM check value for "123456789", high byte first.
        assertArrayEquals(new byte[]{0x31, (byte) 0xC3}, NDKactivity.CallCRC("123456789".getBytes()));
    }

    @Test
    public void pairingResponseToOwnRequestGivesKeyDidAndCounter() throws Exception {
        // The result is laid out as the key re-encrypted under SIM_NO in bytes 0–15, the DID in
        // 16–31, the first tail byte at 48 and the rest of the tail from 49.
        byte[] res = NDKactivity.CallPairingResponse(pairingReply(0), SIM_NO, API_SHA204.App_Key,
                oc, MIME.getBytes(), time, new byte[]{1});
        assertArrayEquals(KEY, NDKactivity.CallAesDecrypt(SIM_NO, Arrays.copyOf(res, 16)));
        assertArrayEquals("lock DID 0000001".getBytes(), Arrays.copyOfRange(res, 16, 32));
        assertEquals(7, res[48]);
        // Tail bytes 0,1,2,3 read as a four-byte integer give 0x00010203.
        assertEquals(0x010203, String_Byte.BytesToInt(Arrays.copyOfRange(res, 49, 53)));
    }

    @Test
    public void badPairingReplyGivesNull() throws Exception {
        // The encrypted key was changed after its MAC was computed, so the MAC check fails.
        assertNull(NDKactivity.CallPairingResponse(pairingReply(1), SIM_NO, API_SHA204.App_Key,
                oc, MIME.getBytes(), time, new byte[]{1}));
        // Cut to 60 bytes, the reply is too short to hold the fields and MAC.
        assertNull(NDKactivity.CallPairingResponse(Arrays.copyOf(pairingReply(0), 60), SIM_NO,
                API_SHA204.App_Key, oc, MIME.getBytes(), time, new byte[]{1}));
    }

    @Test
    public void ipaResponseChecksTheReply() throws Exception {
        byte[] code = "OriginalCodeIPA!".getBytes(), authTime = {0, 0, 0, 9};
        // Flag 2 gives the IPA session key; pairing uses flag 1, so the two keys differ even for
        // the same inputs.
        byte[] sk = sessionKey(code, authTime, 2);
        byte[] data = cat("lock name 000001".getBytes(), "lock DID 0000001".getBytes(),
                Arrays.copyOf(AESencrypt.AES_encrypt(KEY, sk), 16));
        // Built as precode, four zero bytes, name, DID and encrypted key (48 bytes), their 16-byte
        // MAC, then 40 bytes of fill.
        byte[] reply = cat(MimeTypeWrape.MimeTypePrecode(MIME, 100), new byte[4], data, mac(data, sk), new byte[40]);
        assertArrayEquals(KEY, NDKactivity.CallIPAResponse(reply, MIME.getBytes(), authTime, code, API_SHA204.App_Key, new byte[]{2}));
        // Changes one byte of the reply, after which the same call must reject it.
        reply[MIME.length() + 40]++;
        assertNull(NDKactivity.CallIPAResponse(reply, MIME.getBytes(), authTime, code, API_SHA204.App_Key, new byte[]{2}));
    }

    // The app's own pairing request, and the OriginalCode and time the lock reads from it.
    private final byte[] frame = NDKactivity.NDKPairingStart("odinodinodinodin".getBytes(), "NLock1          ".getBytes(),
            "user            ".getBytes(), new byte[16], new byte[]{0x5F, 0, 0, 1}, API_SHA204.App_Key_Seed,
            "OriginalCode 001".getBytes(), MimeTypeWrape.MimeTypePrecode(MIME, 103));
    /**
     * 7 + 3 + 25 + 3 = 38, so the OriginalCode is cut from bytes 122–137 and the time from 86–89.
     */
    private final int body = 7 + 3 + MIME.length() + 3;
    private final byte[] oc = Arrays.copyOfRange(frame, body + 84, body + 100);
    private final byte[] time = Arrays.copyOfRange(frame, body + 48, body + 52);

    /** The lock's reply to that request; tamper != 0 spoils the encrypted key on the way. */
    private byte[] pairingReply(int tamper) throws Exception {
        // Made from the OriginalCode and time the app put in its own frame, so the app derives the
        // same key.
        byte[] sk = sessionKey(oc, time, 1);
        byte[] enc = Arrays.copyOf(AESencrypt.AES_encrypt(KEY, sk), 16);
        byte[] did = "lock DID 0000001".getBytes(), tail = {7, 0, 1, 2, 3};
        // The MAC covers DID, encrypted key and tail, but not the 64 fill bytes.
        byte[] data = cat(did, enc, mac(cat(did, enc, tail), sk), tail, new byte[64]);
        // Index 16 is the first byte of the encrypted key; it changes after the MAC was computed,
        // so any tamper value other than 0 makes the MAC wrong.
        data[16] += tamper;
        // The length given to the precode counts the two trailing status bytes 0x90 0x00, the ISO
        // 7816 success word.
        return cat(MimeTypeWrape.MimeTypePrecode(MIME, data.length + 2), new byte[]{1, 1, 2, 0}, data, new byte[]{(byte) 0x90, 0});
    }

    private static byte[] sessionKey(byte[] oc, byte[] time, int flag) throws Exception {
        // The first 16 bytes of the HMAC of OriginalCode, time and one flag byte, keyed with
        // App_Key.
        return Arrays.copyOf(SHA_HMAC.hash_hmac_fix(cat(oc, time, new byte[]{(byte) flag}), API_SHA204.App_Key), 16);
    }

    private static byte[] mac(byte[] data, byte[] key) throws Exception {
        return Arrays.copyOf(SHA_HMAC.hash_hmac_fix(data, key), 16);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
