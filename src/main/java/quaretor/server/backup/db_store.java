/*
 * Restores local tables from a downloaded backup. DownLoad starts a BackupDownloader on a new
 * thread and reports its progress to the main screen handler. On success it passes the download
 * and the Convert_collect built in the constructor to Download_Convert. getData handles one table:
 * it loads the entity class of the same name from this package, copies each row's columns onto its
 * fields by reflection and passes each row on to Convert_collect.StoreBack. The context is static,
 * so the db_store built last supplies it to every instance.
 */
package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.server.login_out.login_backup;

import com.melrato.quaretor.backup.BackupDownloader;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.controller.RegisterInfoController_1;
import com.melrato.keybutler.ota.storage.Infos;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Data_Process;

public class db_store {

    /**
     * Overwrites the shared static context, then builds the Convert_collect with the "download"
     * argument that onSuccess later hands to Download_GetData.
     */
    public db_store(Context mContext) {
        db_store.mContext = mContext;
        get_Convert_collect = new Convert_collect(db_store.mContext, "download");
    }

    private static Context mContext;
    private Convert_collect get_Convert_collect;

    // Copies every row of the table onto the same-named fields of the table's entity class
    // (quaretor.server.backup.<Tab_Name>) and stores each row back.
    @SuppressWarnings({"rawtypes", "unused"})
    public void getData(String Tab_Name) throws IllegalAccessException, IllegalArgumentException {
        // The table name is joined straight into the SQL and must also name an entity class below;
        // the finally block closes this cursor on every exit, including the declared reflection
        // exceptions.
        Cursor db = Infos.singleton().W_db_Open("Run",
                "SELECT * FROM " + Tab_Name, null, mContext, true, null, "");
        try {

        class Name_ValueList {
            private ArrayList<String> Field_List = new ArrayList<>();
        }

        Name_ValueList nvList = new Name_ValueList();
        Object entity = null;
        try {
            // The entity class must sit in this package under the table's exact name and offer a
            // constructor taking a Context; any lookup or construction failure is only logged and
            // leaves entity null.
            Class entityClass = Class.forName("quaretor.server.backup." + Tab_Name);
            Constructor con = entityClass.getDeclaredConstructor(Context.class);
            con.setAccessible(true);
            entity = con.newInstance(mContext);
        } catch (ClassNotFoundException e1) {
            new LogException(e1);
        } catch (NoSuchMethodException e1) {
            new LogException(e1);
        } catch (InstantiationException e1) {
            new LogException(e1);
        } catch (InvocationTargetException e1) {
            new LogException(e1);
        }

        // One ContentValues serves all rows, but every matched column is put again on each row,
        // null columns included, so each StoreBack call sees the current row's values.
        ContentValues cv = new ContentValues();
        // An empty table does no reflection work and stores nothing.
        if (db.getCount() > 0) {

            // Names are kept in getDeclaredFields order, so index j picks both the name here and
            // the same Field from each later getDeclaredFields call; every declared field is
            // listed, mContext included, but only those with a same-named column get filled.
            for (int j = 0; j < entity.getClass().getDeclaredFields().length; j++) {
                String field = entity.getClass().getDeclaredFields()[j].getName().toString();
                nvList.Field_List.add(field);
            }

            db.moveToFirst();
            for (int i = 0; i < db.getCount(); i++) {
                for (int j = 0; j < nvList.Field_List.size(); j++) {
                    boolean find = false;
                    int k = 0;
                    String column = "";
                    String field = nvList.Field_List.get(j);
                    // Exact, case-sensitive match; after a break, k stays at that column's index
                    // for the getType and get calls, and a field with no matching column is
                    // skipped.
                    for (k = 0; k < db.getColumnCount(); k++) {
                        column = db.getColumnName(k);
                        if (column.equals(field)) {
                            find = true;
                            break;
                        }
                    }

                    if (find) {
                        //0:null, 1:int, 2:float, 3:String, 4:blob
                        switch (db.getType(k)) {
                            case Cursor.FIELD_TYPE_BLOB:
                                // The entity fields are package-private in this same package, so
                                // Field.set reaches them without setAccessible.
                                entity.getClass().getDeclaredFields()[j].set(entity, db.getBlob(k));
                                cv.put(column, db.getBlob(k));
                                break;

                            case Cursor.FIELD_TYPE_FLOAT:
                                // Float columns arrive boxed as Double for double fields. Integer
                                // columns arrive as Long for long fields and as Integer otherwise,
                                // since Field.set does not narrow.
                                entity.getClass().getDeclaredFields()[j].set(entity, db.getDouble(k));
                                cv.put(column, db.getDouble(k));
                                break;

                            case Cursor.FIELD_TYPE_INTEGER:
                                // For example, a long StartTime in tbClientList receives a Long,
                                // while an int SN receives an Integer.
                                if (entity.getClass().getDeclaredFields()[j].getType() == long.class)
                                    entity.getClass().getDeclaredFields()[j].set(entity, db.getLong(k));
                                else
                                    entity.getClass().getDeclaredFields()[j].set(entity, db.getInt(k));
                                // The stored value always takes the long form, whatever the
                                // field's type.
                                cv.put(column, db.getLong(k));
                                break;

                            case Cursor.FIELD_TYPE_STRING:
                                entity.getClass().getDeclaredFields()[j].set(entity, db.getString(k));
                                cv.put(column, db.getString(k));
                                break;

                            case Cursor.FIELD_TYPE_NULL:
                                // cv.put runs first so the column is stored as an empty string
                                // even when Field.set rejects null for a primitive such as int SN;
                                // one entity serves all rows, so that field keeps the previous
                                // row's value, or 0 on the first row.
                                try {
                                    cv.put(column, "");
                                    entity.getClass().getDeclaredFields()[j].set(entity, null);
                                } catch (Exception e) {
                                }
                                break;

                            default:
                                entity.getClass().getDeclaredFields()[j].set(entity, "");
                                cv.put(column, "");
                                break;
                        }
                    }

                }

                // Runs once per row, after every matching field of that row has been set.
                Convert_collect.StoreBack(Tab_Name, cv, entity);
                db.moveToNext();
            }
        }
        } finally {
            db.close();
        }
    }

    public static BackupDownloader down_out;

    /**
     * Returns at once; all the work runs on the new thread.
     */
    public void DownLoad() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Set to true before the download starts; of the callbacks, only onFail sets it
                // back to false.
                RegisterInfoController_1.IsLoginStatus = true;
                // One login_backup is shared by every callback below for sending status codes.
                final login_backup getLogin = new login_backup("", "", true, true, mContext);
                file_stream.writeText_continue("Info", "DownTime.txt",
                        "DownLoad step1: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

                new BackupDownloader(new BackupDownloader.Callback() {
                    @Override
                    public void onProgressUpdated(int i) {
                        Message msg = new Message();
                        // The code is 91 when the stored login value equals "3" and 92 otherwise,
                        // including when it is null.
                        if (Infos.singleton().getLogin() != null && Infos.singleton().getLogin().equals("3") == true) {
                            msg.what = 91;
                        } else {
                            msg.what = 92;
                        }
                        // Progress is halved: i = 80 gives 40 and i = 100 gives 50, the value
                        // onSuccess passes.
                        QuaretorMain_1.mMsg = MyHandler.getInstance(i / 2, mContext);
                        // A failed send is ignored so the progress lines below are still written.
                        try {
                            QuaretorMain_1.mMsg.sendMessage(msg);
                        } catch (Exception e) {

                        }

                        file_stream.writeText_continue("Info1", "sign.txt",
                                "progress: " + i + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                        file_stream.writeText_continue("Info1", "sign.txt",
                                "================================================\n", true);
                    }

                    @Override
                    public void onSuccess(BackupDownloader down) {
                        Message msg = new Message();
                        if (Infos.singleton().getLogin() != null && Infos.singleton().getLogin().equals("3") == true) {
                            msg.what = 91;
                        } else {
                            msg.what = 92;
                        }

                        QuaretorMain_1.mMsg = MyHandler.getInstance(50, mContext);
                        QuaretorMain_1.mMsg.sendMessage(msg);

                        file_stream.writeText_continue("Info", "DownTime.txt",
                                "After down.getProgress:\n", true);

                        // Stored in the static field, and that field is what Download_GetData
                        // receives.
                        down_out = down;

                        getLogin.MSG_Code(72);

                        Download_Convert convert = new Download_Convert(mContext);
                        try {
                            // Only when conversion completes are StatusPage set to "Login" and
                            // codes 77 then 24 sent; any exception skips them and instead sends
                            // 28, waits 2 seconds and calls Re_StartPrepare.
                            convert.Download_GetData(down_out, get_Convert_collect);

                            file_stream.writeText_continue("Info1", "sign.txt",
                                    "after Download_GetData" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);


                            QuaretorMain_1.StatusPage = "Login";
                            getLogin.MSG_Code(77);
                            getLogin.MSG_Code(24);
                        } catch (Exception e) {
                            getLogin.MSG_Code(28);
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            OTA_Data_Process.Re_StartPrepare(false, mContext);
                        }

                        // Cleared on both the success path and the conversion-failure path.
                        GlobalVar.LoginStatus = "";

                    }

                    @Override
                    public void onFail(String msg) {
                        // Both login flags are cleared before any status code is sent; the codes
                        // follow the same login-value test as the progress messages, and any
                        // exception from them is swallowed.
                        GlobalVar.LoginStatus = "";
                        RegisterInfoController_1.IsLoginStatus = false;
                        try {
                            if (Infos.singleton().getLogin() != null && Infos.singleton().getLogin().equals("3") == true) {
                                getLogin.MSG_Code(78);
                                getLogin.MSG_Code(101);
                            } else {
                                getLogin.MSG_Code(79);
                                getLogin.MSG_Code(77);
                            }
                        } catch (Exception e) {
                        }

                    }
                }, mContext).execute();

            }
        }).start();
    }

    public void StoreDB_from_Server(BackupDownloader down) {
    }

}
