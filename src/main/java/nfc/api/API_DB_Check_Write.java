/*
 * Keeps the local SQLite state that decides what a lock session must do next, and creates the
 * phone's security identifiers on first use. Check_Status reads the device's flags and returns one
 * action name by a fixed priority. The other Check_ methods answer narrower questions about
 * clients, parameters, gateways and access rights, and SetDB_Mark and RemmoveClient_Mark clear
 * flags once a sync is done. Most reads and writes go through Infos.singleton().W_db_Open with the
 * operation "Run", "Update" or "Delete". Several results also land in shared static state:
 * GlobalVar, MyApp.NowState, a_Password_BLE_way.temp_Password and the identifiers held here.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quaretor.server.backup.ConvertMap;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.password_class;

import com.melrato.quaretor.data_handle.a_Password_BLE_way;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_RSA_Handle;

public class API_DB_Check_Write {
	/**
	 * The phone's identifiers from tbSecurity. DBInitialWrite fills them, so they stay null until
	 * it has run.
	 */
	public static byte[] FID, AID, SSID, SID, SFID, SAID;
	
	public static String Check_Status(byte[] Device_ID, Context context){
		String DeviceID_Str = String_Byte.bytArrayToHex(Device_ID);
		Cursor cur;
		Cursor cur_User;
		Cursor cur_TID;
		
		// Only the row whose SN_Str is "00" or "0000" supplies the selected device name and the
		// log serial number from column 28.
		cur = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str=? or SN_Str= ?)", new String[]{DeviceID_Str, "00", "0000"}, context, true, null, "");
		cur.moveToFirst();
		
		if(cur.getCount() > 0){
			if(cur.getString(1) != null)
				GlobalVar.SelectDeviceNM = cur.getString(1);
			
			GlobalVar.Device_DB_LogSN = cur.getInt(28);
		}		
			
		//Check User List
		cur_User = Infos.singleton().W_db_Open("Run", "SELECT NeedDel_Sync, NeedPIN_Sync, EnablePIN, DID, NeedGIN_Sync, EnableGIN, " +
												 " UR_NM_Sync, NeedFPIN_Sync, SN_Str, LockNM_Sync" +
												 " FROM tbDeviceList where DID_Str=?", new String[]{DeviceID_Str}, context, true, null, "");
		
		// Every row for the device is scanned, but a row counts only if its DID blob equals
		// Device_ID byte for byte.
		int DB_Records_Len = cur_User.getCount();
		cur_User.moveToFirst();
		
		String Check_DeviceNM = "";
		
		try {
		for(int i = 0; i<DB_Records_Len; i++){
			//match the record of this device
			if(Arrays.equals(Device_ID, cur_User.getBlob(3))){
							
				// Priority for a matching row runs PIN change, then client TID, firmware update,
				// delete or FPIN sync, and name changes last. The first hit returns at once.
				if(cur_User.getString(1) != null)
					if(cur_User.getString(1).equals("1")){//Need PIN
						if(cur_User.getString(2) != null){//EnablePIN
							if(cur_User.getString(2).equals("1")){
								return "SetPIN";
							}
							else{
								return "RemovePIN";
							}
						}
						else{
							// NeedPIN "1" with a null EnablePIN marks the row "Y". That skips
							// every later check, so the loop moves to the next row.
							Check_DeviceNM = "Y";
						}						
					}
							
				//Check Server TID
				if(!Check_DeviceNM.equals("Y")){
					// Any row for this device with Admin_Client "C" means the server TID must be
					// sent first. The cursor is closed before either exit.
					cur_TID = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? and  (Admin_Client=?)", new String[]{DeviceID_Str, "C"}, context, true, null, "");
					if(cur_TID.getCount() > 0){
						cur_TID.close();		
						return "Client_Send_TID";
					}
					cur_TID.close();
				}
				
				//Check Server FW
				if(!Check_DeviceNM.equals("Y")){
					cur_TID = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? and UpdateFlag=?", new String[]{DeviceID_Str,"T"}, context, true, null, "");
					if(cur_TID.getCount() > 0){
						cur_TID.close();		
						return "OTA_Update";
					}
					cur_TID.close();
				}
				
				if(!Check_DeviceNM.equals("Y")){
					if(cur_User.getString(0) != null)
						if(cur_User.getString(0).equals("1")){//NeedDel_Sync
							return "Sync";
						}
					
					if(cur_User.getString(7) != null)
						if(cur_User.getString(7).equals("1")){//NeedFPIN_Sync == SetFPIN
							return "Sync";
						}	
				}
				
				if(!Check_DeviceNM.equals("Y")){
					// When both UR_NM_Sync and LockNM_Sync are "1", the combined Lock_User_Sync is
					// returned; when only one is set, its own action is returned.
					if(cur_User.getString(6) != null && cur_User.getString(6).equals("1")){//UR_NM_Sync
						//Check Lock NM
						if(cur_User.getString(9) != null && cur_User.getString(9).equals("1"))
							return "Lock_User_Sync";
						else
							return "ChangeNM_Sync";
					}
					if(cur_User.getString(9) != null)
						if(cur_User.getString(9).equals("1")){//LockNM_Sync
							return "ChangeLock_Sync";
						}
				}
			}			
			
			//Move Next Request Order
			cur_User.moveToNext();
		}
		} finally {
		// The finally block closes both cursors on every early return as well as at loop end. The
		// delete of IsCard 'D' rows after it runs only when no action was returned.
		cur.close();
		cur_User.close();
		}
		
		//Delete Tentative Data in ClientList(Part I)
		Infos.singleton().W_db_Open("Delete", "delete FROM tbClientList where IsCard='D'", null, MyApp.mContext, false, null, "");
		
		return "";
	}
	
	public static boolean Check_AddPassword(String DID_Str, Context context){
		// Rows with status "C" or "C1" are sorted by SN, and the last one, with the highest SN, is
		// picked and marked "C1".
		Cursor cur = Infos.singleton().W_db_Open("Run", "SELECT DID_Str, FID_Str FROM tbClientList where DID_Str=? and ( ClientStatus= ? or ClientStatus= ? ) order by SN", new String[]{DID_Str, "C", "C1"}, context, true, null, "");
		boolean Know_User = cur.getCount() > 0 ? true : false;
		String Temp_FID_Str = "";
		
		if(Know_User){
			//pick the last matching client
			cur.moveToLast();
			Temp_FID_Str = cur.getString(1);
			
			ContentValues data  = new ContentValues();
			data.put("ClientStatus", "C1");
			Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, Temp_FID_Str}, context, false, data, "tbClientList");
		}
		cur.close();
		
		ParamConvert pc = new ParamConvert(MyApp.mContext);
		if(Know_User){			
			password_class TempPW = GetPassword(DID_Str, Temp_FID_Str);
			// If no usable password can be built, the status is cleared to "" so this client no
			// longer counts as a known user.
			if(TempPW == null || TempPW.PWD == null){
				ContentValues data = new ContentValues();
				data.put("ClientStatus", "");//Reset Client Status
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, Temp_FID_Str}, context, false, data, "tbClientList");
				return false;
			}
			return true;
		}
		else
			return false;
	}
	
	
	public static boolean Check_KnownCard(String DID){
		Cursor cur = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where ClientStatus= 'KnownCard' and DID_Str=?", new String[]{DID}, MyApp.mContext, true, null, "");
		boolean KnownCard = cur.getCount() > 0 ? true : false;
		cur.close();
		
		return KnownCard;
	}
	
	public static byte[] Check_ClientSuspend(String DID){
		byte[] SuspendSync_Credential = null;
		
		Cursor cur_TrunOn = Infos.singleton().W_db_Open("Run", "SELECT SuspendCredential FROM tbClientList where SuspendSync='S' and DID_Str=?",
															new String[]{DID}, MyApp.mContext, true, null, "");//use for suspend card
		
		// Only the first suspended row's credential is returned; null means none is waiting.
		if(cur_TrunOn.getCount()> 0){
			cur_TrunOn.moveToFirst();
			SuspendSync_Credential = cur_TrunOn.getBlob(0);			
		}
		cur_TrunOn.close();
		
		return SuspendSync_Credential;
	}
	
	public static boolean Check_Param(String DID_Str, Context context){
		// A Sum over no rows still yields one row holding NULL, which getInt reads as 0, so the
		// result is false. True comes only when the ParamSync total is positive.
		Cursor cur = Infos.singleton().W_db_Open("Run", "select Sum(ParamSync) FROM tbModalParam where DID_Str=?", new String[]{DID_Str}, MyApp.mContext, true, null, "");
		
		cur.moveToFirst();
		if(cur.getCount() > 0){
			if(cur.getInt(0)> 0){
				cur.close();
				return true;
			}
			else{
				cur.close();
				return false;				
			}
		}
		else
			return true;		
	}
	
	public static String Check_Gateway(String DID_Str){
		String GatewayID = "";
		Cursor cur;
		// Outside "AddMode", the temporary gateway rows flagged 'A' are dropped and an empty ID is
		// returned.
		if(!GlobalVar.ble_Comm.equals("AddMode")){
			Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where Flag= 'A' and DID_Str= ? ", new String[]{DID_Str}, MyApp.mContext, false, null, "");
			
			return GatewayID;	
		}
		
		//Gateway ID Param ID = 3C
		cur = Infos.singleton().W_db_Open("Run", "select ParamSync FROM tbModalParam where ParamID_Str='3c' and DID_Str=?", new String[]{DID_Str}, MyApp.mContext, true, null, "");
		// A gateway ID is returned only if the device has parameter 3c and a temporary 'A' gateway
		// row exists; otherwise the result is "".
		if(cur.getCount() > 0){
			Cursor cur_InTempGateway = Infos.singleton().W_db_Open("Run", "select GatewayID FROM  tbGatewayList where Flag='A' and DID_Str=? ", new String[]{DID_Str}, MyApp.mContext, true, null, "");
			cur_InTempGateway.moveToFirst();
			if(cur_InTempGateway.getCount() > 0){
				if(cur_InTempGateway.getString(0) != null){
					GatewayID = cur_InTempGateway.getString(0);
				}
			}
			cur_InTempGateway.close();
		}
		cur.close();
		
		return GatewayID;
	}
	
	public static boolean Check_ContinueSync(String DID_Str, Context context){
		Cursor cur; 
		int DB_Records_Len = 0;
			
		cur = Infos.singleton().W_db_Open("Run", "select * FROM tbClientList where DID_Str=? and  (SuspendSync='1' or DeleteCheck= '1')", new String[]{DID_Str}, context, true, null, "");
		DB_Records_Len = cur.getCount();	
		cur.close();
				
		//Check tbAccessRight_4byte
		cur = Infos.singleton().W_db_Open("Run", "select * FROM tbAccessRight_4byte where DID_Str=? and  (Access_Sync='1')", new String[]{DID_Str}, context, true, null, "");
				
		// Counts from tbClientList, tbAccessRight_4byte and tbAccessRight are added, so a pending
		// row in any of them means sync continues.
		DB_Records_Len = DB_Records_Len + cur.getCount();	
		cur.close();
				
		//Check tbAccessRight
		cur = Infos.singleton().W_db_Open("Run", "select * FROM tbAccessRight where DID_Str=? and  (Access_Sync='1')", new String[]{DID_Str}, context, true, null, "");
		
		DB_Records_Len = DB_Records_Len + cur.getCount();	
		cur.close();
	
		boolean PwSyncContinue = DB_Records_Len > 0? true : false;
		

		return PwSyncContinue;
	}
	
	/**
	 * Reads through API_DBHelper directly rather than W_db_Open. It scans the whole tbClientList
	 * and matches the DID and UserID blobs in Java.
	 */
	public static void Check_BlackList( byte[] Device_ID, byte[] FID, Context context){
		//Check Client_Status, Device_ID
		Cursor cur = API_DBHelper.getInstance(context).getWritableDatabase().rawQuery("SELECT EnableBLT, NeedBLT_Sync, " +
	 				 			"DID, UserID" +
	 				 		    " FROM tbClientList", null);
		
		int DB_Records_Len = cur.getCount();
		cur.moveToFirst();
		
		for(int i = 0; i<DB_Records_Len; i++){
			if(Arrays.equals(Device_ID, cur.getBlob(2)) && Arrays.equals(FID, cur.getBlob(3))){	
				// The first matching row ends the scan even if it sets nothing. MyApp.NowState
				// changes only when NeedBLT_Sync is "1" and EnableBLT is non-null.
				if(cur.getString(1) != null)
					if(cur.getString(1).equals("1"))//NeedBLT_Sync
					{
						if(cur.getString(0) != null){//EnableBLT
							if(cur.getString(0).equals("1")){
								MyApp.NowState = "SetBLT";				
							}
							else{	
								MyApp.NowState = "RemoveBLT";
							}
						}
					}
				
				break;			
			}
			cur.moveToNext();
		}
		cur.close();
	}
	
	public static void SetDB_Mark(String DB_TableNM, String ColumnNM, String NewValue, String Device_ID, Context context){
		Cursor cur;
		
		if(ColumnNM.equals("NeedDel_Sync")){
			// For NeedDel_Sync, the update runs only if some device row, of any DID, still holds
			// "1".
			cur = Infos.singleton().W_db_Open("Run", "select NeedDel_Sync from tbDeviceList where NeedDel_Sync='1'", null, context, true, null, "");
			if(cur.getCount() > 0){
				ContentValues Device = new ContentValues();
				Device.put(ColumnNM, NewValue);		
				Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{Device_ID}, context, false, Device, DB_TableNM);
			}
			cur.close();
		}
		else{//only rows whose column value is set and not "0"
			ContentValues Device = new ContentValues();
			Device.put(ColumnNM, NewValue);		
			// ColumnNM is pasted into the SQL text, so it must be a real column name. For example,
			// SetDB_Mark("tbDeviceList","UR_NM_Sync","0",id,ctx) turns "1" into "0" but leaves
			// rows holding null, "" or "0" untouched.
			Infos.singleton().W_db_Open("Update", "DID_Str=? and "+ColumnNM+" is not null and "+ColumnNM+"<>'' and "+ColumnNM+"<>'0' ", new String[]{Device_ID}, context, false, Device, DB_TableNM);			
		}
	}
	
	
	public static boolean RemmoveClient_Mark(String DB_TableNM, String ColumnNM, String NewValue, 
												 String Admin_DID, String Client_FID, int Admin_SeqNO, int Client_SeqNO, Context context){//Admin
		
		int DB_Roll = 	Infos.singleton(context).getAdminRollingNO(Admin_DID);
		int DB_Seq = Infos.singleton(context).getClientSeqNObyFID(Admin_DID, Client_FID);
		
		LogShow.Log_Show("**ServerLog**" + "RemmoveClient_Mark", "DID_Str: "+Admin_DID+
								", Admin DB_Roll: " + Integer.toString(DB_Roll) 			+ ", Client DB_Seq: " + Integer.toString(DB_Seq) +
								", OTA_Roll: " 	+ Integer.toString(Admin_SeqNO) 			+ ", OTA_Seq: " + Integer.toString(Client_SeqNO));

		
		// The mark is written only if both numbers from the lock are at least the stored ones. For
		// example, stored roll 5 and seq 3 with received 5 and 2 returns false and writes nothing.
		if(Admin_SeqNO >= DB_Roll && Client_SeqNO >= DB_Seq){		
			ContentValues Admin = new ContentValues();
			Admin.put(ColumnNM, NewValue);		
			Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", new String[]{Admin_DID, Client_FID}, context, false, Admin, DB_TableNM);			
			
			return true;
		}
		else
			return false;			
	}
	
	public static void DBInitialWrite(String DID_Str, Context context) throws Exception{	
		Cursor cur;
		
		//Initial Data
		//tbSecurity: Initial FID, AID, SID, SFID, SAID, SSID
		cur = Infos.singleton().W_db_Open("Run", "select FID from tbSecurity", null, context, true, null, "");
		// An empty tbSecurity means first run: it creates random 16-byte AID and FID values and a
		// random seed for SID. SFID, SAID and SSID are then derived from these through Call_SSL.
		if(cur.getCount() == 0){
			SecureRandom RanGen = new SecureRandom();
			AID = new byte[16];
			FID = new byte[16];
			byte[] Tmp_Bytes = new byte[16];
			
			//Random Bytes
			RanGen.nextBytes(Tmp_Bytes);
			SID = Call_SSL.GetSID(MyApp.simNum, Tmp_Bytes);
			// copyOf fixes SID at 32 bytes, cutting a longer result or padding a shorter one with
			// zeros.
			SID = Arrays.copyOf(SID, 32);			
			RanGen.nextBytes(AID);
			RanGen.nextBytes(FID);
			
			//Others
			SFID = Call_SSL.GetSFID(FID, AID);
			SAID = Call_SSL.GetSAID(SID, AID);
			SSID = Call_SSL.SSID_256(SID);
			
			Infos.singleton().appendSecurity(FID, AID, "", SID, SFID, SAID, SSID, null, "", MyApp.simNum, "tbSecurity");
			
			//Public
			GlobalVar.FID_Get = FID;
			GlobalVar.FID_Get_Str = String_Byte.bytArrayToHex(FID);
		}
		else{
			cur.moveToFirst();
			
			// FID_Get is set only while FID_Get_Str is empty, but FID_Get_Str is refreshed from
			// the stored FID on every call.
			if(GlobalVar.FID_Get_Str.equals("")){
				GlobalVar.FID_Get = cur.getBlob(0);
			}
			GlobalVar.FID_Get_Str = String_Byte.bytArrayToHex(cur.getBlob(0));
		}
		cur.close();	
		
		cur = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbParam", null, context, true, null, "");
		// A default tbParam row is created only once, and the client public key step runs at the
		// same time.
		if(cur.getCount() == 0){
			Infos.singleton().appendParam(DID_Str, "", "", 
					"", "", "", "", 
					"", "", "", "",
					"", "", 
					10000, "N", 0, "", null, null,null, "tbParam");
			
			OTA_RSA_Handle.OTA_ClientPubKey();
		}
		cur.close();	
		
		// All six identifiers are reloaded from the first tbSecurity row (columns 1, 2, 4, 5, 6
		// and 7). This keeps the static fields equal to what is stored, including right after the
		// first-run insert.
		cur = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbSecurity", null, context, true, null, "");
		cur.moveToFirst();
		FID = cur.getBlob(1);
		AID = cur.getBlob(2);
		SID = cur.getBlob(4);
		SFID = cur.getBlob(5);
		SAID = cur.getBlob(6);
		SSID = cur.getBlob(7);			
		cur.close();		
	}
	
	public static void CheckDB_RecordQty(SQLiteDatabase transDB, String Client){
	}
	
	public static password_class GetPassword(String Device_ID_HexStr, String FID_Str){
		boolean allDataByte = false;
		
		password_class TempPassword = new password_class();		
		
		ParamConvert pc = new ParamConvert(MyApp.mContext);
		// Protocol 07 devices look for request code "15"; all others look for "05".
		if(pc.IsProtocol_07(Device_ID_HexStr)){
			allDataByte = true;			
		}
		
		Cursor cur;
		//Check tbwifi 上次什麼密碼成功了!
		String cmdCode= "05";
		if(allDataByte)
			cmdCode = "15";
		cur = Infos.singleton().W_db_Open("Run", "SELECT Password, ClientNM, AccessRight FROM tbWifi_Request where DID_Str=? and  FID_Str= ? and CommCode='"+cmdCode+"'"
													, new String[]{Device_ID_HexStr, FID_Str}, MyApp.mContext, true, null, "");
		
		byte[] Access_Data = null, PWD_Byte = null;
		String UserNM = "";	
		
		// When a stored request exists, its last row supplies the password, user name and access
		// data directly.
		if(cur.getCount() > 0){//Password_Record
			cur.moveToLast();
			PWD_Byte = String_Byte.HextoByteArray(cur.getString(0));//Password
			
			UserNM = cur.getString(1);//UserNM
			
			Access_Data = cur.getBlob(2);//Access_Data
			
			TempPassword.PWD = PWD_Byte;
			TempPassword.Access_Data = Access_Data;
			TempPassword.UserNM = UserNM;
			TempPassword.FID_Str = FID_Str;
			TempPassword.AR_Type = Infos.singleton().getAR_Type(Device_ID_HexStr, FID_Str);
			a_Password_BLE_way.temp_Password = TempPassword;
			cur.close();
			
		}else{//Device_4byte_Record		
			
			// Without a stored request, the password is rebuilt from access rights: code locks
			// read tbAccessRight_4byte and other devices read tbAccessRight. If no access rights
			// are found, null is returned.
			byte[] PWD = null;
			
			//Check This User has any access right
			if(!pc.IsCodeLock(Device_ID_HexStr)){
				Cursor cur_DDI_Android = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str= ? and FID_Str= ?"
						, new String[]{Device_ID_HexStr, FID_Str}, MyApp.mContext, true, null, "");
				Access_Data = AccessRight.TransferDB_Access(cur_DDI_Android);
				cur_DDI_Android.close();
				if(Access_Data == null){
					cur.close();
					return null;
				}
				Access_Data = new AccessRight(MyApp.mContext).AR_Portion(Access_Data);
			}
			else{
				Cursor cur_BP5 = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?"
						, new String[]{Device_ID_HexStr, FID_Str}, MyApp.mContext, true, null, "");
				Access_Data = new AccessRight_4byte().TransferDB_ToByte(cur_BP5,Device_ID_HexStr);
				cur_BP5.close();
				
				if(Access_Data == null){
					cur.close();
					return null;
				}
				
				Access_Data = new AccessRight_4byte().ARtoAR_Portion(Access_Data,Device_ID_HexStr);
			}
			// The client code becomes the password, and the user name comes from the FID lookup.
			PWD = ConvertMap.StringToByte(Infos.singleton().getClient_Code(Device_ID_HexStr, FID_Str));
			 
			TempPassword.PWD = PWD;
			TempPassword.Access_Data = Access_Data;
			TempPassword.UserNM = Infos.singleton().getUserNameByFID( FID_Str);
			TempPassword.FID_Str = FID_Str;
			TempPassword.AR_Type = Infos.singleton().getAR_Type(Device_ID_HexStr, FID_Str);
			
			// Both branches also publish the result in a_Password_BLE_way.temp_Password for later
			// readers.
			a_Password_BLE_way.temp_Password = TempPassword;
		}		
		cur.close();
		
		return TempPassword;
	}
}
