/*
 * Checks the NFC property frames. SetProperty puts only the parameters flagged for change into its
 * frame, and the lock's EXT 05 02 answer to SetProperty_Result turns IsSync of that parameter from
 * true to false. GetProperty talks to a shadowed IsoDep card, returns the lock's list and stores
 * its parameter values, while GetProperty_Result returns null for an answer with another EXT.
 * reply() builds each answer with the MIME type that setUp sets globally.
 */
package com.melrato.quaretor.data_handle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.nfc.tech.IsoDep;
import android.provider.Settings;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import nfc.api.API_DBHelper;
import nfc.api.API_SetProperty;
import nfc.api.GlobalVar;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;
import quaretor.param.GetParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

@RunWith(RobolectricTestRunner.class)
public class a_API_SetPropertyTest {
    /**
     * Frames start with this MIME type, and its length is used to find where the EXT bytes begin.
     */
    private static final String MIME = "pkinnomercy/0101/08/08/03";
    /**
     * A random DID per test instance keeps each test's rows apart in the database.
     */
    private final String DID = UUID.randomUUID().toString().replace("-", "");
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        API_DBHelper.tableCreate(ctx);
        GlobalVar.MimeType = MIME;
        // Cleared so that a status left by an earlier test is not read.
        GlobalVar.ErrorStatus = "";
    }

    @Test
    public void setFrameCarriesChangedParamsAndTheLocksAnswerMarksThemSynced() {
        // Two parameters: 0a with value 1e, flagged "1", and 00 with value 01, flagged "0". The
        // assert below shows that only the flagged one is sent.
        Infos.singleton().appendModalParam(DID, new byte[]{0x0a}, "", new byte[]{0x1e}, "1", "", "tbModalParam");
        Infos.singleton().appendModalParam(DID, new byte[]{0x00}, "", new byte[]{0x01}, "0", "", "tbModalParam");

        byte[] frame = a_API_SetProperty.SetProperty(DID, ctx, true);
        // EXT 05 02, 4 data bytes: one parameter, 0a = 1e
        assertArrayEquals(new byte[]{0x05, 0x02, 4, 1, 0x0a, 1, 0x1e}, Arrays.copyOfRange(frame, MIME.length() + 3, frame.length));
        // Before the lock answers, IsSync of 0a is true.
        assertTrue(new GetParam().IsSync(DID, "0a"));

        // An answer with EXT 05 02 and no data turns IsSync of 0a false.
        a_API_SetProperty.SetProperty_Result(reply(new byte[]{0x05, 0x02}), DID, ctx);
        assertFalse(new GetParam().IsSync(DID, "0a"));
    }

    @Test
    public void getPropertyOverNfcReadsTheTidCountAndStoresTheLocksParams() {
        IsoDep card = ShadowIsoDep.newInstance();
        // Data 00 03 0a 01 0f 18 02 12 34. The asserts expect entry 0 to be 3 (from 00 03), entry
        // 3 to be 18 and entry 4 to be 12 34, and the stored value of 0a to become 0f.
        byte[] answer = reply(new byte[]{0x05, 0x01}, 0x00, 0x03, 0x0a, 1, 0x0f, 0x18, 2, 0x12, 0x34);
        ((ShadowIsoDep) Shadow.extract(card)).setTransceiveResponseQueue(new ArrayDeque<>(Arrays.asList(
                new byte[]{(byte) 0x90, 0x00}, new byte[]{(byte) 0x90, 0x00}, new byte[]{0x00, (byte) answer.length}, answer)));
        // The card is handed over through GlobalVar.myCard.
        GlobalVar.myCard = card;

        List<byte[]> res = API_SetProperty.GetProperty(DID, false, "", ctx);
        assertEquals(3, String_Byte.BytesToInt(res.get(0)));
        assertArrayEquals(new byte[]{0x18}, res.get(3));
        assertEquals("1234", String_Byte.bytArrayToHex(res.get(4)));
        assertEquals("0f", new GetParam().GetValue(DID, "0a"));

        // The answer to another command is no get-property answer.
        assertNull(a_API_SetProperty.GetProperty_Result(reply(new byte[]{0x05, 0x02}), DID, false, "", ctx));
    }

    /** A lock's answer as the NDEF read gives it: record header, MIME type, status 00, EXT, data. */
    private static byte[] reply(byte[] ext, int... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is sized for 2 + data.length payload bytes; for the get answer above, 9 data
        // bytes give 11.
        byte[] head = MimeTypeWrape.MimeTypePrecode(MIME, 2 + data.length);
        out.write(head, 0, head.length);
        out.write(0x00);
        // Only the first two bytes of ext are written.
        out.write(ext, 0, 2);
        // The length byte counts the data bytes only, so empty data writes 00.
        out.write(data.length);
        for (int b : data)
            out.write(b);
        return out.toByteArray();
    }
}
