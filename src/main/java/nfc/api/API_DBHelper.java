/*
 * Owns the app's single SQLite connection to db_Odin.db and writes rows into its tables.
 * getInstance hands out one shared helper built on the application context. Each append method
 * gets the writable database from it, fills a ContentValues map and inserts with insertOrThrow
 * into the table the caller names, so a missing table or a constraint failure surfaces as an
 * SQLException. The schema is not built in the SQLiteOpenHelper callbacks: tableCreate checks a
 * version marker in tbParam and, when it differs, rebuilds tables, triggers and initial rows, so
 * the tables exist before any append inserts into them. Several appends also change shared state:
 * the in-memory lock lists in MyApp, the delete list, a rolling-number text file and IFTTT
 * webhooks.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import quaretor.server.backup.ConvertMap;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.http.http_request;

import com.melrato.ble.quaretor.LogList;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Lazily created singleton; every append method reaches the database through getInstance rather
 * than through the instance it is called on.
 */
public class API_DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "ActionLog";
	private static final int DB_VERSION = 1;
	public static final String DB_FILE = "db_Odin.db";
	public static final String DB_Path = "/data/data/com.melrato.keybutler/databases/";
	private static final String DB_FILE_1 = "gtest.db";

	private Context mCxt;
	/**
	 * Shared by all callers; built once from the application context and never reset here.
	 */
	private static API_DBHelper mInstance;
	/**
	 * Set to 1 only by the call that creates the singleton and to 0 by every later call, so it
	 * tells whether the last getInstance call created the helper.
	 */
	public static int mOpenCounter;

	/**
	 * Synchronized so two threads racing on first use cannot build two helpers. The application
	 * context is used so the long-lived singleton does not keep an Activity alive.
	 */
	public static synchronized API_DBHelper getInstance(Context con) {
		if(mInstance == null) {
			mInstance = new API_DBHelper(con.getApplicationContext());
			mOpenCounter = 1;
		}else{
			mOpenCounter=0;
		}
		return mInstance;
	}
	/**
	 * Opens db_Odin.db at version 1. The constructor is public, so a direct call makes a helper
	 * separate from the singleton.
	 */
	public API_DBHelper(Context ctx) {
		super(ctx, DB_FILE, null, DB_VERSION);
		mCxt = ctx;
	}

	/**
	 * Left empty because tables come from tableCreate, not from this callback; a brand-new file
	 * therefore has no tables until tableCreate runs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Version bumps are not handled here. Schema changes are driven by the UpdateDB marker that
	 * tableCreate compares instead.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	}

	/**
	 * Schema check to run before the append methods. It reads tbParam.UpdateDB and, only when the
	 * marker is missing or differs, recreates tables, then triggers, then initial values, and
	 * finally writes the new marker. The marker goes last, so a throw from TransferPro or
	 * Renew_Trigger leaves the old marker in place and the next call retries. Failures in
	 * DBInitialWrite are only logged, so the marker is still written after them.
	 */
	public static void tableCreate(Context con) {
		String sql="";
		{
			TransferDB Transfer=new TransferDB(con);
			// Receives the empty sql string built above.
			Transfer.CreateNewTable(sql);

			Cursor cs=null;
			try {
				// A failed read, for example when tbParam does not exist yet, leaves cs null. The
				// null cursor then forces a full rebuild below.
				cs = Infos.singleton().W_db_Open("Run", "SELECT " + "UpdateDB" + " FROM " + "tbParam" + " ", null, con, true, null, "");
			}catch (Exception e){
				new LogException(e,"tableCreate");
			}
			try {
			// Positions the cursor on the single tbParam row before getString(0) reads it. Without
			// this call getString would read from before the first row.
			if (cs != null)
				cs.moveToFirst();
			// Rebuilds when tbParam cannot be read or has no row, or when UpdateDB holds a
			// different non-null value.
			// A null UpdateDB skips the rebuild. The literal must match the one written below, or
			// the rebuild repeats on every start.
			if (cs == null || cs.getCount()==0 ||(cs.getString(0)!=null && !cs.getString(0).equals("197"))) {//Compare the Database Version
				Transfer.TransferPro();// Create table
				TransferDB_Trigger TriggerBE=new TransferDB_Trigger(con);
				TriggerBE.Renew_Trigger();//Create trigger
				try {
					API_DB_Check_Write.DBInitialWrite(null, con);
				} catch (Exception e) {
					new LogException(e,"tableCreate");
				}//Insert initial values

				// Writes the marker together with the two flags. Example: a stored UpdateDB of
				// "196" fails the equals check, the rebuild runs, and this update stores the new
				// literal so the next start skips the rebuild.
				ContentValues value = new ContentValues();
				value.put("UpdateDB", "197");
				value.put("IsPassword", "1");
				value.put("IsBackup", "1");
				// Passes no where clause, so every row in tbParam gets these values.
				Infos.singleton().W_db_Open("Update", "", null, con, false, value, "tbParam");
			}
			} finally {
				if (cs != null)
					cs.close();
			}
			// Runs on every call, whether or not a rebuild happened.
			MyApp.CloudCentricCheck();
		}
	}

	/**
	 * Writes name into the value column of the row whose _ID equals rowId and returns the number
	 * of rows changed: 0 when no row matches, 1 for a hit. rowId is a long, so the concatenated
	 * where clause needs no quoting.
	 */
	public static int update(long rowId,String name,SQLiteDatabase db) {
		ContentValues args = new ContentValues();
		args.put("value", name);
		return db.update("table_name", args, "_ID=" + rowId, null);
	}

	/**
	 * Deletes by _ID and returns the count of removed rows, 0 when the id is absent.
	 */
	public int delete(long rowId,SQLiteDatabase db) {
		return db.delete("table_name", "_ID=" + rowId, null);
	}

	// The shared database stays open; nothing is closed here
	private void CloseWD(SQLiteDatabase wd){
	}
	//=========================Basic Database Action#=========================================

	//02.Append an item to tbParam
	//============================
	public void appendParam(String UserNM,String UserPhone,String Email,String EnableUAP
			,String UAP,String AskUAP_Time,String EnableAutoHide,String AutoHide_Time
			,String WarnBar,String EnableBeep,String EnableLED,String EnableVibrate
			,String CheckVersion,int MaxLogQty,String AutoCount,int CountQty,String UpdateDB
			,byte[] PubKey,byte[] PriKey,byte[] EnSessionKey,String TableNM){
		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		// getWritableDatabase hands back the helper's cached connection while it is open, so
		// repeated calls across these methods share one connection.
		SQLiteDatabase wd = handler.getWritableDatabase();

		//String
		String PubKey_Str="";
		String PriKey_Str="";

		//if the value exist, set value
		if(PubKey!=null) 	PubKey_Str=String_Byte.bytArrayToHex(PubKey);
		// Keys are stored both as raw blobs and as hex text. A null key leaves its _Str column as
		// an empty string while the blob column receives null.
		if(PriKey!=null) 	PriKey_Str=String_Byte.bytArrayToHex(PriKey);

		ContentValues initvals = new ContentValues();
		// The column name UseNM differs from the parameter name UserNM, so queries must use UseNM.
		initvals.put("UseNM",UserNM);
		initvals.put("UserPhone",UserPhone);
		initvals.put("Email",Email);
		initvals.put("EnableUAP",EnableUAP);
		initvals.put("UAP",UAP);
		initvals.put("AskUAPTime",AskUAP_Time);
		initvals.put("EnableAutoHide",EnableAutoHide);
		initvals.put("AutoHideTime",AutoHide_Time);
		initvals.put("WarnBar",WarnBar);
		initvals.put("EnableBeep",EnableBeep);
		initvals.put("EnableLED",EnableLED);
		initvals.put("EnableVibrate",EnableVibrate);
		initvals.put("CheckVersion",CheckVersion);
		initvals.put("MaxLogQty",MaxLogQty);
		initvals.put("AutoCount",AutoCount);
		initvals.put("CountQty",CountQty);
		initvals.put("UpdateDB",UpdateDB);
		initvals.put("PubKey",PubKey);
		initvals.put("PubKey_Str",PubKey_Str);
		initvals.put("PriKey",PriKey);
		initvals.put("PriKey_Str",PriKey_Str);
		initvals.put("EnSessionKey",EnSessionKey);
		// Throws on failure instead of returning -1, so callers see constraint violations as
		// exceptions.
		wd.insertOrThrow(TableNM,null, initvals);
		CloseWD(wd);
	}

	//03.Append an item to tbClientList
	//=================================
	public void appendClientList(byte[] DID,String DN,byte[] UserID,String UserName,String Administrator,String PIN,long JoinTime,String NickNM,String PhoneNM,String Enable_Pin,String DeleteCheck
			,String FPINSync, byte[] FID,String FID_Str,String IsCard,byte[] PatternNO,byte[] WeekMark,
			byte[] MonthMark,long StartTime,long EndTime,String AccessSync,String Delete_Now,String email,String ClientStatus,int CommSeq_SN,String reserved3,String Unread, String AR_Type, String TableNM){

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		// DID is converted without a null check, unlike UserID below, so callers pass a DID.
		String DID_Str=String_Byte.bytArrayToHex(DID);
		String SN_Str="";

		// A null UserID leaves SN_Str as "", and that empty value is what HandleDeleteList and the
		// SN_Str column receive.
		if(UserID!=null)
			SN_Str=String_Byte.bytArrayToHex(UserID);

		//if the value exist, set value
		ContentValues initvals = new ContentValues();
		initvals.put("DID",DID);
		initvals.put("DN",DN);
		initvals.put("UserID",UserID);
		initvals.put("UserName",UserName);
		initvals.put("Administrator",Administrator);
		initvals.put("PIN",PIN);
		initvals.put("JoinTime",JoinTime);
		initvals.put("NickNM",NickNM);
		initvals.put("PhoneNM",PhoneNM);
		initvals.put("ForceEnablePIN",Enable_Pin);
		initvals.put("DeleteCheck",DeleteCheck);
		initvals.put("DID_Str",DID_Str);
		initvals.put("SN_Str",SN_Str);
		initvals.put("FPIN_Sync",FPINSync);
		initvals.put("FID",FID);
		initvals.put("FID_Str",FID_Str);
		initvals.put("IsCard",IsCard);
		initvals.put("PatternNO",PatternNO);
		initvals.put("WeekMark",WeekMark);
		initvals.put("MonthMark",MonthMark);
		initvals.put("StartTime",StartTime);
		initvals.put("EndTime",EndTime);
		initvals.put("AccessSync",AccessSync);
		initvals.put("DeleteNow",Delete_Now);
		initvals.put("Email",email);
		initvals.put("ClientStatus",ClientStatus);
		initvals.put("CommSeq_SN",CommSeq_SN);
		initvals.put("UnRead",Unread);
		initvals.put("AR_Type",AR_Type);
		// The delete-list handling and the ClientType update below run before the insert. If
		// insertOrThrow then fails, those side effects remain.
		LogList.HandleDeleteList(UserName,DID_Str,FID_Str,SN_Str,0,email,0);

		// IsCard is mapped to a numeric client type and stored as text on every tbDeleteList row
		// whose DID_Str and FID_Str match this client.
		String ClientType= Integer.toString(ConvertMap.ClientType_int(IsCard));
		ContentValues val=new ContentValues();
		val.put("ClientType",ClientType);
		Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ? ",new String[]{DID_Str,FID_Str},MyApp.mContext,false,val,"tbDeleteList");

		// The client row lands in TableNM, while the delete-list update above always targets
		// tbDeleteList.
		wd.insertOrThrow(TableNM,null, initvals);
		CloseWD(wd);
	}

	// 04.Append a security item to tbSecurity
	// ===================================
	public void appendSecurity(byte[] FID, byte[] AID, String UserName,
							   byte[] SID, byte[] SFID, byte[] SAID, byte[] SSID, byte[] DIN,
							   String GIN, String SIMID,String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Define ContentValues
		ContentValues initvals = new ContentValues();

		//Input data
		initvals.put("FID", FID);
		initvals.put("AID", AID);
		initvals.put("UserName", UserName);
		initvals.put("SID", SID);
		initvals.put("SFID", SFID);
		initvals.put("SAID", SAID);
		initvals.put("SSID", SSID);
		initvals.put("DIN", DIN);
		initvals.put("GIN", GIN);
		initvals.put("SIMID", SIMID);

		// Stores every identifier as a raw blob, with no hex companions, unlike the other append
		// methods.
		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 05.Append an item to tbDeviceList
	// =================================
	public void appendDeviceList(String DeviceNM, String DeviceNO,
								 String Administrator, String SIMNO, byte[] DID, byte[] DID_FID_SN,
								 byte[] DID_Key_RandomSimNO, byte[] SDID_FID_Key, String Notes,
								 String NeedDel_Sync, String NeedPIN_Sync, String NeedGIN_Sync,
								 String EnablePIN, String EnableGIN, String HideLock,String enableBLT,String needBLT_SYNC, String GIN,
								 String FPIN, String LowBattery,String UR_NM_Sync,String NeedFPIN_Sync,
								 String OriginalPIN,String OriginalGIN,String FW_Ver,int LogSN,String FID_Str,
								 String LockNM_SYNC,String Lock_NickNM,String Otp1,String Otp2,String Otp3,String Otp4,String Otp5,
								 int RollingNO,String mimeItem,String reserved30,int CommSeq_SN,String Admin_FID_STR,
								 byte[] SeqHashKey,String PhoneClient,String OTALock, String ToneSilence,
								 String MACID,String OriginalMACID,String AutoUnlock,String WifiEnable,int Wifi_Time,String NetCodeMode,String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//set DID_Str & DID_FID_SN_Str
		String DID_Str = String_Byte.bytArrayToHex(DID);
		// Both ids are kept as raw bytes and as hex text. The hex DID_Str is also the key for the
		// in-memory lock lists below.
		String SN_Str = String_Byte.bytArrayToHex(DID_FID_SN);

		//Define ContentValues
		ContentValues initvals = new ContentValues();
		//Input data

		initvals.put("DeviceNM", DeviceNM);
		initvals.put("DeviceNO", DeviceNO);
		initvals.put("Administrator", Administrator);
		initvals.put("SIMNO", SIMNO);
		initvals.put("DID", DID);
		initvals.put("DID_FID_SN", DID_FID_SN);
		initvals.put("DID_Key_RandomSimNO", DID_Key_RandomSimNO);
		initvals.put("SDID_FID_Key", SDID_FID_Key);
		initvals.put("Notes", Notes);
		initvals.put("EnablePIN", EnablePIN);
		initvals.put("EnableGIN", EnableGIN);
		initvals.put("NeedDel_Sync", NeedDel_Sync);
		initvals.put("NeedPIN_Sync", NeedPIN_Sync);
		initvals.put("NeedGIN_Sync", NeedGIN_Sync);
		initvals.put("HideLock", HideLock);
		initvals.put("EnableBLT",enableBLT);
		initvals.put("NeedBLT_Sync",needBLT_SYNC);
		initvals.put("GIN", GIN);
		initvals.put("FPIN", FPIN);
		initvals.put("LowBattery", LowBattery);
		initvals.put("UR_NM_Sync", UR_NM_Sync);
		initvals.put("NeedFPIN_Sync", NeedFPIN_Sync);
		initvals.put("DID_Str", DID_Str);
		initvals.put("SN_Str", SN_Str);
		initvals.put("OriginalPIN", OriginalPIN);
		initvals.put("OriginalGIN", OriginalGIN);
		initvals.put("FW_Ver", FW_Ver);
		initvals.put("LogSN", LogSN);
		initvals.put("FID_Str",FID_Str);
		initvals.put("LockNM_Sync",LockNM_SYNC);
		initvals.put("Lock_NickNM",Lock_NickNM);
		initvals.put("Otp1",Otp1);
		initvals.put("Otp2",Otp2);
		initvals.put("Otp3",Otp3);
		initvals.put("Otp4",Otp4);
		initvals.put("Otp5",Otp5);
		initvals.put("RollingNO",RollingNO);
		// Each rolling number written is also appended to Rolling.txt. The same trail is written
		// from appendPRC_TID, appendNewSeqNO, append_TempPRC_TID and both Wi-Fi tables.
		file_stream.writeText_continue("Info1", "Rolling.txt", "appendDeviceList: " + Integer.toString(RollingNO) + "\n", true);
		initvals.put("MimeType",mimeItem);
		// SimKeyFlag and SetEvent are always stored as "1", whatever the caller passes.
		initvals.put("SimKeyFlag","1");
		initvals.put("CommSeq_SN",CommSeq_SN);
		initvals.put("Admin_FID_Str",Admin_FID_STR);
		initvals.put("SeqHashKey",SeqHashKey);
		initvals.put("PhoneClient",PhoneClient);

		initvals.put("OTA_Lock",OTALock);

		initvals.put("SetEvent", "1");
		initvals.put("MACID", MACID);
		initvals.put("OriginalMACID", OriginalMACID);
		initvals.put("AutoUnlock", AutoUnlock);
		// Lock_TwoNM is the display name: the nickname when set, otherwise the device name.
		// Lock_NickNM must not be null, since equals is called on it.
		if(Lock_NickNM.equals("")){
			initvals.put("Lock_TwoNM", DeviceNM);
		}else{
			initvals.put("Lock_TwoNM", Lock_NickNM);
		}

		initvals.put("WifiEnable",WifiEnable);
		initvals.put("Wifi_Time",Wifi_Time);
		initvals.put("NetCodeMode",NetCodeMode);

		//-----------Count Mark
		if(MyApp.LockMac.DID_Str.indexOf(DID_Str)<0) {
			MyApp.LockMac.DID_Str.add(DID_Str);
			MyApp.LockMac.MAC_Addr.add(MACID);
			MyApp.LockMac.OriginalMAC_Addr.add(OriginalMACID);
			MyApp.LockMac.TYPE.add("2");
			MyApp.LockMac.GatewayLockStatus.add("");
			MyApp.LockMac.TimeCount.add(MyApp.wait_scan_count);
			MyApp.LockMac.UpdateStatus.add(0);
			MyApp.LockMac.GPS_Unlock.add(0);
			MyApp.LockMac.GPS_Unlock_SetDB.add("");
			MyApp.LockMac.LastGetTime.add(0);
			MyApp.LockMac.Autounlock_Flag.add("");
			MyApp.LockMac.Autounlock_Rssi_Distance.add(0);
			// Admin sync state is 2 when the serial hex is "0000" or "00" and 0 otherwise. For
			// example, SN_Str "0000" gives 2 and "0102" gives 0.
			if (SN_Str != null && (SN_Str.equals("0000") || SN_Str.equals("00"))) {
				MyApp.LockMac.AdminSync.add(2);
			} else {
				MyApp.LockMac.AdminSync.add(0);
			}
		}
		// Appends the device name with a timestamp to LockNM.txt on every call.
		file_stream.writeText_continue("Info1", "LockNM.txt", "SaveLockNM()API: " + DeviceNM + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n", true);

		wd.insertOrThrow(TableNM, null, initvals);
		// Called only after the insert succeeds; a throwing insert skips it.
		CoreDB.Null_dataA_temp();
		CloseWD(wd);
	}

	// 06.Append an item to tbLog
	// =================================
	public void appendLog(long EventTime, String UserNM, int Event, byte[] DID,String FID_Str,
						  int LogSN, String NickNM, String OTA_Log,String Adjust_Flag,
						  String additional_data,int DBTrigger,String SN_Str, String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		// Writes the event to as many as three tables: the main log, its _Trigger copy and a
		// per-lock table. It may also fire IFTTT webhooks before the per-lock insert.
		SQLiteDatabase wd = handler.getWritableDatabase();

		//set DID_Str
		String DID_Str = String_Byte.bytArrayToHex(DID);

		//Set ContentValues
		ContentValues initvals = new ContentValues();

		//Set data
		initvals.put("EventTime", EventTime);
		initvals.put("UserNM", UserNM);
		initvals.put("Event", Event);
		initvals.put("DID", DID);
		initvals.put("DID_Str", DID_Str);
		initvals.put("FID_Str", FID_Str);
		initvals.put("LogSN", LogSN);
		initvals.put("NickNM",NickNM);
		initvals.put("OTA_log",OTA_Log);
		initvals.put("Adjust_Flag",Adjust_Flag);
		// This "I" is overwritten two lines down. ContentValues keeps the last value put for a
		// key, so DB_Trigger ends up holding the DBTrigger integer.
		initvals.put("DB_Trigger","I");
		initvals.put("additional_data",additional_data);
		initvals.put("DB_Trigger",DBTrigger);
		initvals.put("SN_Str",SN_Str);
		ContentValues val=new ContentValues();
		// Marks Otp2 as "1" on every tbDeviceList row for this lock before the log rows are
		// written.
		val.put("Otp2","1");
		wd.update("tbDeviceList",val,"DID_Str= ?",new String[]{DID_Str});
		// Outside the OTA case, tbLog rows for this lock are removed before the insert. When
		// TableNM is tbLog, it keeps only the newest entry per lock. An OTA_Log of "1" skips both
		// the delete and the main insert. A null OTA_Log throws.
		if (!OTA_Log.equals("1")) {
			wd.execSQL("Delete from tbLog where DID_Str='" + DID_Str + "'");

			wd.insertOrThrow(TableNM, null, initvals);
		}
		// The _Trigger table receives a row on every call, OTA or not.
		wd.insertOrThrow(TableNM+"_Trigger", null, initvals);
		//IFTTT function
		String Key =Infos.singleton().IFTTT_Value(1);
		// Failed-access events
		if(Event==18||Event==22||Event==26||Event==66){
			if(Infos.singleton().IFTTT_Value(3).equals("1")){
				// Posts lock name, formatted event time and user name to the IFTTT Maker webhook
				// for denied access.
				new http_request("https://maker.ifttt.com/trigger/k3connect-access-denied/with/key/"+Key).prepare_data("POST", new String[]{Infos.singleton().getLockNameByDID(DID_Str),MyApp.mSDF.format(EventTime),UserNM});}
		}
		// A log whose FID_Str differs from this phone's FID is treated as another user's action. A
		// null FID_Str throws.
		if(!FID_Str.equals(Infos.singleton().getFid())) {
			// Unlock events by other users
			if (Event == 64 || Event == 74 || Event == 75 || Event == 76
					|| Event == 82 || Event == 85 || Event == 97 || Event == 1) {
				if (Infos.singleton().IFTTT_Value(4).equals("1")) {
					boolean is_CodeLock=new ParamConvert(MyApp.mContext).IsCodeLock(DID_Str);
					// The lock's index is used to pick its entry from netcode_schedule, which is
					// passed on to PrintEvent to word the event text.
					int Index=new ParamConvert(MyApp.mContext).getIndexByDID(DID_Str);
					String CodeType=MyApp.getParam.netcode_schedule.get(Index);
					new http_request("https://maker.ifttt.com/trigger/k3connect-others-unlocking/with/key/" + Key).prepare_data("POST", new String[]{Infos.singleton().getLockNameByDID(DID_Str), UserNM+" "+NewShowUI.PrintEvent(Event,is_CodeLock,CodeType,MyApp.mContext), MyApp.mSDF.format(EventTime)});
				}
			}
		}
		else{
			if(Infos.singleton().IFTTT_Value(2).equals("1")) {
				// Only event 97 triggers the self-unlock webhook. Its timestamp is the current
				// time, not EventTime.
				if (Event == 97) {
					new http_request("https://maker.ifttt.com/trigger/k3connect-self-unlocking/with/key/" + Key).prepare_data("POST", new String[]{Infos.singleton().getLockNameByDID(DID_Str), MyApp.mSDF.format(System.currentTimeMillis())});
				}
			}
		}

		//Insert into the per-lock log table
		SQLiteDatabase db_log=handler.getWritableDatabase();
		// The per-lock table name is TableNM, an underscore and the DID hex. For example, tbLog
		// with DID_Str "A1B2" gives tbLog_A1B2. That table must already exist, or this throws
		// after the earlier inserts and webhooks have already happened.
		db_log.insertOrThrow(TableNM+"_"+DID_Str, null, initvals);

		CloseWD(db_log);
	}

	// 07.Append Public Relay ID List
	// ===========================
	public void appendPRC_TID(byte[] DID, byte[] SDID_TID_Key, byte[] RandomKey,
							  byte[] TID_SN, String Admin_Client, byte[] FID, int RollingNO,
							  String UpdateFlag, String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Convert DID_Str & FID_Str & TID_SN_Str
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String FID_Str = String_Byte.bytArrayToHex(FID);
		// DID, FID and serial are each stored as a blob plus hex text, so lookups can use the _Str
		// columns.
		String SN_Str = String_Byte.bytArrayToHex(TID_SN);

		//ContentValues
		ContentValues initvals = new ContentValues();

		//put data
		initvals.put("DID", DID);
		initvals.put("SDID_TID_Key", SDID_TID_Key);
		initvals.put("RandomKey", RandomKey);
		initvals.put("TID_SN", TID_SN);
		initvals.put("DID_Str", DID_Str);
		initvals.put("SN_Str", SN_Str);
		initvals.put("Admin_Client", Admin_Client);
		initvals.put("FID", FID);
		initvals.put("FID_Str", FID_Str);
		initvals.put("RollingNO", RollingNO);
		file_stream.writeText_continue("Info1", "Rolling.txt", "appendPRC_TID: " + Integer.toString(RollingNO) + "\n", true);

		initvals.put("UpdateFlag", UpdateFlag);

		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 08.Append Power Count NO
	// =======================
	public void appendPowerCount(long EventTime, int CountQty,
								 int PowerValue, int Event, String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Define ContentValues
		ContentValues initvals = new ContentValues();

		//Input data
		initvals.put("EventTime", EventTime);
		initvals.put("CountQty", CountQty);
		initvals.put("PowerValue", PowerValue);
		initvals.put("Event", Event);

		// Stores the event time, count and power value as given, with no conversion.
		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 09.Append Delete List
	// =====================
	public void appendDeleteList(String UserName, String DID_Str,
								 String SN_Str, String FID_Str, String OTA_Del, String DelEmail_Str,
								 String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//ContentValues
		ContentValues initvals = new ContentValues();

		//put data
		initvals.put("UserName", UserName);
		initvals.put("DID_Str", DID_Str);
		initvals.put("SN_Str", SN_Str);
		initvals.put("FID_Str", FID_Str);
		initvals.put("OTA_Del", OTA_Del);
		// DelEmail_Str goes into the DelEmail column.
		initvals.put("DelEmail", DelEmail_Str);

		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 10.Append An Item to tbNewSeqNO
	// ===============================
	public void appendNewSeqNO(String DID_Str, int NewSeqNO, int RollingNO, String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//ContentValues
		ContentValues initvals = new ContentValues();

		//put data
		initvals.put("DID_Str", DID_Str);
		// NewSeqNO is stored under the column SeqNO.
		initvals.put("SeqNO", NewSeqNO);
		initvals.put("RollingNO", RollingNO);
		file_stream.writeText_continue("Info1", "Rolling.txt", "appendNewSeqNO: " + Integer.toString(RollingNO) + "\n", true);
		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 11,Append An Item to tbModalParam
	// =================================
	public void appendModalParam(String DID_Str, byte[] ParamID, String ParamName, byte[] Value,
								 String ParamSync, String Value_Str, String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//ContentValues
		ContentValues initvals = new ContentValues();

		//temp string
		String CutomerID_Str = DID_Str.substring(0, 2);
		String ModalID_Str = DID_Str.substring(2, 4);
		String ParamID_Str = String_Byte.bytArrayToHex(ParamID);

		//Value_Str
		if (Value_Str.equals("") && Value != null) {
			Value_Str = String_Byte.bytArrayToHex(Value);
		}

		//Put data
		initvals.put("DID_Str", DID_Str);
		initvals.put("CustomerID_Str", CutomerID_Str);
		initvals.put("ModalID_Str", ModalID_Str);
		initvals.put("ParamID", ParamID);
		initvals.put("ParamID_Str", ParamID_Str);
		initvals.put("ParamName", ParamName);
		initvals.put("Value", Value);
		initvals.put("Value_Str", Value_Str);
		initvals.put("ParamSync", ParamSync);

		//Insert data
		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 12.Append An Item to tbAccessRight
	// ==================================
	public void appendAccessRight(String DID_Str, String FID_Str, byte[] SN_Access, int PatternNO, byte[] WeekMark, String G_D, byte[] MonthMark, int StartTime, int Duration,
								  int StartDate, int EndDate, int EndTime, String Access_Sync, String ValidTemp, String SettingStr, byte[] TempAccessCode, String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Parameter conversion
		String SN_Access_Str = String_Byte.bytArrayToHex(SN_Access);
		String Week_Str = String_Byte.bytArrayToHex(WeekMark);
		String Month_Str = String_Byte.bytArrayToHex(MonthMark);

		// ContentValues
		ContentValues initvals = new ContentValues();

		// put data
		initvals.put("DID_Str", DID_Str);
		initvals.put("FID_Str", FID_Str);
		initvals.put("SN_Access", SN_Access);
		initvals.put("SN_Str", SN_Access_Str);
		initvals.put("PatternNO", PatternNO);
		initvals.put("WeekMark", WeekMark);
		initvals.put("Week_Str", Week_Str);
		initvals.put("G_D", G_D);
		initvals.put("MonthMark", MonthMark);
		initvals.put("Month_Str", Month_Str);
		initvals.put("StartTime", StartTime);
		initvals.put("Duration", Duration);
		initvals.put("StartDate", StartDate);
		initvals.put("EndDate", EndDate);
		initvals.put("EndTime", EndTime);
		initvals.put("Access_Sync", Access_Sync);
		initvals.put("ValidTemp", ValidTemp);
		initvals.put("SettingStr", SettingStr);
		initvals.put("TempAccessCode", TempAccessCode);

		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 13.Append An Item to tbAccessRight
	// ==================================
	public void appendAccessRight_4byte(String DID_Str, String FID_Str, byte[] SN_Access, String WeekMark, int StartTime, int EndTime,
										String Access_Sync, String ValidTemp, String SuspendFlag, String SettingStr, byte[] TempAccessCode, int OrderSN, String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Parameter conversion
		String SN_Access_Str = String_Byte.bytArrayToHex(SN_Access);

		// ContentValues
		ContentValues initvals = new ContentValues();

		// put data
		initvals.put("DID_Str", DID_Str);
		initvals.put("FID_Str", FID_Str);
		initvals.put("SN_Access", SN_Access);
		initvals.put("SN_Str", SN_Access_Str);
		initvals.put("WeekMark", WeekMark);
		initvals.put("StartTime", StartTime);
		initvals.put("EndTime", EndTime);
		initvals.put("Access_Sync", Access_Sync);
		initvals.put("ValidTemp", ValidTemp);
		initvals.put("SuspendFlag", SuspendFlag);
		initvals.put("SettingStr", SettingStr);
		initvals.put("TempAccessCode", TempAccessCode);
		initvals.put("OrderSN", OrderSN);

		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 14.Append An Item to temp tbDeviceList
	// =====================================
	public void append_temp_DeviceList(String DID_Str, byte[] SDID_TID_Key, byte[] TID_SN, byte[] RandomAccessKey, String TableNM) {
		//Create ContentValues
		ContentValues initvals = new ContentValues();

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//String Parameters
		String TID_SN_Str = "";

		// Only the serial gets a hex companion, stored as TID_SN_Str rather than SN_Str as in the
		// other methods.
		TID_SN_Str = String_Byte.bytArrayToHex(TID_SN);

		//Set temp data
		initvals.put("DID_Str", DID_Str);
		initvals.put("SDID_TID_Key", SDID_TID_Key);
		initvals.put("TID_SN", TID_SN);
		initvals.put("RandomKey", RandomAccessKey);
		initvals.put("TID_SN_Str", TID_SN_Str);

		//Insert data
		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);

	}

	// 15.Append An Item to tbWifi_Request
	// ===================================
	public void append_tbWifi_Request(String DID_Str, String FID_Str,
									  int CommSEQ, String CommCode, int RollingNO, int LockSEQ, long CommTime,
									  byte[] CommData, String Flag,String Password,String ClientNM, byte[] AccessRight,long StartTime,long EndTime,String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Set ConentValues
		ContentValues initvals = new ContentValues();

		// Before inserting, removes any tbWifi_Request row with the same DID_Str and LockSEQ, so a
		// repeated request replaces the earlier one. The delete always targets tbWifi_Request,
		// whatever TableNM names.
		Infos.singleton().W_db_Open("Delete","Delete FROM tbWifi_Request where DID_Str= ? and LockSEQ= ?",new String[]{DID_Str, Integer.toString(LockSEQ)},MyApp.mContext,false,null,"");

		//Put data
		initvals.put("DID_Str", DID_Str);
		initvals.put("FID_Str", FID_Str);
		initvals.put("CommSEQ", CommSEQ);
		initvals.put("CommCode", CommCode);
		initvals.put("RollingNO", RollingNO);
		file_stream.writeText_continue("Info1", "Rolling.txt", "append_tbWifi_Request:" + Integer.toString(RollingNO) + "\n", true);
		initvals.put("LockSEQ", LockSEQ);
		initvals.put("CommTime", CommTime);
		// The CommData bytes go into the CredentialData column.
		initvals.put("CredentialData", CommData);
		initvals.put("Flag", Flag);
		initvals.put("Password",Password);
		initvals.put("ClientNM",ClientNM);
		initvals.put("AccessRight",AccessRight);
		initvals.put("StartTime",StartTime);
		initvals.put("EndTime",EndTime);

		// Runs after the delete above. If the insert throws, the earlier request for this lock and
		// sequence is already gone.
		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 16.Append An Item to tbWifi_Response
	// ====================================
	public void append_tbWifi_Response(String DID_Str, String FID_Str,
									   String LockNM,
									   int CommSEQ, String CommCode, String ActionStatus, int RollingNO,
									   int LockSEQ, long ResponseTime, byte[] ResponseData, String Flag,
									   String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		// Unlike the request table, earlier responses are not removed first, so a repeated CommSEQ
		// or LockSEQ adds another row.
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Set ConentValues
		ContentValues initvals = new ContentValues();

		//Put data
		initvals.put("DID_Str", DID_Str);
		initvals.put("FID_Str", FID_Str);
		initvals.put("LockNM", LockNM);
		initvals.put("CommSEQ", CommSEQ);
		initvals.put("CommCode", CommCode);
		initvals.put("ActionStatus", ActionStatus);
		initvals.put("RollingNO", RollingNO);
		file_stream.writeText_continue("Info1", "Rolling.txt", "append_tbWifi_Response: " + Integer.toString(RollingNO) + "\n", true);
		initvals.put("LockSEQ", LockSEQ);
		initvals.put("ResponseTime", ResponseTime);
		initvals.put("ResponseData", ResponseData);
		initvals.put("Flag", Flag);


		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 17.Append An Item to tbGatewayList
	// ==================================
	public void appendGatewayList(String GatewayID, String GatewayModel,
								  String GatewayNM, String MACID, String DID_Str, String FW_Ver,
								  String Code_Ver, String TableNM) {

		//Create ContentValues
		ContentValues initvals = new ContentValues();

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Put data
		initvals.put("GatewayID", GatewayID);
		initvals.put("GatewayModel", GatewayModel);
		initvals.put("GatewayNM", GatewayNM);
		initvals.put("MACID", MACID);
		initvals.put("DID_Str", DID_Str);
		initvals.put("FW_Ver", FW_Ver);
		initvals.put("Code_Ver", Code_Ver);

		//Insert data
		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 18.Append An Item to tbEventCtl
	// ==============================
	public void appendEventCtl(String EventID, String Flag, String TableNM) {
		//Create ContentValues
		ContentValues initvals = new ContentValues();

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Put data
		initvals.put("EventID", EventID);
		initvals.put("Flag", Flag);

		//Insert data
		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 19.Append An Item to tbTempBackup
	// =================================
	public void appendTempBackup(String DID_Str, String FID_Str, String ParamID_Str, String BackupTableNM, String TableNM) {
		//Create ContentValues
		ContentValues initvals = new ContentValues();

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Put data
		initvals.put("DID_Str", DID_Str);
		initvals.put("FID_Str", FID_Str);
		initvals.put("ParamID_Str", ParamID_Str);
		initvals.put("BackupTableNM", BackupTableNM);

		//Insert data
		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	// 20.Append An Item to temp tbPRC_TID
	// =====================================
	public void append_TempPRC_TID(byte[] DID, byte[] SDID_TID_Key, byte[] RandomKey,
								   byte[] TID_SN, String Admin_Client, byte[] FID, int RollingNO,
								   String UpdateFlag, String TableNM) {

		//Get database or create a new database
		API_DBHelper handler = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase wd = handler.getWritableDatabase();

		//Convert DID_Str & FID_Str & TID_SN_Str
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String FID_Str = String_Byte.bytArrayToHex(FID);
		// Same row layout and conversions as appendPRC_TID. Only the Rolling.txt label differs, so
		// the two rolling traces can be told apart.
		String SN_Str = String_Byte.bytArrayToHex(TID_SN);

		//ContentValues
		ContentValues initvals = new ContentValues();

		//put data
		initvals.put("DID", DID);
		initvals.put("SDID_TID_Key", SDID_TID_Key);
		initvals.put("RandomKey", RandomKey);
		initvals.put("TID_SN", TID_SN);
		initvals.put("DID_Str", DID_Str);
		initvals.put("SN_Str", SN_Str);
		initvals.put("Admin_Client", Admin_Client);
		initvals.put("FID", FID);
		initvals.put("FID_Str", FID_Str);
		initvals.put("RollingNO", RollingNO);
		file_stream.writeText_continue("Info1", "Rolling.txt", "append_TempPRC_TID: " + Integer.toString(RollingNO) + "\n", true);
		initvals.put("UpdateFlag", UpdateFlag);

		wd.insertOrThrow(TableNM, null, initvals);
		CloseWD(wd);
	}

	/**
	 * Unlike the other appends, this static method writes through the database it is given and
	 * closes it afterwards, so the caller must not use db after this call.
	 */
	public static void appendMfg_PLM5100(String CR_UID_Str, SQLiteDatabase db,
										  String TableNM) {
		// ContentValues
		ContentValues initvals = new ContentValues();

		//Put Data
		initvals.put("CR_UID_Str", CR_UID_Str);

		//Insert data
		db.insertOrThrow(TableNM, null, initvals);
		db.close();
	}


}
