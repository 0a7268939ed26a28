/*
 * Converts one collected log row into a backup log record. Any exception, such as a null
 * Adjust_Flag, a failed query or a non-numeric EventTime, is logged through LogException and makes
 * makeLog return null, so callers must handle null.
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.quaretor.backup.model.BPSLog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.UUID;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class CreateLog {
    private static Context mContext;

    public CreateLog(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * item_index selects the tbLog row. An adjusted log (flag "1") gets a fresh random UUID as sub
     * serial on every call, and other logs get an empty one.
     */
    public BPSLog makeLog(Convert_collect.CollectList mCollectList, int item_index, int log_index) {
        try {
            BPSLog mBPSLock = new BPSLog();
            // random UUID for adjusted sub logs

            if (mCollectList.tbLog.get(item_index).Adjust_Flag.equals("1"))
                mBPSLock.sub_SN = UUID.randomUUID().toString();
            else mBPSLock.sub_SN = "";
            // A negative log serial is sent as 0.
            mBPSLock.SN = String_Byte.bytArrayToHex((mCollectList.tbLog.get(item_index).LogSN < 0) ? String_Byte.IntToBytes(0) : String_Byte.IntToBytes(mCollectList.tbLog.get(item_index).LogSN));
            mBPSLock.adjust_flag = mCollectList.tbLog.get(item_index).Adjust_Flag;
            mBPSLock.auto_DID = mCollectList.tbLog.get(item_index).DID_Str;
            mBPSLock.event = mCollectList.tbLog.get(item_index).Event;
            mBPSLock.FID = mCollectList.tbLog.get(item_index).FID_Str;
            mBPSLock.DID_FID_SN = mCollectList.tbLog.get(item_index).SN_Str;
            // A missing serial is looked up in tbClientList by this DID and FID, and the first row
            // is taken. With no row, the null or empty value stays.
            if (mBPSLock.DID_FID_SN == null || (mBPSLock.DID_FID_SN != null && mBPSLock.DID_FID_SN.equals("")))
            {
                Cursor c = Infos.singleton().W_db_Open("Run", "SELECT " + "SN_Str" +
                        " FROM " + "tbClientList" + " where DID_Str=? and FID_Str=?", new String[]{mBPSLock.auto_DID,mBPSLock.FID}, MyApp.mContext, true, null, "");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    String SN_Str = c.getString(0);
                    mBPSLock.DID_FID_SN = SN_Str;
                }
                c.close();
            }
            // EventTime is parsed as a decimal int and written as the hex of its bytes.
            mBPSLock.time = String_Byte.bytArrayToHex(String_Byte.IntToBytes(Integer.parseInt(mCollectList.tbLog.get(item_index).EventTime)));
            mBPSLock.additional_data = mCollectList.tbLog.get(item_index).additional_data;
            mBPSLock.initiator = mCollectList.tbLog.get(item_index).initiator;
            return mBPSLock;
        }catch (Exception e)
        {
            new LogException(e);
        }
        return null;
    }
}
