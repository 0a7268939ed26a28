/*
 * Migrates the app's SQLite schema. Each known table is renamed to a "_Temp" copy, recreated from
 * the current definitions, refilled from the copy, and the copies are then dropped. The same class
 * holds helpers that split, copy, flag, clear and drop the log and "_Trigger" tables, and others
 * that append timestamped lines to per-lock text log files. Most database work goes through
 * Infos.singleton().W_db_Open, called with "Run" to get a cursor and with "Create", "Delete" or
 * "Update" to change data; TransferPro and CreateNewTable use the API_DBHelper writable database
 * directly instead. Tables are found with LIKE patterns over sqlite_master, so the naming scheme
 * (the tbLog prefix, the _Temp and _Trigger suffixes) decides which tables each method touches.
 * Every method reads the context that the constructor stores in a static field.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class TransferDB {
    private static Context mContext;
    /**
     * Column list and closing semicolon shared by every log table. Callers prefix it with "Create
     * table IF not EXISTS <name>", so it has to start with the opening parenthesis and hold no
     * table name. CreateNewTable, SplitLog and CreateLogTable all build log tables from it, so a
     * column added here reaches each of them.
     */
    public static String CreateLog_sql = "(SN INTEGER PRIMARY KEY AUTOINCREMENT ," +
            " EventTime long , UserNM varchar(16) , Event Integer," +
            " DID BLOB, DID_Str varchar(32), FID_Str varchar(32), LogSN Integer," +
            " NickNM varchar(16),  OTA_log varchar(1)," +
            " Adjust_Flag varchar(1), DB_trigger varchar(1), LastUpdateNO varchar(1),"+
            " additional_data varchar(16), initiator Integer," +
            " SN_Str varchar(8));";

    /**
     * The context is stored in a static field, so building a new TransferDB replaces the context
     * used by every existing instance as well.
     */
    public TransferDB(Context mContext) {
        TransferDB.mContext = mContext;
    }

    /**
     * The order of steps matters. Old _Temp leftovers are cleared first. Then every table is
     * renamed to <name>_Temp, fresh tables are created, a fresh log table is built for each
     * renamed log copy, rows are copied back, and finally the _Temp copies are dropped. Copying
     * needs both the old and the new table to exist at the same time.
     */
    public void TransferPro(){
        API_DBHelper dbHandler = API_DBHelper.getInstance(mContext);
        SQLiteDatabase api_db = dbHandler.getWritableDatabase();

        // Clears any _Temp tables left from an earlier run, since a RENAME to a name that is
        // already taken fails and would leave that table under its old schema.
        DropNowTables("_Temp");
        // Each rename is tried on its own. A table that does not exist yet on this install only
        // logs an exception inside AlterTable, and the remaining tables still get renamed.
        AlterTable("tbParam",api_db);
        AlterTable("tbClientList",api_db);
        AlterTable("tbSecurity",api_db);
        AlterTable("tbDeviceList",api_db);


        // Finds tbLog itself and every per-device log table such as tbLog_<DID>, so each of them
        // is renamed to a _Temp copy as well.
        String[] selections = {"tbLog%"};
        Cursor LogTable_name = api_db.rawQuery(
                "SELECT name FROM sqlite_master " +
                        "WHERE name like '" + selections[0] +
                        "' and type='table' ", null);
        // An empty result makes moveToFirst return false, and no log table is renamed.
        if (LogTable_name.moveToFirst()) {
            while (!LogTable_name.isAfterLast()) {
                AlterTable(LogTable_name.getString(0),api_db);
                LogTable_name.moveToNext();
            }
        }
        LogTable_name.close();


        // The rest of the fixed table set is renamed in the same way. The names here must match
        // the ones CreateNewTable and the InsertTable calls below use.
        AlterTable("tbBlackList",api_db);
        AlterTable("tbServerList",api_db);
        AlterTable("tbPRC_TID",api_db);
        AlterTable("tbPowerCount",api_db);
        AlterTable("tbDeleteList",api_db);
        AlterTable("tbModalParam",api_db);
        AlterTable("tbAccessRight",api_db);
        AlterTable("tbAccessRight_4byte",api_db);
        AlterTable("tbNewSeqNO",api_db);
        AlterTable("tbtemp_DeviceList",api_db);
        AlterTable("tbWifi_Request",api_db);
        AlterTable("tbWifi_Response",api_db);

        AlterTable("tbNetCode",api_db);
        AlterTable("tbGatewayList",api_db);
        AlterTable("tbEventCtl",api_db);
        AlterTable("tbTempBackup",api_db);
        AlterTable("tbTempPRC_TID",api_db);

        // An empty ending recreates every table under its live name with the current column set.
        // It also creates tbLog, which CreateLogTable later skips.
        CreateNewTable("");
        // CreateNewTable closes the database it got from the helper, so a new writable handle is
        // fetched before more raw queries are run.
        SQLiteDatabase api_db2 = dbHandler.getWritableDatabase();

        // Builds one empty log table for each renamed log copy; for example, tbLog_A1_Temp gives
        // tbLog_A1. This must happen before the log rows are copied below.
        CreateLogTable(api_db2);

        //InsertData
        InsertTable("tbParam_Temp", "tbParam",0);
        // Start 0 copies every column, SN included, so rows keep their old primary keys in the new
        // tables.
        InsertTable("tbClientList_Temp", "tbClientList",0);
        InsertTable("tbSecurity_Temp", "tbSecurity",0);
        InsertTable("tbDeviceList_Temp", "tbDeviceList",0);



        //query,只動到LOG
        selections = new String[]{"tbLog%_Temp"};
        // Only the renamed log copies match this pattern. Their live counterparts were just
        // created by CreateLogTable.
        Cursor LogTable_name2 = api_db2.rawQuery(
                "SELECT name FROM sqlite_master " +
                        "WHERE name like '" + selections[0] +
                        "' and type='table' ", null);
        if (LogTable_name2.moveToFirst()) {
            while (!LogTable_name2.isAfterLast()) {
                String TableNM = LogTable_name2.getString(0);
                // Strips the five-character "_Temp" suffix to get the target name; for example,
                // "tbLog_1A2B_Temp" (15 characters) keeps its first 10 characters, "tbLog_1A2B".
                InsertTable(TableNM,TableNM.substring(0, TableNM.length()-5),0);
                LogTable_name2.moveToNext();
            }
        }
        LogTable_name2.close();


        // These pairs must mirror the rename list above. A missing _Temp table makes InsertTable
        // return early, so nothing is copied for it.
        InsertTable("tbBlackList_Temp", "tbBlackList",0);
        InsertTable("tbServerList_Temp", "tbServerList",0);
        InsertTable("tbPRC_TID_Temp", "tbPRC_TID",0);
        InsertTable("tbPowerCount_Temp", "tbPowerCount",0);
        InsertTable("tbDeleteList_Temp", "tbDeleteList",0);
        InsertTable("tbModalParam_Temp", "tbModalParam",0);
        InsertTable("tbAccessRight_Temp", "tbAccessRight",0);
        InsertTable("tbAccessRight_4byte_Temp", "tbAccessRight_4byte",0);
        InsertTable("tbNewSeqNO_Temp", "tbNewSeqNO",0);
        InsertTable("tbtemp_DeviceList_Temp", "tbtemp_DeviceList",0);
        InsertTable("tbWifi_Request_Temp", "tbWifi_Request",0);
        InsertTable("tbWifi_Response_Temp", "tbWifi_Response",0);
        InsertTable("tbNetCode_Temp", "tbNetCode",0);
        InsertTable("tbGatewayList_Temp", "tbGatewayList",0);
        InsertTable("tbEventCtl_Temp", "tbEventCtl",0);
        InsertTable("tbTempBackup_Temp", "tbTempBackup",0);
        InsertTable("tbTempPRC_TID_Temp", "tbTempPRC_TID",0);

        //DropOld Table
        DropNowTables("_Temp");

        // The _Temp drop above goes through W_db_Open rather than this handle, so this handle is
        // only closed once every step is done.
        api_db2.close();
    }

    /**
     * Renames TableNM to TableNM_Temp on the given handle. A missing source table or a name that
     * is already taken raises an exception, which is logged and not rethrown, so the caller always
     * moves on.
     */
    private void AlterTable(String TableNM,SQLiteDatabase api_db){
        try {
            api_db.execSQL("ALTER TABLE "+TableNM+" RENAME TO "+TableNM+"_Temp;");//rename Table
        } catch (Exception e) {
            new LogException(e, "AlterTable");
        }
    }

    /**
     * Copies every row of OldTableName into NewTableName, using the old table's column names from
     * index Start onward. The column names are read from the cursor's metadata, so no rows need to
     * be fetched for this step.
     */
    public void InsertTable(String OldTableName,String NewTableName,int Start){
        Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT  * FROM " + OldTableName, null, mContext, true, null, "");
        // The query gives null when the _Temp table is absent (its rename failed).
        if (cursor == null)
            return;
        // The column order comes from the old table's definition, and the same list is used on
        // both sides of the INSERT, so the values line up by name rather than by position.
        int ColumnQty = cursor.getColumnCount();
        String str=""; //for table ColumnName...

        // Builds a comma-separated list with no trailing comma; for example, columns SN, Name, Age
        // with Start 1 give "Name, Age".
        for (int i = Start; i < ColumnQty; i++) {
            if(i==(ColumnQty-1))
                str = str + cursor.getColumnName(i);//get column
            else
                str = str + cursor.getColumnName(i) + ", ";//get column
        }

        // Every listed column must also exist in NewTableName. Columns added only in the new
        // schema are left to their defaults, and a column that was dropped from the new schema
        // makes the statement fail.
        String CopyTable_SQL = "INSERT INTO "+NewTableName+"("+str+")  SELECT "+str+" from "+OldTableName+";";//insert

        // The cursor was only needed for column names, so it is closed before the insert runs.
        cursor.close();
        Infos.singleton().W_db_Open("Create", CopyTable_SQL, null, mContext, false, null, "");
    }


    /**
     * Creates every application table, with ending appended to each name ("" for the live tables).
     * IF NOT EXISTS leaves an existing table and its old columns untouched, which is why
     * TransferPro renames the old tables first so these definitions take effect.
     */
    public void CreateNewTable(String ending){
        API_DBHelper dbHandler = API_DBHelper.getInstance(mContext);
        SQLiteDatabase api_db = dbHandler.getWritableDatabase();

        // tbParam holds the app-wide settings and keys in a single table. Its column names must
        // match what the rest of the app reads and writes.
        String CreateDB_SQL = "Create table IF not EXISTS tbParam"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "UseNM varchar(16) , UserPhone varchar(15) , Email varchar(50)," +
                " EnableUAP varchar(1) , UAP varchar(16) , AskUAPTime varchar(3)," +
                " EnableAutoHide varchar(1) , AutoHideTime varchar(3)," +
                " WarnBar varchar(1)," +
                " EnableBeep varchar(1) , EnableLED varchar(1) , EnableVibrate varchar(1)," +
                " CheckVersion varchar(1), MaxLogQty Integer, AutoCount varchar(1)," +
                " CountQty Integer, UpdateDB varchar(1),"+
                "  PubKey BLOB, PubKey_Str varhcar(32), PriKey BLOB, PriKey_Str varchar(32), EnSessionKey varchar(32) ," +
                " BackupNO Integer, XmlVersion Integer,"+
                " IsPassword varchar(1), IsBackup vachar(1), IsLogin varchar(1),"+
                " BackupTime Integer, DB_Trigger varchar(1), LoginPass varchar(20),"+
                " LastUpdateNO Integer, UploadNO Integer," +
                " JPUSH varchar(1), gcmID varchar(20),"+
                " LoginSimpleHash varchar(32), LoginTime Integer, " +
                " LoginNO Integer, AccessKey varchar(32), RssiValue Integer, SecretKey varchar(50)," +
                " IFTTT_Lock varchar(1), IFTTT_Denied varchar(1), TutorialShow varchar(1)," +
                " IFTTT_Others varchar(1), DiagnosisLog varchar(1), CloudCentric varchar(1));" +
                " ";

        api_db.execSQL(CreateDB_SQL+"");

        StringBuilder sbClientList = new StringBuilder();
        sbClientList.append("Create table IF not EXISTS tbClientList"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID BLOB , DN varchar(16) ," +
                " UserID BLOB , UserName varchar(16) , Administrator varchar(1)," +
                " PIN varchar(16), JoinTime Integer, NickNM varchar(16)," +
                " PhoneNM varchar(15), ForceEnablePIN varchar(1), "+
                " DeleteCheck varchar(1), DID_Str varchar(32), SN_Str varchar(8)," +
                " FPIN_Sync varchar(1), " +
                " FID BLOB, FID_Str varchar(16), IsCard varchar(1)," +
                " PatternNO BLOB, WeekMark BLOB, MonthMark BLOB, StartTime Integer, EndTime Integer," +
                " AccessSync varchar(1), DeleteNow varchar(1), Email varchar(50), ClientStatus varchar(1)," +
                " CommSeq_SN Integer, NotifyFlag varchar(1), UnRead varchar(1), DuplicateNM varchar(1), SetEvent varchar(1)," +
                " Nick_UserNM varchar(16), temp_Credential BLOB, DB_Trigger varchar(1), LastUpdateNO varchar(1), SuspendFlag varchar(1)," +
                " SuspendSync varchar(1), AR_Type varchar(1), SuspendCredential BLOB, " +
                "RecordTime integer, TempTID BLOB, AR_TimeStamp Integer);");

        api_db.execSQL(sbClientList.toString());
        api_db.execSQL(sbClientList.toString());

        // tbSecurity keeps the identifiers used for pairing; like tbParam, it is skipped by
        // DeleteAllTables and UpdateTables_withFlag.
        String CreateSecurity_SQL = "Create table IF not EXISTS tbSecurity"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , FID BLOB , AID BLOB , UserName varchar(16)," +
                " SID BLOB , SFID BLOB , SAID BLOB , SSID BLOB ," +
                " DIN varchar(16) , GIN varchar(16), SIMID varchar(20), DB_Trigger varchar(1), LastUpdateNO varchar(1));";

        api_db.execSQL(CreateSecurity_SQL+"");

        // tbDeviceList has one row per paired lock. DID_Str, FID_Str and SN_Str are the text forms
        // used as keys by the other tables here.
        StringBuilder sbDeviceList = new StringBuilder();
        sbDeviceList.append("Create table IF not EXISTS tbDeviceList"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DeviceNM varchar(16) , DeviceNO varchar(16) ," +
                " Administrator varchar(16) , SIMNO varchar(20) , DID BLOB , DID_FID_SN BLOB , DID_Key_RandomSimNO BLOB ," +
                " SDID_FID_Key BLOB , Notes varchar(16), EnablePIN varchar(1), EnableGIN varchar(1)," +
                " NeedDel_Sync varchar(1), NeedPIN_Sync varchar(1), NeedGIN_Sync varchar(1) ,"+
                " HideLock varchar(1), EnableBLT varchar(1), NeedBLT_Sync varchar(1), GIN varchar(16),"+
                " FPIN varchar(1), LowBattery varchar(1), UR_NM_Sync varchar(1),"+
                " NeedFPIN_Sync varchar(1), DID_Str varchar(32), SN_Str varchar(8), "+
                " OriginalPIN varchar(1), OriginalGIN varchar(1), FW_Ver varchar(16), LogSN Integer, FID_Str varchar(32), "+
                " LockNM_Sync varchar(1), Lock_NickNM varchar(16), "+
                " Otp1 varchar(1), Otp2 varchar(1), Otp3 varchar(1), Otp4 varchar(1), Otp5 varchar(1), "+
                " RollingNO Integer, MimeType varchar(32), SimKeyFlag varchar(1)," +
                " CommSeq_SN Integer, Admin_FID_Str varchar(32), SeqHashKey Blob, PhoneClient varchar(1)," +
                " OTA_Lock varchar(1), UnRead varchar(1), DuplicateNM varchar(1), SetEvent varchar(1),"+
                " NewClientEvent varchar(1), Lock_TwoNM varchar(16), MACID varchar(17), OriginalMACID varchar(17), " +
                " AutoUnlock varchar(1), WifiEnable varchar(1), Wifi_Time Integer, DB_Trigger varchar(1), LastUpdateNO varchar(1), " +
                " NetCodeMode varchar(1), IsPairing Integer, SuspendSync varchar(1)," +
                " DID_LoginHash varchar(32), DST_Enable varchar(1) , Locate_X real, Locate_Y, real, Locate_Distance Integer, IsGPS_Unlock varchar(1)," +
                " AutoVibrate varchar(2), GatewayLockTime integer, Rssi_Distance integer, ConstraintEnable varchar(1)," +
                " BatteryDate Integer, Temp_LockDelay Integer, IsLeashed Integer, VaricodeLimit integer," +
                " TimeZone_country varchar(16), PairDST BLOB);");

        api_db.execSQL(sbDeviceList.toString());


        sbDeviceList.append("CREATE UNIQUE INDEX IndexKey ON tbDeviceList"+ending+
                "(DID_Str, FID_Str, SN_Str, DeviceNM, LogSN)");

        api_db.execSQL(sbDeviceList.toString());


        // The log table reuses the shared CreateLog_sql column list, so it matches the per-device
        // tables made by SplitLog and CreateLogTable.
        StringBuilder sbLogTable = new StringBuilder();
        sbLogTable.append("Create table IF not EXISTS tbLog"+ending+
                CreateLog_sql);
        api_db.execSQL(sbLogTable.toString());

        sbLogTable.append("CREATE UNIQUE INDEX IndexKey ON tbLog"+ending+
                "(DID_Str, FID_Str, SN_Str, DeviceNM, EventTime, LogSN)");

        api_db.execSQL(sbLogTable.toString());


        // tbNewSeqNO keeps sequence and rolling numbers per DID_Str.
        StringBuilder sbSeqNOList = new StringBuilder();
        sbSeqNOList.append("Create table IF not EXISTS tbNewSeqNO"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID_Str varchar(32) , "+
                " SeqNO Integer, RollingNO Integer, DB_Trigger varchar(1), LastUpdateNO varchar(1), AR_TimeStamp Integer);");

        api_db.execSQL(sbSeqNOList.toString());

        sbSeqNOList.append("CREATE UNIQUE INDEX IndexKey ON tbLog"+ending+
                "(DID_Str, SeqNO)");

        api_db.execSQL(sbSeqNOList.toString());


        // Each table that takes part in syncing carries DB_Trigger and LastUpdateNO columns, which
        // UpdateTables_withFlag and DeleteTriggerTables work on.
        String BlackList_SQL = "Create table IF not EXISTS tbBlackList"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long , DID BLOB ," +
                " DID_Str varchar(32), FID BLOB, FID_Str varchar(32), DB_Trigger varchar(1), LastUpdateNO varchar(1) );";

        api_db.execSQL(BlackList_SQL+"");

        String ServerList_SQL = "Create table IF not EXISTS tbServerList"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID_Str varchar(32), SN_Str varchar(8),"+
                " Flag varchar(1), DB_Trigger varchar(1), LastUpdateNO varchar(1) );";

        api_db.execSQL(ServerList_SQL+"");

        String tbPRC_TID = "Create table IF not EXISTS tbPRC_TID"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID BLOB, SDID_TID_Key BLOB, RandomKey BLOB, TID_SN BLOB," +
                " DID_Str varchar(32), SN_Str varchar(8), Admin_Client varchar(1), FID BLOB, FID_Str varchar(32), " +
                " RollingNO Integer, UpdateFlag varchar(1), Credential BLOB, DB_Trigger varchar(1), LastUpdateNO varchar(1));";

        api_db.execSQL(tbPRC_TID+"");

        String tbPowerCount = "Create table IF not EXISTS tbPowerCount"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , EventTime long, CountQty integer, PowerValue integer,"+
                " Event integer, DB_Trigger varchar(1), LastUpdateNO varchar(1) );";

        api_db.execSQL(tbPowerCount+"");

        String tbDeleteList = "Create table IF not EXISTS tbDeleteList"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , UserName varchar(16), DID_Str varchar(16), SN_Str varchar(8),"+
                " FID_Str varchar(32), OTA_Del varchar(1), DB_Trigger varchar(1), LastUpdateNO varchar(1), TID_Key varchar(32), RecordTime integer, "+
                " DelEmail varchar(50), NickNM varchar(16), AR_TimeStamp integer, ClientType varchar(1));";

        api_db.execSQL(tbDeleteList+"");

        // tbModalParam keeps per-lock parameters, each stored both as a BLOB and as a string form.
        String tbModalParam = "Create table IF not EXISTS tbModalParam"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str varchar(32), CustomerID_Str varchar(4), "+
                " ModalID_Str varchar(4), ParamID BLOB, ParamID_Str varchar(2), ParamName varchar(10),"+
                " Value BLOB, Value_Str varchar(10), ParamSync varchar(1), DB_Trigger varchar(1),"+
                " LastUpdateNO varchar(1), ParamStampTime Integer);";

        api_db.execSQL(tbModalParam+"");

        // tbAccessRight keeps schedules per lock and user (week and month masks, start and end
        // times), and tbAccessRight_4byte below keeps the same kind of data in a shorter layout.
        String tbAccessRight = "Create table IF not EXISTS tbAccessRight"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str varchar(32), FID_Str varchar(32), "+
                " SN_Access BLOB, SN_Str varchar(2), PatternNO Integer, WeekMark BLOB, Week_Str varchar(16),"+
                " G_D varchar(1), MonthMark BLOB, Month_Str varchar(32), StartTime Integer, Duration Integer,"+
                " StartDate Integer, EndDate Integer, EndTime Integer, Access_Sync varchar(1), ValidTemp varchar(1), "+
                " SettingStr varchar(100), TempAccessCode BLOB, AccessStatus varchar(1), DB_Trigger varchar(1),"+
                " LastUpdateNO varchar(1), AR_TimeStamp integer);";

        api_db.execSQL(tbAccessRight+"");

        String tbtemp_DeviceList = "Create table IF not EXISTS tbtemp_DeviceList"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID_Str varchar(32), SDID_TID_Key BLOB , "+
                " TID_SN BLOB, RandomKey BLOB, TID_SN_Str varchar(3), DB_Trigger varchar(1), LastUpdateNO varchar(1));";

        api_db.execSQL(tbtemp_DeviceList+"");

        String tbWifi_Request = "Create table IF not EXISTS tbWifi_Request"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID_Str varchar(32), FID_Str varchar(32),"+
                " CommSEQ integer, CommCode varchar(2),  RollingNO integer, LockSEQ integer, CommTime time, "+
                " CredentialData blob, Flag varchar(1), Password varchar(16), ClientNM varchar(16),"+
                " AccessRight blob, StartTime time, EndTime time, DB_Trigger varchar(1), LastUpdateNO varchar(1),"+
                " AR_Type varchar(1), AssignDID varchar(1), GatewayID varchar(32), IsRead varchar(1),"+
                " CommType varchar(1), State varchar(1));";

        api_db.execSQL(tbWifi_Request+"");

        String tbWifi_Response = "Create table IF not EXISTS tbWifi_Response"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID_Str varchar(132), FID_Str varchar(32),"+
                " LockNM varchar(16), CommSEQ integer, CommCode varchar(2), ActionStatus varchar(2),"+
                " RollingNO integer, LockSEQ integer, ResponseTime time, ResponseData blob, Flag varchar(1),"+
                " DB_Trigger varchar(1), LastUpdateNO varchar(1));";

        api_db.execSQL(tbWifi_Response+"");

        String tbNetCode = "Create table IF not EXISTS tbNetCode"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID_Str varchar(32), FID_Str varchar(32),"+
                " Mode varchar(1), TimeZone varchar(2), StartDate Integer, DurationDay varchar(2),"+
                " DurationHour varchar(2), StartHour varchar(2), DB_Trigger varchar(1), LastUpdateNO varchar(1));";

        api_db.execSQL(tbNetCode+"");

        // Like tbAccessRight, but WeekMark is a seven-character string, and OrderSN and AR_Type
        // are added.
        String tbAccessRight_4byte = "Create table IF not EXISTS tbAccessRight_4byte"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str varchar(32), FID_Str varchar(32), "+
                " SN_Access BLOB, SN_Str varchar(2), WeekMark varchar(7), StartTime Integer, EndTime Integer, "+
                " Access_Sync varchar(1), ValidTemp varchar(1), SuspendFlag varchar(1), "+
                " SettingStr varchar(100), TempAccessCode BLOB, AccessStatus varchar(1), DB_Trigger varchar(1),"+
                " LastUpdateNO varchar(1), OrderSN Integer, AR_Type varchar(1), AR_TimeStamp integer);";

        api_db.execSQL(tbAccessRight_4byte+"");

        String tbGatewayList = "Create table IF not EXISTS tbGatewayList"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT, GatewayID varchar(16), GatewayModel varchar(16), "+
                " GatewayNM varchar(16), MACID varchar(16), DID_Str varchar(32), APP_MAC_Key BLOB,"+
                " GW_Seq Integer, Flag varchar(1), "+
                " GW_Rolling integer, IsBlock varchar(1), FW_Ver varchar(16), SSID varchar(16),"+
                " PlainID varchar(16), Token varchar(32), "+
                " Code_Ver varchar(8), DB_Trigger varchar(1), "+
                " LastUpdateNO varchar(1), GatewayStatus integer, GatewayMiss Integer, DiagnosTime Integer);";

        api_db.execSQL(tbGatewayList+"");

        // tbEventCtl has no DB_Trigger or LastUpdateNO column, unlike most of the other tables.
        String tbEventCtl = "Create table IF not EXISTS tbEventCtl"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT, EventID varchar(16), Flag varchar(1));";

        api_db.execSQL(tbEventCtl+"");

        // Creates tbTempBackup, which has no DB_Trigger column either. DeleteTriggerTables skips
        // any name containing tbTempBackup in its flagged mode.
        String tbParam_temp = "Create table IF not EXISTS tbTempBackup"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID_Str varchar(32) , "+
                " FID_Str varchar(32), ParamID_Str varchar(2), BackupNO Integer, BackupTableNM varchar(32));";

        api_db.execSQL(tbParam_temp+"");


        // tbTempPRC_TID uses the same columns as tbPRC_TID.
        String tbTempPRC_TID = "Create table IF not EXISTS tbTempPRC_TID"+ending+
                "(SN INTEGER PRIMARY KEY AUTOINCREMENT , DID BLOB, SDID_TID_Key BLOB, RandomKey BLOB, TID_SN BLOB," +
                " DID_Str varchar(32), SN_Str varchar(8), Admin_Client varchar(1), FID BLOB, FID_Str varchar(32), " +
                " RollingNO Integer, UpdateFlag varchar(1), Credential BLOB, DB_Trigger varchar(1), LastUpdateNO varchar(1));";

        api_db.execSQL(tbTempPRC_TID+"");

        // Closes the helper's database, so a caller that needs the database afterwards must fetch
        // a new handle, as TransferPro does.
        api_db.close();
    }

    /**
     * Drops each known table with ending appended, then every table whose name matches LIKE
     * '%<ending>'. IF EXISTS makes drops of absent tables harmless. With ending "" the pattern is
     * "%", which matches every table in sqlite_master, so the whole set is dropped.
     */
    public void DropNowTables(String ending){
        // These explicit drops go through W_db_Open, not the API_DBHelper handle TransferPro
        // holds.
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbParam" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbClientList" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbSecurity" + ending, null, mContext, false, null, "");

        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbDeviceList" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbLog" + ending, null, mContext, false, null, "");

        // The pattern step catches suffixed tables not named in the fixed list, such as the
        // per-device tbLog_<DID>_Temp copies.
        String[] selections = {"%"+ending};
        String selection = "SELECT name FROM sqlite_master " +
                "WHERE name like '" + selections[0] +
                "' and type='table' ";
        // Reads the names into a cursor first and drops each one while walking it.
        Cursor LogTable_name = Infos.singleton().W_db_Open("Run", selection, null, mContext, true, null, "");
        if (LogTable_name.moveToFirst()) {
            while (!LogTable_name.isAfterLast()) {
                String TableNM = LogTable_name.getString(0);
                Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS "+TableNM, null, mContext, false, null, "");
                LogTable_name.moveToNext();
            }
        }
        LogTable_name.close();

        // The remaining explicit drops follow, for the tables that come after the log tables in
        // TransferPro's order.
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbBlackList" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbServerList" + ending, null, mContext, false, null, "");

        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbPRC_TID" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbPowerCount" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbDeleteList" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbModalParam" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbAccessRight" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbAccessRight_4byte" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbNewSeqNO" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbtemp_DeviceList" + ending, null, mContext, false, null, "");

        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbWifi_Reuest" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbWifi_Response" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbNetCode" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbGatewayList" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbEventCtl" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbTempBackup" + ending, null, mContext, false, null, "");
        Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS tbTempPRC_TID" + ending, null, mContext, false, null, "");
    }

    /**
     * Reads the first row of the cursor into a formatted line and builds a file name for it. The
     * cursor is closed both inside LogData and here.
     */
    public void TransferLog_DB(Cursor cursor, String LockNM,String UserId,String LogPath,String NickName) throws IOException {

        // LogData closes the cursor before returning.
        String str_log_sort = LogData(cursor);
        String time_str = LogPath;

        String new_LogColumn_str = time_str+", "+NickName+", "+str_log_sort;
        // Spaces are removed from the lock name, and in the user id they become underscores;
        // colons are then replaced with underscores as well.
        String FileName = LockNM.replace(" ","") +"_"+UserId.replace(" ","_")+".txt";
        FileName = FileName.replace(":","_");
        cursor.close();
    }

    /**
     * Appends a timestamped nickname line to one lock's log file, or, for "All_Locks", hands a
     * "Set name" line to file_stream.handle_all_file for the Logs folder. The incoming
     * NickName_Cmd value is replaced in every branch.
     */
    public void TransferLog_DB(String LockNM,String UserId,String NickName_Cmd,String NickName) throws IOException {
        // "All_Locks" is compared exactly, with case, against the lock name.
        if(!LockNM.equals("All_Locks")){
            // An empty NickName is logged as "Remove nickname" instead of "Set nickname".
            if(!NickName.equals("")) {//not to empty
                NickName_Cmd = MyApp.mSDF.format(new Date(System.currentTimeMillis())) + ", "+
                        "Set nickname " + NickName + "\n";
            }else{//nick is empty
                NickName_Cmd = MyApp.mSDF.format(new Date(System.currentTimeMillis())) + ", " +
                        "Remove nickname "+"\n";
            }

            // File name rule: the lock name "Front Door" and the user id "User A" give
            // "FrontDoor_User_A.txt". This must stay the same as in TransferLog_LockNM so that
            // both methods append to the same file.
            String FileName = LockNM.replace(" ", "") +"_"+UserId.replace(" ", "_")+".txt";
            file_stream.writeText_log(GlobalVar.imagePhth+"Logs/", FileName, NickName_Cmd, true);
        }else {
            // One "Set name" line goes through file_stream.handle_all_file for the whole Logs
            // folder, so no single file name is built here.
            NickName_Cmd = MyApp.mSDF.format(new Date(System.currentTimeMillis())) + ", " +
                    "Set name " + NickName + "\n";
            // The folder path is GlobalVar.imagePhth plus "Logs/", the same folder used for the
            // single-lock files.
            file_stream.handle_all_file(GlobalVar.imagePhth+"Logs/",NickName_Cmd);
        }
    }

    /**
     * The file name comes from the current LockNM, not NewLockNM, so the rename line goes into the
     * existing log file for that lock.
     */
    public void TransferLog_LockNM(String LockNM,String UserId,String NewLockNM) throws IOException {
        String FileName = LockNM.replace(" ","") +"_"+UserId.replace(" ","_")+".txt";
        String LogColumn_str = MyApp.mSDF.format(new Date(System.currentTimeMillis())) + ", "+
                "Set Lock name "+NewLockNM+"\n";
        file_stream.writeText_log(GlobalVar.imagePhth+"Logs/", FileName, LogColumn_str, true);
    }

    /**
     * Reads the whole file and returns a value taken from its last line: for "LogSN", the text
     * after the last comma; for any other value, the first 19 characters. An empty file returns
     * "", and so does an IOException (for example, a missing file), which is logged.
     */
    public String GetLastLine(String DirFileNM,String GetColumn) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(DirFileNM));
            String lastLine = "";
            String currentLine;
            if (GetColumn.equals("LogSN")) {
                while ((currentLine = reader.readLine()) != null) {
                    // The text is not trimmed; for example, "x, y, 42" gives " 42", with a leading
                    // space.
                    lastLine = currentLine.substring(currentLine.lastIndexOf(",") + 1, currentLine.length());
                }
            }else{
                while ((currentLine = reader.readLine()) != null) {
                    // A line shorter than 19 characters throws StringIndexOutOfBoundsException,
                    // which is not an IOException, so the catch below does not handle it.
                    lastLine = currentLine.substring(0, 19);
                }

            }
            // The finally block closes the reader again. Closing a BufferedReader a second time
            // has no effect.
            reader.close();
            return lastLine;

        } catch (IOException e) {
            new LogException(e, "GetLastLine");
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    new LogException(e, "GetLastLine");
                }
            }
        }
    }

    /**
     * Formats the first row of the cursor as "time,event," plus a newline. Only column 1
     * (EventTime, formatted as a date from milliseconds with MyApp.mSDF) and column 3 (Event,
     * turned into text by NewShowUI.PrintEvent) are written. Every other column is read but not
     * output.
     */
    public String LogData(Cursor cursor) throws IOException{
        int ColumnQty = cursor.getColumnCount();
        StringBuilder buffer = new StringBuilder();
        // Only the first row is used. The cursor is expected to hold at least one row.
        cursor.moveToFirst();
        for (int i=0;i<ColumnQty;i++) {
            // NULL, float and blob fields match neither case, so even column 1 or 3 is left out
            // when its value is NULL.
            int type = cursor.getType(i);
            switch (type){
                case Cursor.FIELD_TYPE_STRING:
                case Cursor.FIELD_TYPE_INTEGER:
                    if(i==1) {//EventTime
                        buffer.append(  MyApp.mSDF.format(new Date(cursor.getLong(1)))+",");
                    }else if (i==3){//Event
                        buffer.append(NewShowUI.PrintEvent(cursor.getInt(i), false, "", mContext) + ",");
                    }
                    break;
            }
        }
        buffer.append("\n");
        // The cursor is closed here, so the caller must not read from it after this returns.
        cursor.close();
        return buffer.toString();
    }

    /**
     * When a table named exactly tbLog exists, creates one tbLog_<DID_Str> table for each distinct
     * DID_Str in it and copies that device's rows across. tbLog itself is left in place.
     */
    public void SplitLog(){
        String String[] = new String[]{"tbLog"};
        String TableName_log =
                "SELECT name " +
                        "FROM sqlite_master " +
                        "WHERE  name " +
                        "= '" + String[0] + "' "+
                        "and type='table' ";

        Cursor cursor_log = Infos.singleton().W_db_Open("Run", TableName_log, null, mContext, true, null, "");

        // The name is compared with "=", not LIKE, so a count of 1 means tbLog itself exists.
        // Otherwise nothing is split.
        if(cursor_log.getCount()==1) {

            //begin Create table tbLog_DID
            Cursor TriggerLog= Infos.singleton().W_db_Open("Run", "SELECT distinct DID_Str FROM tbLog", null, mContext, true, null, "");

            // The array has one slot for each distinct DID_Str, and each table name is the prefix
            // "tbLog_" followed by that DID string.
            String TableName_DID[] = new String[TriggerLog.getCount()];
            TriggerLog.moveToFirst();
            for (int i = 0; i < TableName_DID.length; i++) {
                TableName_DID[i] = "tbLog_"+TriggerLog.getString(0);
                // IF NOT EXISTS lets SplitLog run again without failing on tables it made before.
                // In that case the rows are appended again.
                String StrSQL_Str = "Create table IF not EXISTS " + TableName_DID[i] + CreateLog_sql;
                Infos.singleton().W_db_Open("Create", StrSQL_Str + "", null, mContext, false, null, "");
                TriggerLog.moveToNext();
            }

            TriggerLog.close();


            //end Create table tbLog_DID


            //begin insert [Table Log_DID] data
            for (int i = 0; i < TableName_DID.length; i++) {
                // This cursor is only used for its column names. The rows that get copied are
                // picked by the INSERT below.
                Cursor TriggerLog_cursor = Infos.singleton().W_db_Open("Run", "SELECT  * FROM tbLog where DID_Str= ?", new String[]{TableName_DID[i]}, mContext, true, null, "");

                String str = "";
                int ColumnQty = TriggerLog_cursor.getColumnCount();
                // The loop starts at column 1, so SN is left out and each new table numbers its
                // rows from its own AUTOINCREMENT.
                for (int z = (1); z < ColumnQty; z++) {
                    if(z==(ColumnQty-1))
                        str = str + TriggerLog_cursor.getColumnName(z);
                    else
                        str = str + TriggerLog_cursor.getColumnName(z) + ", ";
                }

                // Removes the six-character "tbLog_" prefix to get the DID back; for example,
                // "tbLog_A1B2" gives "A1B2".
                String UniDID = (String) TableName_DID[i].subSequence(6, TableName_DID[i].length());
                // The DID is placed inside quotes in the SQL text, so the copy selects only the
                // rows for that device.
                String StrSQL_Str = "INSERT INTO " + TableName_DID[i] + "(" + str + ")  SELECT " + str + " from tbLog where DID_Str='" + UniDID + "';";
                Infos.singleton().W_db_Open("Create", StrSQL_Str + "", null, mContext, false, null, "");

                TriggerLog_cursor.close();
            }
            //end insert [Table Log_DID] data

        }

        cursor_log.close();
    }

    /**
     * Drops every table whose name matches tbLog_%, except tbLog_Trigger, which is kept. The plain
     * tbLog table does not match this pattern, so it stays.
     */
    public void DropLogTables(){
        String[] selections = {"tbLog_%"};
        String selection = "SELECT name FROM sqlite_master " +
                "WHERE name like '" + selections[0] +
                "' and type='table' ";
        Cursor LogTable_name = Infos.singleton().W_db_Open("Run", selection, null, mContext, true, null, "");
        if (LogTable_name.moveToFirst()) {
            while (!LogTable_name.isAfterLast()) {
                String TableNM = LogTable_name.getString(0);
                // The if covers only the drop call on the next line; moveToNext runs for every
                // name, so the loop always advances.
                if(!TableNM.equals("tbLog_Trigger"))
                Infos.singleton().W_db_Open("Create", "DROP TABLE IF EXISTS "+TableNM, null, mContext, false, null, "");
                LogTable_name.moveToNext();
            }
        }
        LogTable_name.close();
    }

    /**
     * Empties the rows of each table whose name ends in _Trigger. With TriggerFlag set, only rows
     * whose LastUpdateNO is '1' are removed, and tbTempBackup tables are skipped; without it,
     * every row is removed. The tables themselves are kept. A failure on one table is logged, and
     * the loop goes on to the next.
     */
    public void DeleteTriggerTables(boolean TriggerFlag,int Type){
        String[] selections = {"%_Trigger"};
        String selection = "SELECT name FROM sqlite_master " +
                "WHERE name like '" + selections[0] +
                "' and type='table' ";


        Cursor Trigger_name = Infos.singleton().W_db_Open("Run", selection, null, mContext, true, null, "");
        if (Trigger_name.moveToFirst()) {
            while (!Trigger_name.isAfterLast()) {
                String NowTbName = Trigger_name.getString(0);
                try {
                    if (TriggerFlag) {//delete only rows whose LastUpdateNO is 1
                        // The match is on the text "tbTempBackup" anywhere in the name, because
                        // the LastUpdateNO filter needs a column that tbTempBackup was created
                        // without.
                        if (!NowTbName.contains("tbTempBackup"))
                            Infos.singleton().W_db_Open("Delete", "Delete from " + NowTbName + " where (LastUpdateNO is not null and LastUpdateNO= ? ) "
                                , new String[]{"1"}, mContext, false, null, "");
                    } else {//delete all rows
                        // This deletes every row without a WHERE clause, and it applies to
                        // tbTempBackup tables too.
                        Infos.singleton().W_db_Open("Delete", "Delete from " + NowTbName
                                , null, mContext, false, null, "");

                    }
                } catch (Exception e) {
                    // The exception is caught inside the loop, so moveToNext below still runs for
                    // the next table.
                    new LogException(e, "DeleteTriggerTables");
                }
                Trigger_name.moveToNext();
            }
        }
        Trigger_name.close();
    }

    /**
     * For each table whose name contains tbLog, removes the last five characters and creates a
     * table under that name with the log columns, unless fewer than five characters are left. It
     * relies on being called when the only matching tables are the fresh tbLog and the renamed
     * _Temp copies, as TransferPro does.
     */
    private void CreateLogTable(SQLiteDatabase DB_){
        String String[] = new String[]{"%tbLog%"};
        String NewLog =

                "SELECT name " +
                        "FROM sqlite_master " +
                        "WHERE  name " +
                        "like '" + String[0] + "' "+
                        "and type='table' ";

        // Uses the handle passed in, not W_db_Open, so the tables are created on the same
        // connection TransferPro is holding.
        Cursor CreateTable_cursor = DB_.rawQuery(NewLog, null);

            if (CreateTable_cursor.moveToFirst()) {

                while (!CreateTable_cursor.isAfterLast()) {
                    StringBuilder sbLogTable = new StringBuilder();
                    String NewLogTable = CreateTable_cursor.getString(0);
                    // Worked cases: "tbLog_A1_Temp" gives "tbLog_A1", "tbLog_Temp" gives "tbLog",
                    // and the fresh "tbLog" gives "", which the next check skips.
                    String StrNewLogTable = NewLogTable.substring(0, NewLogTable.length()-5);
                    // Both branches call moveToNext, so every name is visited exactly once.
                    if(StrNewLogTable.length()<5) {
                        CreateTable_cursor.moveToNext();
                    }else {
                        // IF NOT EXISTS makes the "tbLog" case a no-op, because CreateNewTable has
                        // already made it.
                        sbLogTable.append("Create table IF not EXISTS " + StrNewLogTable + CreateLog_sql);
                        DB_.execSQL(sbLogTable.toString());

                        sbLogTable.append("CREATE UNIQUE INDEX IndexKey ON " + StrNewLogTable +
                                "(DID_Str, FID_Str, SN_Str, DeviceNM, EventTime, LogSN)");

                        DB_.execSQL(sbLogTable.toString());
                        CreateTable_cursor.moveToNext();
                    }
                }
                CreateTable_cursor.close();
                return;
            } else {

                CreateTable_cursor.close();
                return;


        }
    }


    /**
     * Removes all rows from every table whose name contains "tb" (LIKE in SQLite ignores ASCII
     * case), except tbParam and tbSecurity. Every table stays in place, only emptied. A failure on
     * one table is logged, and the loop goes on.
     */
    public void DeleteAllTables(){
        String[] selections = {"%tb%"};
        String selection = "SELECT name FROM sqlite_master " +
                "WHERE name like '" + selections[0] +
                "' and type='table' ";


        Cursor all_name = Infos.singleton().W_db_Open("Run", selection, null, mContext, true, null, "");
        if (all_name.moveToFirst()) {
            while (!all_name.isAfterLast()) {
                String NowTbName = all_name.getString(0);
                // tbParam and tbSecurity keep their rows, so the settings and identifier rows
                // survive this call.
                if(NowTbName.equals("tbParam") || NowTbName.equals("tbSecurity")){
                    //do noting

                }else {

                    try {
                        // This delete has no WHERE clause, so every row of the table goes.
                        Infos.singleton().W_db_Open("Delete", "Delete from " + NowTbName
                                , null, mContext, false, null, "");
                    } catch (Exception e) {
                        new LogException(e, "DeleteAllTables");
                    }
                }

                all_name.moveToNext();

            }
        }
        all_name.close();
    }



    /**
     * Sets the DB_Trigger column to Flag on every row of each table whose name contains "tb",
     * except tbParam and tbSecurity. Tables created without that column, such as tbEventCtl and
     * tbTempBackup, cannot take this update; any exception is logged, and the loop goes on.
     */
    public void UpdateTables_withFlag(String Flag){
        String[] selections = {"%tb%"};
        String selection = "SELECT name FROM sqlite_master " +
                "WHERE name like '" + selections[0] +
                "' and type='table' ";


        Cursor Trigger_name = Infos.singleton().W_db_Open("Run", selection, null, mContext, true, null, "");
        if (Trigger_name.moveToFirst()) {
            while (!Trigger_name.isAfterLast()) {
                // A new ContentValues is built for each table; the value is the same Flag every
                // time.
                ContentValues DB_setFlag_value = new ContentValues();
                String NowTbName = Trigger_name.getString(0);
                DB_setFlag_value.put("DB_Trigger",Flag);

                // The same two tables are excluded as in DeleteAllTables.
                if(NowTbName.equals("tbParam") || NowTbName.equals("tbSecurity")){
                    //do noting

                }else {

                    try {
                        // With "Update", W_db_Open takes the values and the table name in its last
                        // two arguments, and the SQL string is empty.
                        Infos.singleton().W_db_Open("Update", "", null, mContext, false, DB_setFlag_value, NowTbName);
                    } catch (Exception e) {
                        new LogException(e, "UpdateTables_withFlag");
                    }
                }

                Trigger_name.moveToNext();

            }
        }
        Trigger_name.close();
    }


    /**
     * Appends the rows of every tbLog_<x> table into tbLog_Trigger, then sets DB_Trigger to "I" on
     * every row of tbLog_Trigger, including rows that were already there. tbLog_Trigger must
     * already exist with the log columns.
     */
    public void CopyLogTo_TriggerLog(){
        String[] selections = {"tbLog_%"};
        String selection = "SELECT name FROM sqlite_master " +
                "WHERE name like '" + selections[0] +
                "' and type='table' ";
        Cursor LogTable_name = Infos.singleton().W_db_Open("Run", selection, null, mContext, true, null, "");
        if (LogTable_name.moveToFirst()) {
            while (!LogTable_name.isAfterLast()) {
                String Table_name= LogTable_name.getString(0);

                // tbLog_Trigger also matches the pattern, so it is skipped here to avoid copying
                // it into itself.
                if(!Table_name.equals("tbLog_Trigger")) {

                    Cursor copy_cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM " + Table_name, null, mContext, true, null, "");


                    int ColumnQty = copy_cursor.getColumnCount();
                    String str = "";

                    // Column 0 (SN) is left out, so the copied rows get new SN values in
                    // tbLog_Trigger and cannot clash with the ones already there.
                    for (int y = (1); y < ColumnQty; y++) {

                        if (y == (ColumnQty - 1))
                            str = str + copy_cursor.getColumnName(y);
                        else
                            str = str + copy_cursor.getColumnName(y) + ", ";
                    }
                    // The column list comes from the source table, so every source column from
                    // index 1 onward must also exist in tbLog_Trigger.
                    String CopyTable_SQL = "INSERT INTO tbLog_Trigger " + "(" + str + ")  SELECT " + str + " from " + Table_name + ";";//insert all data

                    Infos.singleton().W_db_Open("Create", CopyTable_SQL, null, mContext, false, null, "");
                    copy_cursor.close();
                }
                LogTable_name.moveToNext();
            }
        }
        LogTable_name.close();

        // This runs once after all copies, and it has no condition, so the flag is set on the
        // whole table.
        ContentValues tbLog_Trigger_value = new ContentValues();
        tbLog_Trigger_value.put("DB_Trigger","I");
        Infos.singleton().W_db_Open("Update", "", null, mContext, false, tbLog_Trigger_value, "tbLog_Trigger");

    }


    /**
     * Works like InsertTable, but copies only the row whose SN equals Log_SN; for example, Log_SN
     * 7 adds "where SN= 7". Start sets the first column copied, so 1 leaves SN out and lets the
     * target table assign its own key.
     */
    public void CopyOneRecord(String OldTableName,String NewTableName,int Start,int Log_SN){
        Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT  * FROM " + OldTableName, null, mContext, true, null, "");
        int ColumnQty = cursor.getColumnCount();
        String str=""; //for table ColumnName...

        // Builds the same comma-separated column list as InsertTable, starting at index Start.
        for (int i = Start; i < ColumnQty; i++) {
            if(i==(ColumnQty-1))
                str = str + cursor.getColumnName(i);//get column
            else
                str = str + cursor.getColumnName(i) + ", ";//get column
        }

        // An SN that matches no row copies nothing. The statement still runs and inserts zero
        // rows.
        String CopyTable_SQL = "INSERT INTO "+NewTableName+"("+str+")  SELECT "+str+" from "+OldTableName+" where SN= "+Integer.toString(Log_SN)+";";//insert

        cursor.close();
        Infos.singleton().W_db_Open("Create", CopyTable_SQL, null, mContext, false, null, "");


    }
}
