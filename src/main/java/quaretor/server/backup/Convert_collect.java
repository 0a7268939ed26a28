/*
 * Moves table rows between local SQLite tables and in-memory backup lists. Static CollectList
 * instances hold one list per table: the constructor replaces the upload list when upDown is
 * "upload" and the download list for any other value, StoreBack appends rows to the upload list,
 * and StoreToDB takes one row from a given CollectList and inserts it into the table of the same
 * name by reflecting over the row's fields. StoreBack therefore needs an "upload" construction
 * first, since get_CollectList is null until then.
 */
package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.quaretor.MyApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.API_DBHelper;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class Convert_collect {

    /**
     * Shared by every instance and caller; each construction discards whatever the list chosen by
     * upDown held before.
     */
    public static CollectList get_CollectList , get_DownCollectList;
    private Context mContext;

    public Convert_collect(Context mContext, String upDown) {
        this.mContext = mContext;
        if (upDown.equals("upload")) {
            get_CollectList = new CollectList();
        } else {
            get_DownCollectList = new CollectList();
        }
    }

    /**
     * Matches the table name, also accepting the "_Trigger" suffix for every table except tbParam
     * and tbSecurity, and casts obj to that table's row type; an object of another type throws
     * ClassCastException, and an unknown name adds nothing.
     */
    public static void StoreBack(String object_obj_NM_original, ContentValues cv, Object obj) {// Adds the object to the upload list matching the table name
        if (object_obj_NM_original.equals("tbLog") ||
                object_obj_NM_original.equals("tbLog" + "_Trigger"))
            get_CollectList.tbLog.add((tbLog) obj);
        else if (object_obj_NM_original.equals("tbDeviceList") ||
                object_obj_NM_original.equals("tbDeviceList" + "_Trigger"))
            get_CollectList.tbDeviceList.add((tbDeviceList) obj);
        else if (object_obj_NM_original.equals("tbClientList") ||
                object_obj_NM_original.equals("tbClientList" + "_Trigger"))
            get_CollectList.tbClientList.add((tbClientList) obj);
        else if (object_obj_NM_original.equals("tbParam"))
            get_CollectList.tbParam.add((tbParam) obj);
        else if (object_obj_NM_original.equals("tbSecurity"))
            get_CollectList.tbSecurity.add((tbSecurity) obj);
        else if (object_obj_NM_original.equals("tbNewSeqNO") ||
                object_obj_NM_original.equals("tbNewSeqNO" + "_Trigger"))
            get_CollectList.tbNewSeqNO.add((tbNewSeqNO) obj);
        else if (object_obj_NM_original.equals("tbPRC_TID") ||
                object_obj_NM_original.equals("tbPRC_TID" + "_Trigger"))
            get_CollectList.tbPRC_TID.add((tbPRC_TID) obj);
        else if (object_obj_NM_original.equals("tbDeleteList") ||
                object_obj_NM_original.equals("tbDeleteList" + "_Trigger"))
            get_CollectList.tbDeleteList.add((tbDeleteList) obj);
        else if (object_obj_NM_original.equals("tbModalParam") ||
                object_obj_NM_original.equals("tbModalParam" + "_Trigger"))
            get_CollectList.tbModalParam.add((tbModalParam) obj);
        else if (object_obj_NM_original.equals("tbAccessRight") ||
                object_obj_NM_original.equals("tbAccessRight" + "_Trigger"))
            get_CollectList.tbAccessRight.add((tbAccessRight) obj);
        else if (object_obj_NM_original.equals("tbAccessRight_4byte") ||
                object_obj_NM_original.equals("tbAccessRight_4byte" + "_Trigger"))
            get_CollectList.tbAccessRight_4byte.add((tbAccessRight_4byte) obj);
        else if (object_obj_NM_original.equals("tbtemp_DeviceList") ||
                object_obj_NM_original.equals("tbtemp_DeviceList" + "_Trigger"))
            get_CollectList.tbtemp_DeviceList.add((tbtemp_DeviceList) obj);
        else if (object_obj_NM_original.equals("tbWifi_Request") ||
                object_obj_NM_original.equals("tbWifi_Request" + "_Trigger"))
            get_CollectList.tbWifi_Request.add((tbWifi_Request) obj);
        else if (object_obj_NM_original.equals("tbWifi_Response") ||
                object_obj_NM_original.equals("tbWifi_Response" + "_Trigger"))
            get_CollectList.tbWifi_Response.add((tbWifi_Response) obj);
        else if (object_obj_NM_original.equals("tbGatewayList") ||
                object_obj_NM_original.equals("tbGatewayList" + "_Trigger"))
            get_CollectList.tbGatewayList.add((tbGatewayList) obj);
    }

    /**
     * Inserts row i of the named list from backup into table Tabel_NM. An index out of range, or
     * any other failure while picking the row, is logged and nothing is written; an unrecognised
     * table name leaves obj null, so the database is opened but no insert happens. For
     * tbAccessRight_4byte, i indexes the tbAccessRight list.
     */
    public void StoreToDB(String Tabel_NM, int i, CollectList backup) {
        boolean flag = false;
        Object obj = null;
        try {//Detect polymorphic class
            if (Tabel_NM.equals("tbDeviceList"))
                obj = backup.tbDeviceList.get(i);
            else if (Tabel_NM.equals("tbClientList"))
                obj = backup.tbClientList.get(i);
            else if (Tabel_NM.equals("tbParam"))
                obj = backup.tbParam.get(i);
            else if (Tabel_NM.equals("tbSecurity"))
                obj = backup.tbSecurity.get(i);
            else if (Tabel_NM.equals("tbNewSeqNO"))
                obj = backup.tbNewSeqNO.get(i);
            else if (Tabel_NM.equals("tbPRC_TID"))
                obj = backup.tbPRC_TID.get(i);
            else if (Tabel_NM.equals("tbDeleteList"))
                obj = backup.tbDeleteList.get(i);
            else if (Tabel_NM.equals("tbModalParam"))
                obj = backup.tbModalParam.get(i);
            else if (Tabel_NM.equals("tbAccessRight"))
                obj = backup.tbAccessRight.get(i);
            else if (Tabel_NM.equals("tbAccessRight_4byte"))
                obj = backup.tbAccessRight.get(i);// Use tbAccessRight Backup data
            else if (Tabel_NM.equals("tbtemp_DeviceList"))
                obj = backup.tbtemp_DeviceList.get(i);
            else if (Tabel_NM.equals("tbWifi_Request"))
                obj = backup.tbWifi_Request.get(i);
            else if (Tabel_NM.equals("tbWifi_Response"))
                obj = backup.tbWifi_Response.get(i);
            else if (Tabel_NM.equals("tbLog"))
                obj = backup.tbLog.get(i);
            else if (Tabel_NM.equals("tbGatewayList"))
                obj = backup.tbGatewayList.get(i);
        } catch (Exception err) {
            new LogException(err);
            flag = true;
        }
        if (!flag) {
            API_DBHelper dbHelper = API_DBHelper.getInstance(MyApp.mContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (obj != null) {
                ContentValues values = new ContentValues();
                ContentValues values_byte = new ContentValues();// 紀錄byte
                // Each declared field of the row class becomes a column of the same name, so row
                // field names must match the table's columns; fields declared in a superclass are
                // not returned by getDeclaredFields.
                for (int dec = 0; dec < obj.getClass().getDeclaredFields().length; dec++) {
                    try {
                        String fieldNM = obj.getClass().getDeclaredFields()[dec].getName();
                        // SN is left out of the insert, as is the serialization id.
                        if (fieldNM.equals("SN") || fieldNM.equals("serialVersionUID"))
                            continue;
                        String getType = obj.getClass().getDeclaredFields()[dec].getType().getSimpleName();
                        Field field = null;
                        try {
                            field = obj.getClass().getDeclaredField(fieldNM); //Get the field by name
                        } catch (NoSuchFieldException err) {
                            new LogException(err);
                        }
                        field.setAccessible(true); //Allow reading private fields
                        try {
                            // Only String, byte[], int, long and double fields are copied; fields
                            // of any other type are skipped without error.
                            if (getType.equals("String"))
                                values.put(fieldNM, (String) field.get(obj));
                            else if (getType.equals("byte[]")) {
                                // byte[] values are also kept as hex in values_byte, used only for
                                // the text file and log below; a null array is still put into
                                // values but not into values_byte.
                                values.put(fieldNM, (byte[]) field.get(obj));
                                if((byte[]) field.get(obj) != null) {
                                    values_byte.put(fieldNM, String_Byte.bytArrayToHex((byte[]) field.get(obj)));
                                }
                            } else if (getType.equals("int"))
                                values.put(fieldNM, (int) field.get(obj));
                            else if (getType.equals("long"))
                                values.put(fieldNM, (long) field.get(obj));
                            if (getType.equals("double"))
                                values.put(fieldNM, (double) field.get(obj));
                        } catch (IllegalAccessException | IllegalArgumentException err) {
                            new LogException(err);
                        }
                    } catch (IllegalArgumentException err) {
                        new LogException(err);
                        break;
                    }
                }
                try {
                    // insertOrThrow raises on a constraint or SQL failure; the catch below logs it
                    // and the method returns without retrying.
                    db.insertOrThrow(Tabel_NM, null, values);
                    // For these seven tables each insert is also appended to <table>.txt under
                    // "Info1", first as field values and then as hex of the byte arrays, each
                    // followed by a timestamp from MyApp.mSDF_min, and both lines are echoed to
                    // the log.
                    if(Tabel_NM.equals("tbDeviceList") ||
                            Tabel_NM.equals("tbClientList") ||
                            Tabel_NM.equals("tbAccessRight") ||
                            Tabel_NM.equals("tbAccessRight_4byte") ||
                            Tabel_NM.equals("tbPRC_TID") ||
                            Tabel_NM.equals("tbParam") ||
                            Tabel_NM.equals("tbGatewayList")) {// Write file
                        file_stream.writeText_continue("Info1", Tabel_NM + ".txt", values +
                                        MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                        file_stream.writeText_continue("Info1", Tabel_NM + ".txt", values_byte +
                                        MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                        LogShow.Log_Show("**ServerLog**TableNM",
                                Tabel_NM + ": " + values + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
                        LogShow.Log_Show("**ServerLog**TableNM",
                                Tabel_NM + ": " + values_byte + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
                    }
                } catch (Exception err) {
                    new LogException(err);
                }
            }
        }
    }

    public class SingleObj_CollectList {
    }

    /**
     * One list per table, each named after its table so StoreBack and StoreToDB can map names to
     * lists; as a non-static inner class, each instance is tied to the Convert_collect that
     * created it.
     */
    public class CollectList {
        public ArrayList<tbLog> tbLog = new ArrayList<>();
        public ArrayList<tbDeviceList> tbDeviceList = new ArrayList<>();
        public ArrayList<tbClientList> tbClientList = new ArrayList<>();
        public ArrayList<tbParam> tbParam = new ArrayList<>();
        public ArrayList<tbSecurity> tbSecurity = new ArrayList<>();
        public ArrayList<tbNewSeqNO> tbNewSeqNO = new ArrayList<>();
        public ArrayList<tbPRC_TID> tbPRC_TID = new ArrayList<>();
        public ArrayList<tbDeleteList> tbDeleteList = new ArrayList<>();
        public ArrayList<tbModalParam> tbModalParam = new ArrayList<>();
        public ArrayList<tbAccessRight> tbAccessRight = new ArrayList<>();
        public ArrayList<tbAccessRight_4byte> tbAccessRight_4byte = new ArrayList<>();
        public ArrayList<tbtemp_DeviceList> tbtemp_DeviceList = new ArrayList<>();
        public ArrayList<tbWifi_Request> tbWifi_Request = new ArrayList<>();
        public ArrayList<tbWifi_Response> tbWifi_Response = new ArrayList<>();
        public ArrayList<tbGatewayList> tbGatewayList = new ArrayList<>();
    }
}
