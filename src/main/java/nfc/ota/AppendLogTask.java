/*
 * Records a device event and clears the device's memo file. It finds the master entry (SN_Str '00'
 * or '0000') of the device, whose DID is passed as raw bytes. It then writes an event row to tbLog
 * through Infos.appendLog and deletes the memo file in the Logs folder.
 */
package nfc.ota;

import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class AppendLogTask {

    public static void AppendLog(long CurrentTime, String EventName, int EventType, byte[] buf, String Memo, int node_mode, Context context){
        String DID = String_Byte.bytArrayToHex(buf);
        // The master entry's join time is formatted with MyApp.mSDF; with no row it stays empty.
        Cursor cursor1 = Infos.singleton().W_db_Open("Run", "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')", new String[]{DID}, context, true, null, "");
        cursor1.moveToFirst();
        String str = "";
        if (cursor1.getCount() > 0) {
            str = MyApp.mSDF.format(new Date(cursor1.getLong(0)));
        }
        cursor1.close();
        cursor1 = Infos.singleton().W_db_Open("Run", "select DeviceNM, SN_Str from tbDeviceList where DID_Str=? and (SN_Str='00' or SN_Str='0000')", new String[]{DID}, context, true, null, "");
        String dvctype = "";
        String dvcsn = "";
        if (cursor1.getCount() > 0) {
            cursor1.moveToFirst();
            dvctype = cursor1.getString(0);
            dvcsn = cursor1.getString(1);
        }
        cursor1.close();
        // The file name is the device name without spaces, an underscore, then the formatted join
        // time with spaces and colons turned to underscores. For example, name "Door A" and time
        // text "d t:m" give "DoorA_d_t_m.txt", and no matching rows give "_.txt".
        String DeviceInfo = dvctype.replace(" ", "");
        String DeviceInfo2 = str.replace(" ", "_");
        String logfilename = DeviceInfo + "_" + DeviceInfo2 + ".txt";
        logfilename = logfilename.replace(":", "_");

        // The log row is written with priority 1, over_write 0 and the device SN.
        String priority = "1", over_write = "0", MemoColName = "";

        Infos.singleton().appendLog(CurrentTime, EventName, EventType, buf, Memo, node_mode, MemoColName, priority, over_write, "", 0, dvcsn, "tbLog");

        String MemoPath = GlobalVar.imagePhth + "Logs/" + logfilename;
        // A failed delete is logged and not rethrown.
        try {
            // delete log memo file, if exist.
            file_stream.DeleteFile(MemoPath);
        } catch (IOException e) {
            new LogException(e);
        }
    }

}
