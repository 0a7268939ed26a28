package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.adjustProtocol.SyncData_08;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * Read side of db_Odin.db: the queries behind Infos' getters, over the tables that
 * TransferDB.CreateNewTable makes and API_DBHelper.append* fills. Every query goes through
 * Infos.W_db_Open("Run", ...), which returns null when the table is missing; a missing table or row
 * then reads as "", 0, false, an empty array or a null key.
 */
public class DB_Operation {
	private static final String ADMIN_SN = "(SN_Str='00' or SN_Str='0000')";
	private Context mContext;

	public DB_Operation(Context context) {
		mContext = context;
	}

	//========================= tbParam =========================

	public boolean getJPush_GCM() {
		return ParamStr("JPUSH").equals("1");
	}

	public String get_GCMID() {
		return ParamStr("gcmID");
	}

	public String GetUserNM() {
		return ParamStr("UseNM");
	}

	// The name is written into the one tbParam row; with no row yet, the row is added.
	public boolean SetUserNM(String UserNM) {
		ContentValues cv = new ContentValues();
		cv.put("UseNM", UserNM);
		if (Count("SELECT SN FROM tbParam") > 0) {
			Update("tbParam", cv, null);
			return true;
		}
		return API_DBHelper.getInstance(mContext).getWritableDatabase().insert("tbParam", null, cv) != -1;
	}

	public byte[] GetPublicKey() {
		return Blob("SELECT PubKey FROM tbParam");
	}

	public byte[] GetPrivateKey() {
		return Blob("SELECT PriKey FROM tbParam");
	}

	public byte[] GetEnSessionKey() {
		return Blob("SELECT EnSessionKey FROM tbParam");
	}

	public int GetRSSI() {
		return Int("SELECT RssiValue FROM tbParam");
	}

	public int getXmlVersion() {
		return Int("SELECT XmlVersion FROM tbParam");
	}

	public int getBackupNO() {
		return Int("SELECT BackupNO FROM tbParam");
	}

	public int getBackupNO_Add() {
		return ParamAdd("BackupNO");
	}

	public long getBackupTime() {
		return Long("SELECT BackupTime FROM tbParam");
	}

	public boolean getIsPassword() {
		return ParamStr("IsPassword").equals("1");
	}

	public boolean getIsBackup() {
		return ParamStr("IsBackup").equals("1");
	}

	// "1" once logged in; "" before tbParam exists.
	public String getLogin() {
		return ParamStr("IsLogin");
	}

	public String getLoginPass() {
		return ParamStr("LoginPass");
	}

	public String getParamEmail() {
		return ParamStr("Email");
	}

	public int getLastUpdateNO() {
		return Int("SELECT LastUpdateNO FROM tbParam");
	}

	public int SetLastUpdateNO_Add() {
		return ParamAdd("LastUpdateNO");
	}

	public int getUploadNO() {
		return Int("SELECT UploadNO FROM tbParam");
	}

	// Column is LoginSimpleHash, LoginNO or LoginTime; the two numbers read "0" while unset, as
	// callers parse them.
	public String getLogin_Hash(String Column) {
		String value = ParamStr(Column);
		if (value.equals("") && !Column.equals("LoginSimpleHash"))
			return "0";
		return value;
	}

	public String getAccessKey() {
		return ParamStr("AccessKey");
	}

	// 1: maker channel key, 2: own unlocks, 3: denied access, 4: others' unlocks.
	public String IFTTT_Value(int cmd_mode) {
		String[] columns = {"SecretKey", "IFTTT_Lock", "IFTTT_Denied", "IFTTT_Others"};
		if (cmd_mode < 1 || cmd_mode > columns.length)
			return "";
		return ParamStr(columns[cmd_mode - 1]);
	}

	// TutorialShow "1" means the tutorial was already shown.
	public boolean IsShowFirstTime() {
		return !ParamStr("TutorialShow").equals("1");
	}

	public boolean IsDiagnosisLog() {
		return ParamStr("DiagnosisLog").equals("1");
	}

	public boolean IsCloudCentri() {
		return ParamStr("CloudCentric").equals("1");
	}

	// The account's login hash is back in tbParam (AccountApi writes it after the account update).
	public boolean IsXML_LoginHashDone() {
		return !ParamStr("LoginSimpleHash").equals("");
	}

	// True once every client row carries its Administrator mark (QuaretorActivity_sub sets them).
	public boolean IsSetAdmin() {
		return Count("SELECT SN FROM tbClientList where Administrator is null or Administrator=''") == 0;
	}

	// The manufacturer-terminated flag GeneralService keeps in EnableBeep ("T" blocks code locks).
	public String Is_Mfg_Terminated() {
		return ParamStr("EnableBeep");
	}

	public boolean IsAdminLock() {
		return Count("SELECT SN FROM tbDeviceList where " + ADMIN_SN) > 0;
	}

	public boolean IsTableWork(String TableNM) {
		return Count("SELECT name FROM sqlite_master where type='table' and name=?", TableNM) > 0;
	}

	public boolean IsFieldExist(String TableNM, String FieldNM) {
		Cursor c = Run("PRAGMA table_info(" + TableNM + ")");
		boolean found = false;
		if (c != null) {
			int nameIndex = c.getColumnIndex("name");
			while (!found && c.moveToNext())
				found = FieldNM.equalsIgnoreCase(c.getString(nameIndex));
			c.close();
		}
		return found;
	}

	public String getSecurity_FID() {
		byte[] fid = Blob("SELECT FID FROM tbSecurity order by SN");
		return fid == null ? "" : String_Byte.bytArrayToHex(fid);
	}

	//========================= tbDeviceList =========================

	public String GetLockNM(String DID_Str) {
		return Str("SELECT DeviceNM FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String getFW_Version(String DID_Str) {
		return Str("SELECT FW_Ver FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	// The phone's own SN on the lock: "00"/"0000" for the administrator.
	public String getSN_Str(String DID_Str) {
		return Str("SELECT SN_Str FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public boolean IsAdmin(String DID_Str) {
		return Count("SELECT SN FROM tbDeviceList where DID_Str=? and " + ADMIN_SN, DID_Str) > 0;
	}

	public int GetCommSN(String DID_Str) {
		return Int("SELECT CommSeq_SN FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public int AddCommSN(String DID_Str, int AddQty) {
		int sn = GetCommSN(DID_Str) + AddQty;
		ContentValues cv = new ContentValues();
		cv.put("CommSeq_SN", sn);
		Update("tbDeviceList", cv, "DID_Str=?", DID_Str);
		return sn;
	}

	public int GetAdminRollingNO(String DID_Str) {
		return Int("SELECT RollingNO FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String getAdminFID(String DID_Str) {
		return Str("SELECT Admin_FID_Str FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String GetMimeType(String DID_Str) {
		return Str("SELECT MimeType FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String GetMACID(String DID_Str) {
		return Str("SELECT OriginalMACID FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String GetMAC_Addr_Update(String DID_Str) {
		return Str("SELECT MACID FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String GetDID_fromOriginalMAC(String MAC_Addr) {
		return Str("SELECT DID_Str FROM tbDeviceList where OriginalMACID=? COLLATE NOCASE", MAC_Addr);
	}

	public byte[] SeqHashKey_DID(String DID_Str) {
		return Blob("SELECT SeqHashKey FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	// The pairing time, in seconds as 4 bytes, is the JoinTime (ms) of the lock's administrator row.
	public byte[] GetPariTime_DID(String DID_Str) {
		long joinTime = Long("SELECT JoinTime FROM tbClientList where DID_Str=? order by " + ADMIN_SN + " desc, JoinTime", DID_Str);
		return String_Byte.IntToBytes((int) (joinTime / 1000));
	}

	// SDID_FID_Key decrypted with the SID of the lock's DID_Key_RandomSimNO.
	public byte[] GetDID_FID_Key(String DID_Str) throws Exception {
		byte[] randomSimNO = Blob("SELECT DID_Key_RandomSimNO FROM tbDeviceList where DID_Str=?", DID_Str);
		byte[] sdidFidKey = Blob("SELECT SDID_FID_Key FROM tbDeviceList where DID_Str=?", DID_Str);
		if (randomSimNO == null || sdidFidKey == null)
			return null;
		return GetDID_FID_Key_Test(randomSimNO, sdidFidKey);
	}

	public byte[] GetDID_FID_Key_Test(byte[] RandomSimNO, byte[] SDID_FID_Key) throws Exception {
		byte[] sid = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, RandomSimNO), 16);
		return Arrays.copyOf(AESencrypt.AES_Decrypt(sid, SDID_FID_Key), 16);
	}

	public String getDID_LoginHash(String DID_Str) {
		return Str("SELECT DID_LoginHash FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String Is_DST_Enable(String DID_Str) {
		return Str("SELECT DST_Enable FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public byte[] getPairDST(String DID_Str) {
		return Blob("SELECT PairDST FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String getTimeZoneID(String DID_Str) {
		return Str("SELECT TimeZone_country FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String getTimeZone(String DID_Str) {
		return Str("SELECT TimeZone FROM tbNetCode where DID_Str=?", DID_Str);
	}

	// Current offset of the lock's zone in minutes; 0 without a zone.
	public int GetLockTimeZone(String DID_Str) {
		String zoneID = getTimeZoneID(DID_Str);
		if (zoneID.equals(""))
			return 0;
		return TimeZone.getTimeZone(zoneID).getOffset(System.currentTimeMillis()) / 60000;
	}

	public double[] getLockLocate(String DID_Str) {
		double[] locate = new double[2];
		Cursor c = Run("SELECT Locate_X, Locate_Y FROM tbDeviceList where DID_Str=?", DID_Str);
		if (c != null) {
			if (c.moveToFirst()) {
				locate[0] = c.getDouble(0);
				locate[1] = c.getDouble(1);
			}
			c.close();
		}
		return locate;
	}

	public int getGPS_Distance(String DID_Str) {
		return Int("SELECT Locate_Distance FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String IsGPS_Unlock(String DID_Str) {
		return Str("SELECT IsGPS_Unlock FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public boolean IsAnyGPS() {
		return Count("SELECT SN FROM tbDeviceList where IsGPS_Unlock is not null and IsGPS_Unlock<>''") > 0;
	}

	public boolean IsLockUnderGPS(String DID_Str) {
		return !IsGPS_Unlock(DID_Str).equals("");
	}

	public String getAutoVibrate(String DID_Str) {
		return Str("SELECT AutoVibrate FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	// AutoUnlock holds "1" for touch and "0" for GPS auto-unlock.
	public boolean getAutounlock_Check(String DID_Str, String AutoType) {
		return Count("SELECT SN FROM tbDeviceList where DID_Str=? and AutoUnlock=?", DID_Str, AutoType) > 0;
	}

	public String[] getAllAutoLock(String AutoType) {
		return Strs("SELECT DID_Str FROM tbDeviceList where AutoUnlock=?", AutoType);
	}

	public String[] getAutoLock() {
		return Strs("SELECT DID_Str FROM tbDeviceList where AutoUnlock='1' or AutoUnlock='0'");
	}

	public boolean IsEnableConstraint(String DID_Str) {
		return Str("SELECT ConstraintEnable FROM tbDeviceList where DID_Str=?", DID_Str).equals("1");
	}

	public int getTouchConstrain(String DID_Str) {
		return Int("SELECT Rssi_Distance FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public int GetTempDelay_Value(String DID_Str) {
		return Int("SELECT Temp_LockDelay FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public boolean LeashUsed(String DID_Str) {
		return Int("SELECT IsLeashed FROM tbDeviceList where DID_Str=?", DID_Str) == 1;
	}

	public int LeashVaricodeLimit(String DID_Str) {
		return Int("SELECT VaricodeLimit FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	// IsPairing is 1 once the first session after pairing has ended (or the lock came from backup).
	public boolean IsPaired(String DID_Str) {
		return Int("SELECT IsPairing FROM tbDeviceList where DID_Str=?", DID_Str) == 1;
	}

	public boolean IsInterrupt_Pair(String DID_Str) {
		return LockExist(DID_Str) && !IsPaired(DID_Str);
	}

	public boolean LockExist(String DID_Str) {
		return Count("SELECT SN FROM tbDeviceList where DID_Str=?", DID_Str) > 0;
	}

	// The lock's administrator row is hidden, so every row of the lock is to be hidden too.
	public boolean IsAdminHide(String DID_Str) {
		return Count("SELECT SN FROM tbDeviceList where DID_Str=? and HideLock='1' and " + ADMIN_SN, DID_Str) > 0;
	}

	// Clone pages list only KIC code locks.
	public boolean IsCloneList(String DID_Str) {
		return LockExist(DID_Str) && new ParamConvert(mContext).IsCodeLock_KIC(DID_Str).equals("kic");
	}

	public int getLockStatusTime(String DID_Str) {
		return Int("SELECT GatewayLockTime FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public int getBatt_Time(String DID_Str) {
		return Int("SELECT BatteryDate FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	// Time (s) of the lock's last low-battery log event (LogEvent 89 and 90).
	public int getLog_BatteryEventTime(String DID_Str) {
		long time = Long("SELECT max(EventTime) FROM tbLog_" + DID_Str + " where Event=? or Event=?", "89", "90");
		return (int) (time / 1000);
	}

	public String getBatt_Low(String DID_Str) {
		return Str("SELECT LowBattery FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String[] getAll_OTA_Lock() {
		return Strs("SELECT DID_Str FROM tbDeviceList where OTA_Lock='1'");
	}

	// Otp1 is set to "1" when this account has claimed the lock on the server.
	public boolean IsCliam(String DID_Str) {
		return Str("SELECT Otp1 FROM tbDeviceList where DID_Str=?", DID_Str).equals("1");
	}

	public List<String> WaitClaimLock() {
		return Arrays.asList(Strs("SELECT DID_Str FROM tbDeviceList where " + ADMIN_SN + " and (Otp1 is null or Otp1<>'1')"));
	}

	public boolean IsNeedLockSync(String DID_Str) {
		return Count("SELECT SN FROM tbDeviceList where DID_Str=? and (NeedDel_Sync='1' or NeedPIN_Sync='1'"
				+ " or NeedFPIN_Sync='1' or UR_NM_Sync='1' or LockNM_Sync='1')", DID_Str) > 0
				|| Count("SELECT SN FROM tbClientList where DID_Str=? and (SuspendSync='1' or DeleteCheck='1' or AccessSync='1')", DID_Str) > 0;
	}

	public boolean IsNeedLockSync_Suspend(String DID_Str, String FID_Str) {
		return Count("SELECT SN FROM tbClientList where DID_Str=? and FID_Str=? and SuspendSync='1'", DID_Str, FID_Str) > 0;
	}

	public boolean IsNeedLockSync_UpdateAR(String DID_Str, String FID_Str) {
		return Count("SELECT SN FROM tbClientList where DID_Str=? and FID_Str=? and AccessSync='1'", DID_Str, FID_Str) > 0
				|| Count("SELECT SN FROM tbAccessRight where DID_Str=? and FID_Str=? and Access_Sync='1'", DID_Str, FID_Str) > 0
				|| Count("SELECT SN FROM tbAccessRight_4byte where DID_Str=? and FID_Str=? and Access_Sync='1'", DID_Str, FID_Str) > 0;
	}

	public boolean IsParamSync(String DID_Str, String ParamID_Str) {
		return Count("SELECT SN FROM tbModalParam where DID_Str=? and ParamID_Str=? and (ParamSync='1' or ParamSync='2')", DID_Str, ParamID_Str) > 0;
	}

	// The net code (parameter 06) is stored and has nothing left to send to the lock.
	public boolean IsNetCodeSynced(String DID_Str) {
		return Count("SELECT SN FROM tbModalParam where DID_Str=? and ParamID_Str='06'", DID_Str) > 0
				&& !IsParamSync(DID_Str, "06");
	}

	// The channel-mode access right kept in parameter 25.
	public byte[] getChannelModeAR(String DID_Str) {
		return Blob("SELECT Value FROM tbModalParam where DID_Str=? and ParamID_Str='25'", DID_Str);
	}

	// Some administered lock whose model has the flag set in TypeList; for code locks the client
	// kind must also be enabled.
	public boolean SupportClientType(ArrayList<String> TypeList, String ClientKind) {
		ParamConvert pc = new ParamConvert(mContext);
		for (String did : Strs("SELECT DID_Str FROM tbDeviceList where " + ADMIN_SN)) {
			int idx = pc.getIndexByDID(did);
			if (idx < 0 || idx >= TypeList.size() || !"1".equals(TypeList.get(idx)))
				continue;
			if (ClientKind.equals("") || !pc.get_Mfg(did).equals("codelocks") || IsEnableClient(did, ClientKind))
				return true;
		}
		return false;
	}

	// Whether the lock's model takes clients of this kind ("Card", "Code" or "NetCode").
	public boolean IsEnableClient(String DID_Str, String ClientKind) {
		int idx = new ParamConvert(mContext).getIndexByDID(DID_Str);
		if (idx < 0)
			return false;
		ArrayList<String> flags;
		if (ClientKind.equals("Card"))
			flags = MyApp.getParam.IsNFC_Card;
		else if (ClientKind.equals("Code"))
			flags = MyApp.getParam.IsCode;
		else if (ClientKind.equals("NetCode"))
			flags = MyApp.getParam.IsNetCode;
		else
			return false;
		return idx < flags.size() && "1".equals(flags.get(idx));
	}

	//========================= tbClientList / tbDeleteList / tbNewSeqNO =========================

	public String[] GetFIDbyDID(String DID_Str) {
		return Strs("SELECT FID_Str FROM tbClientList where DID_Str=? and FID_Str<>''", DID_Str);
	}

	public String[] getNone_EmailFID() {
		return Strs("SELECT distinct FID_Str FROM tbClientList where (Email is null or Email='') and FID_Str<>''");
	}

	public String GetEmailByFID(String FID_Str) {
		return Str("SELECT Email FROM tbClientList where FID_Str=? and Email<>''", FID_Str);
	}

	public String getEmailByFID_allTable(String FID_Str) {
		String email = GetEmailByFID(FID_Str);
		return email.equals("") ? Str("SELECT DelEmail FROM tbDeleteList where FID_Str=? and DelEmail<>''", FID_Str) : email;
	}

	// The nickname the administrator gave, else the account name.
	public String getUserNameByFID(String FID_Str) {
		String name = getNickNNM(FID_Str);
		return name.equals("") ? getUserFormalNameByFID(FID_Str) : name;
	}

	public String getUserFormalNameByFID(String FID_Str) {
		String name = Str("SELECT UserName FROM tbClientList where FID_Str=? and UserName<>''", FID_Str);
		return name.equals("") ? Str("SELECT UserName FROM tbDeleteList where FID_Str=? and UserName<>''", FID_Str) : name;
	}

	public String getNickNNM(String FID_Str) {
		return Str("SELECT NickNM FROM tbClientList where FID_Str=? and NickNM<>''", FID_Str);
	}

	public String GetClientSN(String DID_Str, String FID_Str) {
		return Str("SELECT SN_Str FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	// Also answers for a client already moved to the delete list.
	public String getSN_Str_Client(String DID_Str, String FID_Str) {
		String sn = GetClientSN(DID_Str, FID_Str);
		return sn.equals("") ? Str("SELECT SN_Str FROM tbDeleteList where DID_Str=? and FID_Str=?", DID_Str, FID_Str) : sn;
	}

	public int getClientSeqNObyFID(String DID_Str, String FID_Str) {
		return Int("SELECT CommSeq_SN FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	public String getFID_fromClientSeq(String DID_Str, int CommSeq_SN) {
		return Str("SELECT FID_Str FROM tbClientList where DID_Str=? and CommSeq_SN=?", DID_Str, Integer.toString(CommSeq_SN));
	}

	// The rolling number of this phone's TID keys for a lock it holds as a client.
	public int getClientRolling(String DID_Str) {
		return Int("SELECT max(RollingNO) FROM tbPRC_TID where DID_Str=?", DID_Str);
	}

	public int GetCommSNbyMail(String Email) {
		return Int("SELECT max(CommSeq_SN) FROM tbClientList where Email=?", Email);
	}

	public int getAR_TimeStamp_Admin(String DID_Str, String FID_Str) {
		return Int("SELECT AR_TimeStamp FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	public int getAR_TimeStamp_Client(String DID_Str) {
		return Int("SELECT AR_TimeStamp FROM tbNewSeqNO where DID_Str=?", DID_Str);
	}

	// TableNM is tbClientList or tbDeleteList.
	public int getAR_TimeStamp(String DID_Str, String FID_Str, String TableNM) {
		return Int("SELECT AR_TimeStamp FROM " + TableNM + " where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	public String getAR_Type(String DID_Str, String FID_Str) {
		return Str("SELECT AR_Type FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	public String getClientSuspend(String DID_Str, String FID_Str) {
		return Str("SELECT SuspendFlag FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	// A suspend or restore is still to be sent to the lock.
	public boolean getSuspendSync(String DID_Str, String FID_Str) {
		String sync = Str("SELECT SuspendSync FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
		return !sync.equals("") && !sync.equals("0");
	}

	// IsCard: O (phone), P (password), C (card), M (not registered), Q (to confirm).
	public String getClientType(String DID_Str, String FID_Str) {
		return Str("SELECT IsCard FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	public String getClientStatus(String DID_Str, String FID_Str) {
		return Str("SELECT ClientStatus FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	public long GetJoinTime(String DID_Str, String FID_Str) {
		return Long("SELECT JoinTime FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	public int getRecordTime(String DID_Str, String FID_Str) {
		return Int("SELECT RecordTime FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	// Latest local change of the client, kept or deleted.
	public int LML_Time(String DID_Str, String FID_Str) {
		return Math.max(getRecordTime(DID_Str, FID_Str),
				Int("SELECT max(RecordTime) FROM tbDeleteList where DID_Str=? and FID_Str=?", DID_Str, FID_Str));
	}

	// A local change of the client (access right, suspend, delete) is still to be sent.
	public boolean NeedClientSync(String DID_Str, String FID_Str) {
		return Count("SELECT SN FROM tbClientList where DID_Str=? and FID_Str=? and (AccessSync='1' or SuspendSync='1' or DeleteCheck='1')",
				DID_Str, FID_Str) > 0;
	}

	public boolean showNotification(String DID_Str, String FID_Str) {
		return Str("SELECT NotifyFlag FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str).equals("1");
	}

	// The client's code as hex of its digits ("00040207" for 0427): the last one sent over Wi-Fi,
	// else the PIN column.
	public String getClient_Code(String DID_Str, String FID_Str) {
		String code = Str("SELECT Password FROM tbWifi_Request where DID_Str=? and FID_Str=? and Password<>'' order by SN desc", DID_Str, FID_Str);
		return code.equals("") ? Str("SELECT PIN FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str) : code;
	}

	// Clients waiting to confirm that they stay clients (IsCard "Q").
	public String[] getCheck_Inherit(String DID_Str) {
		return Strs("SELECT FID_Str FROM tbClientList where DID_Str=? and IsCard='Q'", DID_Str);
	}

	// The answer to "are you still a client of this lock": "true", "false", or "admin".
	public String getInheritResponse(String DID_Str) {
		if (!LockExist(DID_Str))
			return "false";
		return IsAdmin(DID_Str) ? "admin" : "true";
	}

	public int GetDeleteSN(String DID_Str) {
		return Int("SELECT SeqNO FROM tbNewSeqNO where DID_Str=?", DID_Str);
	}

	public int GetDeleteRollingNO(String DID_Str) {
		return Int("SELECT RollingNO FROM tbNewSeqNO where DID_Str=?", DID_Str);
	}

	public AccessData getAccedssRight(String DID_Str, String FID_Str) {
		Cursor c = Run("SELECT StartDate, StartTime, Duration, EndDate, EndTime, PatternNO, WeekMark, MonthMark, SettingStr"
				+ " FROM tbAccessRight where DID_Str=? and FID_Str=? order by SN", DID_Str, FID_Str);
		AccessData data = null;
		if (c != null) {
			if (c.moveToFirst()) {
				data = new AccessData();
				data.StartDate = c.getInt(0);
				data.StartTime = c.getInt(1);
				data.Duration = c.getInt(2);
				data.EndDate = c.getInt(3);
				data.EndTime = c.getInt(4);
				data.PatternNO = c.getInt(5);
				byte[] week = c.getBlob(6);
				if (week != null && week.length > 0)
					data.WeekMark = week[0];
				if (c.getBlob(7) != null)
					data.MonthMark = c.getBlob(7);
				data.PrimitiveData = c.getString(8);
			}
			c.close();
		}
		return data;
	}

	public String getAccessStatus(String DID_Str, String TimeStamp, String Device_UTC) {
		return Str("SELECT AccessStatus FROM tbAccessRight where DID_Str=? and (AR_TimeStamp=? or AR_TimeStamp=?) order by SN desc",
				DID_Str, TimeStamp, Device_UTC);
	}

	public AccessRight_4byte.temp_AR_4byte getAR_4byte(String DID_Str, String FID_Str) {
		AccessRight_4byte.temp_AR_4byte result = new AccessRight_4byte.temp_AR_4byte();
		Cursor c = Run("SELECT * FROM tbAccessRight_4byte where DID_Str=? and FID_Str=? order by OrderSN", DID_Str, FID_Str);
		if (c != null) {
			result = new AccessRight_4byte().TransferDB_ToAR(c);
			c.close();
		}
		result.AR_Type = getAR_Type(DID_Str, FID_Str);
		return result;
	}

	//========================= tbPRC_TID / tbTempPRC_TID =========================

	public byte[] getTemp_TID_Key(String DID_Str, String FID_Str) throws Exception {
		return Blob("SELECT TempTID FROM tbClientList where DID_Str=? and FID_Str=?", DID_Str, FID_Str);
	}

	public byte[] getTemp_TID_Key_BySN(String DID_Str, String TID_SN_Str) throws Exception {
		return Blob("SELECT SDID_TID_Key FROM tbPRC_TID where DID_Str=? and SN_Str=?", DID_Str, TID_SN_Str);
	}

	// Temporary keys not yet sent to the lock (Admin_Client "E" marks sent ones), decrypted with
	// the random key each was stored with.
	public SyncData_08.Temp_TID_Data getAllTemp_TID_Key(String DID_Str) throws Exception {
		SyncData_08.Temp_TID_Data data = new SyncData_08.Temp_TID_Data();
		Cursor c = Run("SELECT SN, SDID_TID_Key, RandomKey FROM tbTempPRC_TID where DID_Str=?"
				+ " and (Admin_Client is null or Admin_Client<>'E') order by SN", DID_Str);
		int count = c == null ? 0 : c.getCount();
		data.Temp_TID = new byte[count][];
		data.SN = new int[count];
		for (int i = 0; i < count && c.moveToPosition(i); i++) {
			data.SN[i] = c.getInt(0);
			byte[] key = c.getBlob(1);
			if (key != null && c.getBlob(2) != null)
				key = Arrays.copyOf(NDKactivity.CallAesDecrypt(c.getBlob(2), key), 16);
			data.Temp_TID[i] = key;
		}
		if (c != null)
			c.close();
		return data;
	}

	//========================= tbGatewayList / tbModalParam / tbWifi_* =========================

	public byte[] APP_MAC_Key(String DID_Str) throws Exception {
		return Blob("SELECT APP_MAC_Key FROM tbGatewayList where APP_MAC_Key is not null and GatewayID in"
				+ " (SELECT GatewayID FROM tbGatewayList where DID_Str=? and GatewayID<>'')", DID_Str);
	}

	public byte[] getGatewayList_APP_MAC_Key(String GatewayID) throws Exception {
		return Blob("SELECT APP_MAC_Key FROM tbGatewayList where GatewayID=? and APP_MAC_Key is not null", GatewayID);
	}

	// The gateway's own row (no DID_Str) carries its sequence, rolling number and versions.
	public int AddGatewaySN(String GatewayID) {
		int sn = Int("SELECT max(GW_Seq) FROM tbGatewayList where GatewayID=?", GatewayID) + 1;
		ContentValues cv = new ContentValues();
		cv.put("GW_Seq", sn);
		Update("tbGatewayList", cv, "GatewayID=?", GatewayID);
		return sn;
	}

	public int getGW_Rolling(String GatewayID) {
		return Int("SELECT max(GW_Rolling) FROM tbGatewayList where GatewayID=?", GatewayID);
	}

	public boolean IsBlock(String GatewayID) {
		return Count("SELECT SN FROM tbGatewayList where GatewayID=? and IsBlock='1'", GatewayID) > 0;
	}

	// A firmware upgrade sent to the gateway has not been answered yet.
	public boolean IsGW_FW_Block(String GatewayID) {
		return IsBlock(GatewayID);
	}

	// Model id (8 hex digits) followed by the firmware version.
	public String getGW_ModelFW(String GatewayID) {
		return Str("SELECT GatewayModel || FW_Ver FROM tbGatewayList where GatewayID=? and (DID_Str is null or DID_Str='')"
				+ " and GatewayModel is not null and FW_Ver is not null", GatewayID);
	}

	// GatewayMiss holds the gateway's last reported status, GatewayStatus the time of that report.
	public int getGatewayStatus(String GatewayID) {
		return Int("SELECT GatewayMiss FROM tbGatewayList where GatewayID=?", GatewayID);
	}

	public int getGatewayStatusTime(String GatewayID) {
		return Int("SELECT max(GatewayStatus) FROM tbGatewayList where GatewayID=?", GatewayID);
	}

	public int getDiagnosTime(String DID_Str) {
		return Int("SELECT max(DiagnosTime) FROM tbGatewayList where DID_Str=?", DID_Str);
	}

	public String[] getDID_FromGateway(String GatewayID) {
		return Strs("SELECT DID_Str FROM tbGatewayList where GatewayID=? and DID_Str<>''", GatewayID);
	}

	public int GetLastDeviceLogSN(String GatewayID) {
		return Int("SELECT max(LogSN) FROM tbDeviceList where DID_Str in"
				+ " (SELECT DID_Str FROM tbGatewayList where GatewayID=? and DID_Str<>'')", GatewayID);
	}

	public boolean IsImpToken_OK(String PlainID) {
		return Count("SELECT SN FROM tbGatewayList where PlainID=? and Token is not null and Token<>''", PlainID) > 0;
	}

	public boolean IsGatewayAdd(String GatewayID, String DID_Str) {
		return Count("SELECT SN FROM tbGatewayList where GatewayID=? and DID_Str=?", GatewayID, DID_Str) > 0;
	}

	public String getGatewayNM(String GatewayID) {
		return Str("SELECT GatewayNM FROM tbGatewayList where GatewayID=? and GatewayNM<>''", GatewayID);
	}

	public String getGatewayID_fromDID_Str(String DID_Str) {
		return Str("SELECT GatewayID FROM tbGatewayList where DID_Str=? and GatewayID<>''", DID_Str);
	}

	// The gateway id the lock reports in its parameter 39.
	public String getGatewayFromDID(String DID_Str) {
		return Str("SELECT Value_Str FROM tbModalParam where DID_Str=? and ParamID_Str='39'", DID_Str);
	}

	// A gateway row still being added carries Flag 'A'.
	public boolean IsGatewayPaired(String DID_Str) {
		return Count("SELECT SN FROM tbGatewayList where DID_Str=? and GatewayID<>'' and (Flag is null or Flag<>'A')", DID_Str) > 0;
	}

	// The gateway function of the lock (parameter 0e) is on.
	public boolean IsGatewaySetup(String DID_Str) {
		return IsGatewayPaired(DID_Str) && ParamValue(DID_Str, "0e").equals("01");
	}

	// The lock knows a Wi-Fi network (SSID in parameter 20).
	public boolean IsWifiPaired(String DID_Str) {
		return !getSSID(DID_Str).equals("");
	}

	// The lock has reported a Wi-Fi connection time.
	public boolean IsWifiSetup(String DID_Str) {
		return Int("SELECT Wifi_Time FROM tbDeviceList where DID_Str=?", DID_Str) > 0;
	}

	// WifiEnable: "2" on, "1" off. While provisioning, the value set for the lock (12 or 0e) counts.
	public boolean IsWifiAvailable(String DID_Str, boolean isInProvision) {
		if (isInProvision)
			return ParamValue(DID_Str, "12").equals("01") || ParamValue(DID_Str, "0e").equals("01");
		return GetWifiStatus(DID_Str).equals("2");
	}

	public boolean IsWifiEnableSync(String DID_Str) {
		return IsParamSync(DID_Str, "12") || IsParamSync(DID_Str, "0e");
	}

	public String GetWifiStatus(String DID_Str) {
		return Str("SELECT WifiEnable FROM tbDeviceList where DID_Str=?", DID_Str);
	}

	public String getSSID(String DID_Str) {
		return ParamValue(DID_Str, "20");
	}

	// Some lock on this network still has parameters to send.
	public boolean CheckedkWifiSync(String SSID) {
		return Count("SELECT SN FROM tbModalParam where (ParamSync='1' or ParamSync='2') and DID_Str in"
				+ " (SELECT DID_Str FROM tbModalParam where ParamID_Str='20' and Value_Str=?)", SSID) > 0;
	}

	public int GetWifiSEQ(String DID_Str) {
		return Int("SELECT max(CommSEQ) FROM tbWifi_Request where DID_Str=?", DID_Str);
	}

	// The next Wi-Fi sequence; the request row that carries it keeps the count.
	public int AddWifiSEQ(String DID_Str, int AddQty) {
		return GetWifiSEQ(DID_Str) + AddQty;
	}

	public boolean IsRead_WifiRequest(int LogSN, String GatewayID) {
		return Count("SELECT SN FROM tbWifi_Request where LockSEQ=? and GatewayID=? and IsRead='1'", Integer.toString(LogSN), GatewayID) > 0;
	}

	// The client of a Wi-Fi command, by the lock sequence it was sent with and the FID byte(s) the
	// lock echoes.
	public String getFID_fromWifiComm(String DID_Str, int LockSEQ, String FID_Head) {
		String seq = Integer.toString(LockSEQ);
		String fid = Str("SELECT FID_Str FROM tbWifi_Request where DID_Str=? and LockSEQ=? and FID_Str like ?", DID_Str, seq, FID_Head + "%");
		return fid.equals("") ? Str("SELECT FID_Str FROM tbWifi_Request where DID_Str=? and LockSEQ=?", DID_Str, seq) : fid;
	}

	public int GetLastLogSN(String DID_Str) {
		return Int("SELECT max(LogSN) FROM tbLog_" + DID_Str);
	}

	public String getEventFlag(String EventID) {
		return Str("SELECT Flag FROM tbEventCtl where EventID=?", EventID);
	}

	//========================= helpers =========================

	private Cursor Run(String sql, String... args) {
		return Infos.singleton(mContext).W_db_Open("Run", sql, args, mContext, true, null, "");
	}

	private void Update(String TableNM, ContentValues cv, String where, String... args) {
		Infos.singleton(mContext).W_db_Open("Update", where, args.length == 0 ? null : args, mContext, false, cv, TableNM);
	}

	private int Count(String sql, String... args) {
		Cursor c = Run(sql, args);
		if (c == null)
			return 0;
		int count = c.getCount();
		c.close();
		return count;
	}

	// First column of the first row; "" for no row or NULL.
	private String Str(String sql, String... args) {
		Cursor c = Run(sql, args);
		String value = null;
		if (c != null) {
			if (c.moveToFirst())
				value = c.getString(0);
			c.close();
		}
		return value == null ? "" : value;
	}

	private long Long(String sql, String... args) {
		Cursor c = Run(sql, args);
		long value = 0;
		if (c != null) {
			if (c.moveToFirst())
				value = c.getLong(0);
			c.close();
		}
		return value;
	}

	private int Int(String sql, String... args) {
		return (int) Long(sql, args);
	}

	private byte[] Blob(String sql, String... args) {
		Cursor c = Run(sql, args);
		byte[] value = null;
		if (c != null) {
			if (c.moveToFirst())
				value = c.getBlob(0);
			c.close();
		}
		return value;
	}

	private String[] Strs(String sql, String... args) {
		Cursor c = Run(sql, args);
		ArrayList<String> list = new ArrayList<String>();
		if (c != null) {
			while (c.moveToNext())
				if (c.getString(0) != null)
					list.add(c.getString(0));
			c.close();
		}
		return list.toArray(new String[list.size()]);
	}

	private String ParamStr(String Column) {
		return Str("SELECT " + Column + " FROM tbParam order by SN");
	}

	private int ParamAdd(String Column) {
		int value = Int("SELECT " + Column + " FROM tbParam order by SN") + 1;
		ContentValues cv = new ContentValues();
		cv.put(Column, value);
		Update("tbParam", cv, null);
		return value;
	}

	private String ParamValue(String DID_Str, String ParamID_Str) {
		return Str("SELECT Value_Str FROM tbModalParam where DID_Str=? and ParamID_Str=?", DID_Str, ParamID_Str);
	}
}
