package nfc.api.general_fun;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import java.io.IOException;
import java.nio.charset.Charset;

import nfc.api.GlobalVar;

public class Ndef_Wite_Read {

    /**
     * Wraps the bytes as the payload of one MIME record, typed by GlobalVar.MimeType_Predefine in
     * ASCII and with an empty id, and writes it as the whole message. True only when the tag took it.
     */
    public static boolean N_Write(byte[] data,Intent intent) {
        NdefMessage msg;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] writeBytes = data;
        NdefRecord appRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, GlobalVar.MimeType_Predefine.getBytes(Charset.forName("US-ASCII")), new byte[0], writeBytes);
        msg = new NdefMessage(new NdefRecord[]{
                appRecord
        });
        return read_writeTag(msg, tag, "write") != null;
    }

    /**
     * The message built here is never written. The "read" mode only fetches the tag's current
     * message, and the payload of its first record is returned.
     */
    public static byte[]  N_Read(Intent intent){
        NdefMessage msg;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] writeBytes = "".getBytes();
        NdefRecord appRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, GlobalVar.MimeType_Predefine.getBytes(Charset.forName("US-ASCII")), new byte[0], writeBytes);
        msg = new NdefMessage(new NdefRecord[]{
                appRecord
        });
        NdefMessage read = read_writeTag(msg, tag, "read");
        return read == null ? null : read.getRecords()[0].getPayload();
    }

    /**
     * Data comes first and the command bytes follow, taken in the platform default charset. For
     * example, data {0x01,0x02} with cmd "AB" gives {0x01,0x02,0x41,0x42}. True only when the tag
     * took it.
     */
    public static boolean Write_General(Intent intent,String cmd,byte[] data ){
        byte[] b_cmd=cmd.getBytes();
        byte[] d=new byte[b_cmd.length+data.length];
        for(int i=0;i<d.length;i++){
            if(i< data.length) {
                d[i]=data[i];
            }else{
                d[i]=b_cmd[i-data.length];
            } // if
        } // for
        return N_Write(d,intent);
    }

    /**
     * Both steps use the tag from the same intent, so the read returns what the tag holds right
     * after this write. A write the tag did not take gives null, with no read.
     */
    public static byte[] Read_gerneral(Intent intent,byte[] data ){
        byte[] re=null;
        if(N_Write(data,intent))
            re=N_Read(intent);
        return re;
    }

    /**
     * The type must be exactly "read" or "write". Any other value connects and closes without I/O.
     * "read" returns the tag's message and a "write" the tag took, also by formatting, returns msg;
     * a "read" that formats and any logged exception return null.
     */
    public static NdefMessage read_writeTag(NdefMessage msg, Tag tag,String type) {
        int size=msg.toByteArray().length;
        NdefMessage mS = null;
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef!=null) {
                // If the tag is already NDEF formatted, read from or write to it
                ndef.connect();
                try {
                ndef.isWritable();
                // Capacity of the tag
                int size_tag= 0;
                size_tag = ndef.getMaxSize();
                if(type.equals("read")) {
                    mS = ndef.getNdefMessage();
                }
                if(type.equals("write")) {
                    ndef.writeNdefMessage(msg);
                    mS = msg;
                }
                } finally {
                    ndef.close();
                }
               return mS;

            } else {
                // If the tag is not formatted, format it with the message
                NdefFormatable format = NdefFormatable.get(tag);
                // A tag without NDEF support is formatted with msg whatever the type, so a "read"
                // on such a tag writes msg.
                if (format != null) {
                    try {
                        format.connect();
                        format.format(msg);
                        if(type.equals("write")) mS = msg;
                    } catch (IOException e) {
                        new LogException(e);
                    } finally {
                        format.close();
                    }
                }
            }
        } catch (Exception e) {
            new LogException(e);
        }
        return mS;
    }
}
