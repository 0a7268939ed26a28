package stubs.lock;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Stand-in for the smart lock's NFC side, a device, for tests under Robolectric (a shadow of
 * IsoDep, registered with @Config(shadows = NfcLock.class)). The lock shows the phone a tag with
 * ISO-DEP and an NDEF message whose MIME type names its model and protocol; the app writes each
 * command into the tag's NDEF file (00 D6: the record, then its length) and reads the answer back
 * (00 B0: the length, then the record). The lock's part is BleLock's: the frame after the MIME
 * type goes to BleLock.answer, and its answer comes back as a record of the same MIME type with
 * status, class, command, length and data.
 */
@Implements(IsoDep.class)
public class NfcLock extends ShadowIsoDep {
    private static final Map<String, BleLock> locks = new HashMap<String, BleLock>();
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private BleLock lock;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] file = new byte[2];      // the NDEF file: record length, then the record

    /** The tag the lock shows a phone held to it. */
    public static Tag tag(BleLock lock) {
        synchronized (locks) {
            locks.put(Arrays.toString(lock.mac), lock);
        }
        return Tag.createMockTag(lock.mac, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
    }

    /** Its NDEF message: a record of type pkinnomercy/model/lowest protocol/highest protocol/flags. */
    public static NdefMessage message(BleLock lock) {
        return new NdefMessage(new NdefRecord[]{NdefRecord.createMime(mime(lock), lock.did)});
    }

    private static String mime(BleLock lock) {
        return String.format("pkinnomercy/%02x%02x/07/07/03", lock.did[0], lock.did[1]);
    }

    @Implementation
    protected void __constructor__(Tag tag) {
        super.__constructor__(tag);
        synchronized (locks) {
            lock = locks.get(Arrays.toString(tag.getId()));
        }
    }

    @Implementation
    protected byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xFF, at = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
        if (ins == 0xD6 && at == 0 && (apdu[4] & 0xFF) == 2) {        // the record's length: it is complete
            byte[] record = written.toByteArray();
            written.reset();
            file = new byte[2];
            int type = record.length > 1 ? record[1] & 0xFF : 0;
            byte[] out = record.length > 5 + type ? lock.answer(Arrays.copyOfRange(record, 3 + type, record.length)) : null;
            if (out != null) {
                byte[] mime = mime(lock).getBytes();
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(0);
                r.write(3 + mime.length + out.length - 2);
                r.write(0xD2);
                r.write(mime.length);
                r.write(out.length - 2);
                r.write(mime, 0, mime.length);
                r.write(out, 2, out.length - 2);         // status, class, command, length, data
                file = r.toByteArray();
            }
        } else if (ins == 0xD6) {                                      // the record, after its length field
            written.write(apdu, 7, apdu.length - 7);
        } else if (ins == 0xB0) {
            int from = Math.min(at, file.length), n = Math.min(apdu[4] & 0xFF, file.length - from);
            return cat(Arrays.copyOfRange(file, from, from + n), OK);
        }
        return OK;                                                     // select and the rest
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
