/*
 * Runs one NFC tap session with a lock over IsoDep. It authenticates, works out the device
 * identifier (DID), reads the local SQLite records for that DID, and then takes one of several
 * paths: client removal, IPA processing, client registration, OTA update write, suspend reset,
 * admin sync or firmware start. Results go mainly into the shared strings GlobalVar.ErrorStatus
 * and MyApp.NowState, not only into the returned DID. Long syncs go on in background threads:
 * Sub_Sync gathers sync frames into a buffer, MsgQty fetches TID records, and HandleLog replays
 * the gathered frames through Sync_Response. MainFlow must set the static Response1 before those
 * threads start, because they read it. GlobalVar.BlockSync keeps a second admin sync from starting
 * while one is running.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Message;

import com.melrato.quaretor.adjustProtocol.SyncData_007;
import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nfc.api.comm.nfc_communication;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * All state and behaviour are static, so every call and background thread in the process shares
 * the same fields.
 */
public class API_Device_Oriented
{
	/**
	 * Each MainFlow call replaces this pool. It is shut down when MainFlow catches an exception or
	 * when timer_Close_excutor runs.
	 */
	private static ExecutorService executor;
	/**
	 * Holds the parsed authentication response from the latest MainFlow. Sub_Sync, MsgQty and
	 * Ack_Sub_Sync read it from their own threads, so a new MainFlow call changes what threads
	 * that are still running will send.
	 */
	private static byte[] Response1;
	/**
	 * MainFlow resets all four counters to zero. Total_Log_Qty starts from two bytes of the
	 * authentication response and grows by twice the maximum user count. GetLogQty is added to by
	 * Sub_Sync and recomputed by MsgQty. TapAgain is set to 0 when a large sync goes to the
	 * background and to 100 when the background sync stream ends.
	 */
	public static int Show_Total_Log_Qty,Total_Log_Qty,Show_GetLogQty,GetLogQty,TapAgain;
	private static SQLiteDatabase W_db;
	/**
	 * IsAdmin is not reset at the start of MainFlow, so when no tbDeviceList row matches the DID
	 * it keeps the value from the previous call. nowSync_FW starts true and becomes false once a
	 * StartFW sync gets a response.
	 */
	private static boolean IsAdmin,nowSync_FW = true;
	/**
	 * The null check covers a run that happens before any MainFlow call has created the executor.
	 */
	private static Runnable timer_Close_excutor = new Runnable() {
		@Override
		public void run() {
			if (executor != null)
				executor.shutdown();
		}
	};
	
	
	/**
	 * The context is ignored; callers use the static methods directly.
	 */
	public API_Device_Oriented(Context context){}
	
	/**
	 * Returns the DID bytes on most completed paths and also after a caught exception, where the
	 * DID may still be null. Returns null when authentication is aborted or when the firmware
	 * target lock does not match. Source selects a path: "StartFW" for firmware, "" for an admin
	 * or PRC sync, "Admin_End" to clear the state, and any other value for the pending-state flow.
	 */
	public static byte[] MainFlow (String Source, IsoDep myCard, Handler mMsg, boolean IsPRC,Context mContext,SQLiteDatabase  mW_db,API_DBHelper mDB_Helper) throws Exception
	{	
			// Cleared at the start because Admin_ChangeLockNM later sends the bytes of this name.
			GlobalVar.SelectDeviceNM = "";
			// Stays false, so both admin Sync_Device calls below get false for this argument.
			Boolean syncFlag = false;
			GetLogQty = 0 ;
			Show_GetLogQty = 0;
			Total_Log_Qty = 0;
			Show_Total_Log_Qty = 0;
			// This local variable hides the static W_db for the rest of the method.
			SQLiteDatabase W_db;
			// Reuses the caller's database only while it is still open; otherwise it asks the
			// shared helper for a writable one.
			if (mW_db!=null && mW_db.isOpen()) {
				W_db=mW_db;
			}else {
				W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
			}
			byte[] ResponseDID = null;
			try 
			{
				// A new cached pool is made for each call; the catch block shuts it down.
				executor = Executors.newCachedThreadPool();
				// AuthenticationFlow
				byte[] Response = null;
				// These one-byte codes are compared with the status byte at MimeType.length()+3 of
				// the tag response, or with Response1[0]; only element 0 is ever read.
				byte[] TagState ={(byte) 0x00};
				byte[] TagState1 ={(byte) 0x01};
				byte[] ExpectStatus ={(byte) 0x01};
				byte[] Continu_Sync_Code = {(byte) 0x10};
				byte[] Bypass_Code = {(byte) 0x05};
				byte[] BypassStatus = {(byte) 0x05}; 
				byte[] DefaultResponse = {(byte) 0x02};
				byte[] SyncAckStatus = {(byte) 0x0B};
				byte[] IdentityStatus = {(byte) 0x0A};
				byte[] ChanneModeStatus = {(byte) 0x07};
				byte[] Auto_Remove_Code = {(byte) 0x0C};
				// Set before authentication; AuthRespose2 below relies on it being true for the
				// second-pass parse.
				IsoDep_Interface.FirstTime = true;
				
				String JoinTime ="";
				int	now_DB_SN = 0;
				Total_Log_Qty = 0;
					
				//---- Start Authentication FLow-----------------------
				if (GlobalVar.DeviceProtocol >= 8)
				{
					// Protocol 8 and higher authenticate through the BLE-style sender. The first
					// pass sends a null DID; a second pass with the real DID may follow.
					Auth_data.FirstTime = true;
					Response = API_SyncData_fromBLE.SendAuthenticate(myCard, false, null,mContext,true);
				}
				else
				{
					// On older protocols the firmware-start source sets the boolean flag of
					// API_Manage.SendAuthenticate.
					if(Source.equals("StartFW")){
						Response = API_Manage.SendAuthenticate(myCard, true, null,mContext);
					}else{
						Response = API_Manage.SendAuthenticate(myCard, false, null,mContext);
					}
				}
				// The number of tbDeviceList rows decides whether a second, DID-specific
				// authentication is tried. One or no rows means a single lock.
				Cursor cursor =W_db.rawQuery("SELECT * FROM tbDeviceList", null);
				// Reads the two bytes at MimeType.length()+88 and +89 and pads them with two
				// leading zero bytes into a four-byte value for BytesToInt. With a mime type of
				// length 10 these are indices 98 and 99.
				byte[] bb = {0x00,0x00, Response[GlobalVar.MimeType.length()+7+81], Response[GlobalVar.MimeType.length()+7+82] };
				Total_Log_Qty  = (int) String_Byte.BytesToInt(bb);
				
				// An ExpectStatus reply when at most one device is stored cannot be retried with
				// another DID, so authentication is aborted and null is returned.
				if(Response[GlobalVar.MimeType.length()+3] == ExpectStatus[0] && cursor.getCount() <= 1) {
					GlobalVar.ErrorStatus = "Unlock_Fail";
					API_General_Fun.AuthAbort(false,null,-1,mContext);
					return null;
				}
				
				// With several stored devices, an ExpectStatus reply means the lock did not
				// recognise the first pass. The DID is parsed from it and authentication is
				// repeated with that DID, but only if a lock name is stored for it.
				if(Response[GlobalVar.MimeType.length()+3] == ExpectStatus[0] && cursor.getCount() > 1) {
					Response1 = IsoDep_Interface.AuthRespose(Response,"Response",false,mContext,false,true);
					ResponseDID = IsoDep_Interface.AuthRespose(Response,"DID",false,mContext,false,true);
					
					// The lookup uses the hex form of the DID. A null or empty name aborts at the
					// else branch below.
					String NM_ = Infos.singleton().getLockNameByDID(String_Byte.bytArrayToHex(ResponseDID));
					if(NM_ != null && !NM_.equals("")) {
						if (GlobalVar.DeviceProtocol >= 8)
						{
							Auth_data.FirstTime = false;
							Response = API_SyncData_fromBLE.SendAuthenticate(myCard, false, ResponseDID,mContext,true);
						}
						else
						{
							if(Source.equals("StartFW")){
								Response = API_Manage.SendAuthenticate(myCard, true, ResponseDID,mContext);
							}else {
								Response = API_Manage.SendAuthenticate(myCard, false, ResponseDID,mContext);	
							}
						}
						// The status byte is read from the new response; if the second pass gets
						// the same status, the session is aborted.
						if(Response[GlobalVar.MimeType.length()+3] == ExpectStatus[0]) {
							GlobalVar.ErrorStatus = "Unlock_Fail";
							API_General_Fun.AuthAbort(false,ResponseDID,-1,mContext);
							return null;
						}
						// FirstTime is true only while AuthRespose2 runs and is false afterwards.
						IsoDep_Interface.FirstTime = true;
						Response1 = IsoDep_Interface.AuthRespose2(Response,ResponseDID,false,mContext);
						IsoDep_Interface.FirstTime = false;
					}else {
						GlobalVar.ErrorStatus = "Unlock_Fail";
						API_General_Fun.AuthAbort(false,ResponseDID,-1,mContext);
						return null;
					}
				}else if(Response[GlobalVar.MimeType.length()+3] != 0x0F && Response[GlobalVar.MimeType.length()+3] != ExpectStatus[0])
				{
					// Any status other than 0x0F or ExpectStatus: the response and the DID are
					// both parsed from the first reply.
					Response1 = IsoDep_Interface.AuthRespose(Response,"Response",false,mContext,false,true);	
					ResponseDID = IsoDep_Interface.AuthRespose(Response,"DID",false,mContext,false,true);
					if(Response1[0] != ExpectStatus[0])	{
					}
				}else						
				{
					// Status 0x0F: no DID is parsed here. It is filled in just below only when at
					// most one device is stored.
					Response1 = IsoDep_Interface.AuthRespose(Response,"Response",false,mContext,false,true);			
					ResponseDID = null;
				}
				// Parsed again from the latest Response, which may be the second-pass reply. The
				// IPA calls use this value.
				byte[] AuthResponse = IsoDep_Interface.AuthRespose(Response,"Response",false,mContext,false,true);
				// With one or no stored devices, the DID always comes from the latest response and
				// replaces any value set above.
				if(cursor.getCount() <= 1)  ResponseDID = IsoDep_Interface.AuthRespose(Response,"DID",false,mContext,false,true);	
				cursor.close();	
				//---- End of Authentication FLow-----------------------
				
				
				String NowState= "",ThisDID="";
				// Check_Status gives the pending action stored for this DID. The branches below
				// compare it with values such as "Client_Send_TID", "ChangeNM_Sync" and
				// "OTA_Update".
				NowState  = API_DB_Check_Write.Check_Status(ResponseDID,mContext);
				ThisDID = String_Byte.bytArrayToHex(ResponseDID);	
				API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType,ThisDID,mContext);
				
				// join time of the admin entry
				String sql_GetClient_JT = "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')";
				// Finds the admin row, whose SN_Str is "00" or "0000". JoinTime stays "" when
				// there is none.
				Cursor cursor_GetClient_JT =W_db.rawQuery(sql_GetClient_JT, new String[] {ThisDID});
				cursor_GetClient_JT.moveToFirst();
				// The getLong call happens only when the query returned a row.
				if (cursor_GetClient_JT.getCount() > 0) 
				{	JoinTime = MyApp.mSDF.format(new Date(cursor_GetClient_JT.getLong(0) )); }

				// device row
				Cursor cursor_Device =W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str=? or SN_Str= ?)", new String[] {ThisDID,"00","0000"});
				cursor_Device.moveToFirst();
				if(cursor_Device.getCount() > 0)
				{	now_DB_SN = cursor_Device.getInt(28);	}
				cursor_Device.close(); // close cursor			
				
				file_stream.writeText_continue("Info", "log.txt","get from DB now_LogSN : " + Integer.toString(now_DB_SN)+"\n" , true);
				// Only the first matching row is checked; an admin serial of "00" or "0000" makes
				// this phone the admin.
				Cursor cursor_SN = W_db.rawQuery("SELECT SN_Str FROM tbDeviceList where DID_Str=?", new String[] {ThisDID});
				cursor_SN.moveToFirst();
				if(cursor_SN.getCount() > 0)
				{	
					if (cursor_SN.getString(0).equals("00")|| cursor_SN.getString(0).equals("0000")) IsAdmin = true;
					else IsAdmin = false;
				}
				cursor_SN.close(); // close cursor
				
				
				file_stream.writeText_continue("Info", "Input.txt","NowAction : " + NowState+"\n" , true);
				//----special case Stand by Mode-----------
				if(Response[GlobalVar.MimeType.length()+4] == 2 && Response[GlobalVar.MimeType.length()+5] == 1){
					if(Response[GlobalVar.MimeType.length()+3] == SyncAckStatus[0] && NowState.equals("Client_Send_TID") == false){
						GlobalVar.ErrorStatus = "Unlock_Fail";
						API_General_Fun.AuthAbort(true,ResponseDID,-1,mContext);
						return null;
					}
				}
				
				//----check Main Flow
				if(Response1[0] == TagState[0] || Response1[0] == ExpectStatus[0] )	
				{
					NowState = "Unlock_Fail";
				}
				else if(((Response[GlobalVar.MimeType.length()+4] == 2 && Response[GlobalVar.MimeType.length()+5] == 1)
						|| (Response[GlobalVar.MimeType.length()+4] == 2 && Response[GlobalVar.MimeType.length()+5] == 6))
						&& Response[GlobalVar.MimeType.length()+3] == 0x0E)
				{
					// Status 0x0E in mode 2/1 or 2/6 removes the client record locally. IsAdmin is
					// cleared, so the admin sync block below is skipped.
					GlobalVar.ErrorStatus = "Delete_Client";
					API_General_Fun.DeleteClientLock(ResponseDID,false,-1,mContext,false);
					IsAdmin = false;
					NowState = "Delete_Client";
				}
				else if(Response[GlobalVar.MimeType.length()+3] == Auto_Remove_Code[0])
				{
					// On the auto-remove status the IPA process runs. On success with a pending
					// TID registration, the Admin_Client marker in tbPRC_TID is cleared so the
					// registration is not sent again.
					IsAdmin = false;
					MyApp.NowState = "Done";
					if(IPAProcess.Client_IPAPro(ResponseDID,AuthResponse,mContext).equals("OK")){
						GlobalVar.ErrorStatus = "IPA_Finish";
						MyApp.State_ReStart = "true";
						if(NowState.equals("Client_Send_TID"))
						{
							ContentValues cv_lastClientNo = new ContentValues();
							cv_lastClientNo.clear();
							cv_lastClientNo.put("Admin_Client", "");
							W_db.update("tbPRC_TID", cv_lastClientNo, "DID_Str=?", new String[]{ThisDID});
							NowState = "";
						}
					}
				}
				else if (Response[GlobalVar.MimeType.length()+3] == SyncAckStatus[0] && NowState.equals("Client_Send_TID") == true )		
				{	
					if(cursor.getCount()>1 && GlobalVar.DeviceProtocol >= 8) {
						Response1 = IsoDep_Interface.AuthRespose2(Response,ResponseDID,true,mContext);
					}else {
						Response1 = IsoDep_Interface.AuthRespose(Response,"Response",true,mContext,false,true);		
					}
					
					// The registration result becomes the session status. Any result other than
					// "CommError" clears the pending Admin_Client marker and the local state.
					GlobalVar.ErrorStatus = API_PRCProcess.PRC_ClientRegister(Response1,Infos.singleton(mContext).getUserName(),ThisDID);
					if(GlobalVar.ErrorStatus.equals("CommError") ==false)
					{
						ContentValues cv_lastClientNo = new ContentValues();
						cv_lastClientNo.clear();
						cv_lastClientNo.put("Admin_Client", "");
						W_db.update("tbPRC_TID", cv_lastClientNo, "DID_Str=?", new String[]{ThisDID});
						MyApp.State_ReStart = "true";
						NowState = "";
					}
				}
				else if(Response[GlobalVar.MimeType.length()+3] == 0x04)
				{
					// Status 0x04: with a pending TID registration, registration runs first and a
					// "Register_Fail" result falls back to IPA. Without a pending registration,
					// IPA runs straight away.
					if(NowState.equals("Client_Send_TID"))		
					{
						Response1 = IsoDep_Interface.AuthRespose(Response,"Response",true,mContext,false,true);		
						GlobalVar.ErrorStatus = API_PRCProcess.PRC_ClientRegister(Response1,Infos.singleton(mContext).getUserName(),ThisDID);
						if(GlobalVar.ErrorStatus.equals("Register_Fail"))
						{
							if(IPAProcess.Client_IPAPro(ResponseDID,AuthResponse,mContext).equals("OK")){
								GlobalVar.ErrorStatus = "IPA_Finish";
								MyApp.State_ReStart = "true";
							}
						}								
					}else if (IPAProcess.Client_IPAPro(ResponseDID,AuthResponse,mContext).equals("OK")){
						GlobalVar.ErrorStatus = "IPA_Finish";	
						MyApp.State_ReStart = "true";
					}
				}
				
				// false once a flow below has finished and no further sync is needed
				boolean Continue_Sync = true;
				// A non-admin with a pending name change finishes with the bypass code, and no
				// sync follows.
				if(!IsAdmin && NowState.equals("ChangeNM_Sync")){
					API_General_Fun.AuthFinishCode(BypassStatus,Response1,Infos.singleton(mContext).getUserName(),ResponseDID,-1,Response,mContext,false);
					Continue_Sync = false;
				}
				else if(!GlobalVar.ErrorStatus.equals("IPA_Finish") && (Response[GlobalVar.MimeType.length()+3] == 0x0F || Response[GlobalVar.MimeType.length()+3] == 0x0C|| GlobalVar.ErrorStatus.equals("Register_Fail"))){
					// Runs for statuses 0x0F and 0x0C, or after a failed registration, unless IPA
					// has already finished. Admins clear IsAdmin before running IPA, which also
					// skips the admin sync block below.
					if(IsAdmin){
						IsAdmin = false;
						if(IPAProcess.Client_IPAPro(ResponseDID,AuthResponse,mContext).equals("OK")){
							GlobalVar.ErrorStatus = "IPA_Finish";
							MyApp.State_ReStart = "true";
						}
					}else {
						GlobalVar.ErrorStatus = API_Manage.API_Client_IPA(ResponseDID,AuthResponse,mContext);
						MyApp.State_ReStart = "true";
						
						//OTA Update rev. from admin
						if(NowState.equals("OTA_Update")){
							ContentValues cv_lastClientNo = new ContentValues();
							cv_lastClientNo.clear();
							cv_lastClientNo.put("UpdateFlag", "");
							W_db.update("tbPRC_TID", cv_lastClientNo, "DID_Str=?", new String[]{ThisDID});
						}
					}
				}
				else if(NowState.equals("OTA_Update")){
					// The OTA payload is written as two NDEF commands, Wrap_NDEF followed by
					// Wrap_NDEF_2nd. Then the NDEF length is read, and that length is used to read
					// the tag's reply.
					byte[] Update =null;
					Update= IsoDep_Interface.IsoDep_PRC_UpdateTap_CodeLock(Response1,ThisDID,mContext);
					byte[] Command = IsoDep_Access.Wrap_NDEF(Update);
					IsoDep_Access.TransceiveTag(GlobalVar.myCard, Command, "OTA_Update_Write","write");	
					byte[] Command2 = IsoDep_Access.Wrap_NDEF_2nd(Update);
					IsoDep_Access.TransceiveTag(GlobalVar.myCard, Command2, "OTA_Update_Write","");
					byte[] NDEF_Len = IsoDep_Access.Read_NDEF_Len();
					Response = IsoDep_Access.TransceiveTag(GlobalVar.myCard, NDEF_Len, "OTA_Update_Read","");
					// The second byte of the length-read response gives the number of bytes to
					// read back.
					byte[] Read_NDEF = IsoDep_Access.Read_NDEF_Data(new byte[]{Response[1]});
					Response = IsoDep_Access.TransceiveTag(GlobalVar.myCard, Read_NDEF, "OTA_Update_Read", "");
					//update flag
					if(GlobalVar.ErrorStatus.equals("Unlock_OK") ||GlobalVar.ErrorStatus.equals("")){
						ContentValues cv_lastClientNo = new ContentValues();
						cv_lastClientNo.clear();
						cv_lastClientNo.put("UpdateFlag", "");
						W_db.update("tbPRC_TID", cv_lastClientNo, "DID_Str=?", new String[]{ThisDID});
						MyApp.State_ReStart = "true";
						GlobalVar.ErrorStatus = "Unlock_OK";
						NowState = "";
					}else{
						GlobalVar.ErrorStatus = "ComError";
					}	
				}
				else if(API_DB_Check_Write.Check_ClientSuspend(ThisDID)!=null) {	// admin server to reset suspend.
					// A stored suspend value for this DID is sent with the same two-part write and
					// then read back.
					byte[] SendByte = IsoDep_Interface.Suspend_Client(Response1,ThisDID,API_DB_Check_Write.Check_ClientSuspend(ThisDID),false);
					byte[] ByteNDEF = IsoDep_Access.Wrap_NDEF(SendByte);	
					IsoDep_Access.TransceiveTag(GlobalVar.myCard, ByteNDEF, "Suspend_Write", "write");
					byte[] Command2 = IsoDep_Access.Wrap_NDEF_2nd(SendByte);
					IsoDep_Access.TransceiveTag(GlobalVar.myCard, Command2, "Suspend_Write","");
					
					byte[] NDEF_Len = IsoDep_Access.Read_NDEF_Len();
					Response = IsoDep_Access.TransceiveTag(GlobalVar.myCard, NDEF_Len, "Suspend_Read","");
					byte[] Read_NDEF = IsoDep_Access.Read_NDEF_Data(new byte[]{Response[1]});
					Response = IsoDep_Access.TransceiveTag(GlobalVar.myCard, Read_NDEF,"Suspend_Read","");
					
					ContentValues cv_Value = new ContentValues();
					// Byte 28 of the reply must be 0x00 or 0x06 to clear SuspendSync; 0x06 reports
					// NoPermission. Any other reply leaves ErrorStatus as it is, and an empty one
					// later becomes ComError.
					if(Response !=null && (Response[28]==0x00 || Response[28]==0x06))
					{
						cv_Value.put("SuspendSync", "0");
						Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{ThisDID}, MyApp.mContext, false, cv_Value, "tbClientList");
						if(Response !=null && Response[28]==0x06) {
							GlobalVar.ErrorStatus = "NoPermission";											
						}else {
							GlobalVar.ErrorStatus = "Unlock_OK";
						}
					}						
				}
				else if(Source.equals("")){
					// A sync with an empty Source needs admin rights; a client gets "NotAdmin" and
					// no sync.
					if(!IsAdmin){
						GlobalVar.ErrorStatus = "NotAdmin";
					}
					else if(IsPRC){
						// PRC path: stored client data is removed when a TID exists, and the
						// device is then synced with an empty payload.
						int tCountRegister = 0;
						try 
						{
							boolean ifHaveTid=API_PRC_Prepare.Has_TID(ThisDID,mContext);
							if(ifHaveTid){
								API_SyncData.DeleteOneClient(ThisDID,mContext);
							}
							Cursor cursor_AR = W_db.rawQuery("SELECT * FROM tbAccessRight ", null);
							cursor_SN.getCount();
							int i=0;
							cursor_AR.moveToFirst();
							while (i< cursor_AR.getCount())
							{
								cursor_AR.getString(4);
								i++;
								cursor_AR.moveToNext();
							}
							
							byte[] bResponse = new byte[]{};
							byte[] SyncResponse = API_SyncData_fromBLE.Sync_Device(Response1,bResponse, ResponseDID, "Normal","",TagState1,new byte[]{0x06},now_DB_SN,mContext,true,false);
							file_stream.writeText_continue( "Info", "log.txt","After Delete Sync "+ "\n",true);
							cursor_AR = W_db.rawQuery("SELECT * FROM tbAccessRight ", null);
							// tCountRegister holds the number of tbAccessRight rows after the sync
							// and is only written to the log below.
							tCountRegister = cursor_AR.getCount();
							i=0;
							cursor_AR.moveToFirst();
							while (i< cursor_AR.getCount())
							{	
								cursor_AR.getString(1);
								cursor_AR.getString(2);
								cursor_AR.getString(4);
								i++;
								cursor_AR.moveToNext();
							}
							cursor_AR.close();
							if(SyncResponse != null)
							{
								// The response is passed to Sync_Response1. If that did not set
								// Unlock_Fail, it is processed again, followed by the second sync
								// stage and an ACK to the lock.
								Sync_Response.Sync_Response1(SyncResponse, ResponseDID,false);
								
								if(GlobalVar.ErrorStatus.equals("Unlock_Fail")==false) {
									Sync_Response.Sync_Response1(SyncResponse, ResponseDID,false);
									SyncData_007.Sync_2nd(ThisDID, mContext);
									GlobalVar.ErrorStatus = "";
									API_SyncData.Sync_Ack(Response1, new byte[]{0},0);
									MyApp.NowState = "";
								}else {
									GlobalVar.ErrorStatus = "ComError";
								}
							}
							else
							{											
								// A null sync response always ends as ComError.
								if(GlobalVar.ErrorStatus.equals("Unlock_Fail"))
								{	GlobalVar.ErrorStatus = "ComError";}
								else
								{	GlobalVar.ErrorStatus = "ComError";}
							}										
							// Clearing the PIN and Continue_Sync keeps the admin sync block below
							// from running again in this call.
							MyApp.PIN_IPA = "";
							Continue_Sync = false;
							file_stream.writeText_continue( "Info", "log.txt","" + tCountRegister +"\n",true);
						} 
						catch (Exception e) 
						{
							// The exception is only logged. If ErrorStatus is still empty, the
							// check near the end turns it into ComError.
							new LogException(e,"MainFlow");
						}
					} else {
						try
						{
							// Non-PRC admin sync sends the two-byte payload 0x05, 0x04 and then
							// follows the same response and ACK steps as the PRC path.
							byte[] bResponse = new byte[2];
							bResponse[0]=0x05;bResponse[1]=0x04;
							byte[] SyncResponse = API_SyncData_fromBLE.Sync_Device(Response1,bResponse, ResponseDID, "Normal","",TagState1,new byte[]{0x06},now_DB_SN,mContext,true,false);
							if (SyncResponse !=null){	
								Sync_Response.Sync_Response1(SyncResponse, ResponseDID,false);
								
								if(GlobalVar.ErrorStatus.equals("Unlock_Fail")==false) {
									Sync_Response.Sync_Response1(SyncResponse, ResponseDID,false);
									GlobalVar.ErrorStatus = "";
									API_SyncData.Sync_Ack(Response1, new byte[]{0},0);
									MyApp.NowState = "";
									
								}else {
									GlobalVar.ErrorStatus = "ComError";
								}
							}else {
								if(GlobalVar.ErrorStatus.equals("Unlock_Fail")) GlobalVar.ErrorStatus = "ComError";
								else GlobalVar.ErrorStatus = "ComError";
							}
							MyApp.PIN_IPA = "";
							Continue_Sync = false;
						}
						catch (Exception e)
						{
							new LogException(e,"MainFlow");
						}
					}
				}
				else if(Source.equals("Admin_End"))
				{
					// The end of an admin session only clears the global state.
					MyApp.NowState = "";
				}
				else if(MyApp.NowState.equals("") && GlobalVar.ErrorStatus.equals(""))
				{													
					// Runs only when no state or status has been set. The status byte is mapped to
					// ErrorStatus and then checked against the validation flag.
					if(Response[GlobalVar.MimeType.length()+3] == Bypass_Code[0])
					{
						GlobalVar.ErrorStatus = "Bypass";
					}
					else if(Response[GlobalVar.MimeType.length()+3] == IdentityStatus[0])
					{
						GlobalVar.ErrorStatus = "";
					}											
					else if(Response[GlobalVar.MimeType.length()+3] == ChanneModeStatus[0])
					{
						GlobalVar.ErrorStatus = "Channel_Mode";
					}
					
					
					// When validation is set, the finish code is sent, the pending Admin_Client
					// marker is cleared and the DID is returned at once, so the final ComError
					// default is skipped.
					if(GlobalVar.ValidateFlag) 
					{
						API_General_Fun.AuthFinishCode(TagState,Response1,Infos.singleton(mContext).getUserName(),ResponseDID,-1,Response,mContext,false);
						MyApp.State_ReStart = "true";
						ContentValues cv_lastClientNo = new ContentValues();
						
						cv_lastClientNo.clear();
						cv_lastClientNo.put("Admin_Client", "");
						W_db.update("tbPRC_TID", cv_lastClientNo, "DID_Str=?", new String[]{ThisDID});
						return ResponseDID;
					}
					else 
					{
						GlobalVar.ErrorStatus = "Delete_Client";
						file_stream.writeText_continue("Info", "log.txt", "! GlobalVar.ValidateFlag," + "\n",true);
					}		
				}
				else if(Response[GlobalVar.MimeType.length()+3] == Bypass_Code[0])
				{
					GlobalVar.ErrorStatus = "Bypass";
				}
				
				// Sub_Sync writes the masked status byte of each sync frame into this one-element
				// array.
				byte[] CMD_TagState = new byte[1];
				// The admin sync part runs for admins unless auto-pairing is in progress.
				if(IsAdmin && MyApp.NowState.equals("Auto_Paring")==false)
				{
					// It also needs Continue_Sync to still be true and a pending NowState that is
					// not empty and not one of the PIN states.
					if (Continue_Sync && MyApp.NowState.equals("SetPIN")==false && MyApp.NowState.equals("PIN_Validate") ==false && MyApp.NowState.equals("RemovePIN")==false && MyApp.NowState .equals("") ==false)
					{
						// The default status 0x02 resets the pending state and PIN instead of
						// syncing.
						if(Response[GlobalVar.MimeType.length()+3] == DefaultResponse[0])
						{ //init ---->empty state step
							MyApp.PIN_IPA.equals("");
							MyApp.NowState = "";
							MyApp.PIN_IPA = "";
						}
						else if(Source.equals("StartFW")&&GlobalVar.BlockSync==false)
						{
							// A firmware start needs the DID chosen earlier to match this lock;
							// otherwise it stops with "Wrong_FW_Lock" and returns null.
							if(GlobalVar.DID_Get_Str.equals(ThisDID)){
								byte[] Sync_Code;
								if (Source.equals("StartFW"))
									Sync_Code = new byte[] {(byte)0x05};
								else
									Sync_Code = new byte[] {(byte)0x00};

								byte[] SyncResponse = API_SyncData_fromBLE.Sync_Device(Response1, new byte[] {0x05,0x03}, ResponseDID, "Normal", "", Sync_Code, new byte[] {0x76}, now_DB_SN,mContext,syncFlag,false);															
								file_stream.writeText_continue( "Info", "StartFW.txt","After GetSyncData, "+ "\n",true);
								// After a sync response, the device log serial is recorded and the
								// card is closed before the firmware upload thread starts.
								if(SyncResponse != null)
								{
									nowSync_FW = false;
									GlobalVar.Device_Response_LogSN = Sync_Response.Get_SN_Addr(SyncResponse);
									GlobalVar.myCard.close();
									FW_Update(ResponseDID,mMsg);															
								}
							}
							else{
								GlobalVar.ErrorStatus = "Wrong_FW_Lock";
								MyApp.NowState="";
								return null;
							}
						} 
						else if(GlobalVar.BlockSync ==false)
						{
							// BlockSync is set here. It is cleared on the inline path, on
							// failures, or by the background Sub_Sync or HandleLog.
							GlobalVar.BlockSync = true;
							int SN_Int = 0;
							// The loop body ends with an unconditional break, so at most one sync
							// request is made here.
							for (int i = 0 ;i < 100;i++)//-continue Sync
							{	
								try
								{
									LogShow.Log_Show("","Before Sync_Device:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
									byte[] SyncResponse = API_SyncData_fromBLE.Sync_Device(Response1,new byte[]{0x05,0x0E},ResponseDID,"Normal","",new byte[]{0x00},new byte[]{0x76},now_DB_SN,mContext,syncFlag,false);
									LogShow.Log_Show("","After Sync_Device:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
									// A firmware start raised during the sync stops this flow
									// without further handling.
									if(MyApp.NowState.equals("StartFW")) break;
									// A null sync response releases the lock and the card and
									// keeps any earlier status, using ComError only when none was
									// set.
									if(SyncResponse==null) {
										GlobalVar.BlockSync =false;
										GlobalVar.myCard.close(); 
										if(GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "ComError";
										break;
									}else if(GlobalVar.ErrorStatus.equals("")) {
										GlobalVar.ErrorStatus = "Unlock_OK";
									}
									
									ArrayList PropertyByte;
									// When parameters are pending for this DID they are written
									// before being read back. A failure leaves PropertyByte null,
									// which makes the maximum user count 0.
									if(API_DB_Check_Write.Check_Param(ThisDID,mContext) == false){
										PropertyByte = API_SetProperty.GetProperty(ThisDID,false,"",mContext);
									}else{
										try
										{
											API_SetProperty.SetProperty(ThisDID, mContext);
											PropertyByte = API_SetProperty.GetProperty(ThisDID,false,"",mContext);
										}
										catch (Exception e)
										{
											new LogException(e,"MainFlow");
											PropertyByte = null;
										}
									}
									LogShow.Log_Show("","After Get Property:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
									// The first element of the property list is read as the lock's
									// maximum user count.
									int APPLOCK_MAX_USERS = (PropertyByte == null) ? 0 : (int) String_Byte.BytesToInt((byte[]) PropertyByte.get(0));
									
									W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str= ?", new String[] {ThisDID}).getCount();
									
									Cursor cursor_Client = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str= ? and (SN_Str<> '00' and SN_STr<>'0000')", new String[] {ThisDID});
									cursor_Client.getCount();
									cursor_Client.close();
									// A zero flag byte at OffSet+18 means the frame carries a log
									// serial and, at OffSet+19, a one-byte log count.
									if(SyncResponse[GlobalVar.OffSet+18] == 0x00)
									{
										SN_Int = Sync_Response.Get_SN_Addr(SyncResponse); // SN
										byte[] b = {0x00,SyncResponse[GlobalVar.OffSet+19]};
										GetLogQty = String_Byte.convertByteToInt(b); // SN_Qty
									}
									else
									{
										GetLogQty = 0;
									}
									// Two log entries are counted per possible user. With 3 logs
									// from authentication and 4 users the total is 11, which is
									// more than 8, so the background path below is taken.
									Total_Log_Qty += APPLOCK_MAX_USERS*2;
									String UserName = Infos.singleton(mContext).getUserName();
									// Pending user-name and lock-name changes are pushed during
									// the same admin sync.
									if (NowState.equals("ChangeNM_Sync")) {
										API_ClientUserNM_Sync.Admin_ChangeNM(UserName.getBytes(), ThisDID, mContext);
									}
									else if (NowState.equals("ChangeLock_Sync")) {
										API_ClientUserNM_Sync.Admin_ChangeLockNM(GlobalVar.SelectDeviceNM.getBytes(), ThisDID, mContext);
									}
									else if (NowState.equals("Lock_User_Sync")) {
										API_ClientUserNM_Sync.Admin_ChangeNM(UserName.getBytes(), ThisDID, mContext);
										API_ClientUserNM_Sync.Admin_ChangeLockNM(GlobalVar.SelectDeviceNM.getBytes(), ThisDID, mContext);
									}
									
									// The AccessSync mark on the client list is cleared once the
									// sync has reached this point.
									API_DB_Check_Write.SetDB_Mark("tbClientList", "AccessSync", "0",ThisDID,mContext);
									
									try 
									{		
										// Small totals are handled in this call: a plain read,
										// processing of the frame, storing the new LogSN, and a
										// second plain read. Larger totals tell the UI through
										// message 4 and continue in Sub_Sync on a separate thread.
										if (Total_Log_Qty <= 8 ) {
											byte[] Command1 = IsoDep_Access.Read_NDEF_Len();
											IsoDep_Access.TransceiveTag(myCard, Command1, "Pure_Read","");
											
											Sync_Response.Sync_Response1(SyncResponse, ResponseDID ,false);
											ContentValues cv_lastClientNo = new ContentValues();
											cv_lastClientNo.put("LogSN", Integer.toString(SN_Int));
											W_db.update("tbDeviceList", cv_lastClientNo, "DID_Str=? and (SN_Str='00' or SN_Str='0000') ", new String[]{ThisDID});		
											
											IsoDep_Access.TransceiveTag(myCard,IsoDep_Access.Read_NDEF_Len(), "Pure_Read","");
											
											file_stream.writeText_continue( "Info", "log.txt","set DB Device_response_LogSN: " + Integer.toString(SN_Int)+"\n",true);
											// With users configured, MsgQty fetches TID records;
											// otherwise Sub_Sync collects the remaining sync
											// frames.
											if(APPLOCK_MAX_USERS>0) {
												MsgQty(myCard,null,JoinTime,ResponseDID,mMsg,now_DB_SN,now_DB_SN,mContext);
											} else {
												Sub_Sync(myCard,CMD_TagState, Continu_Sync_Code,IsPRC, SyncResponse,APPLOCK_MAX_USERS, JoinTime,ResponseDID,mMsg,now_DB_SN,mContext);
											}
											if(GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "Unlock_OK";
											// On the inline path BlockSync is released here; on
											// the other path Sub_Sync releases it when it
											// finishes.
											GlobalVar.BlockSync = false ;
										} else {
											MyApp.NowState = "IsShown";	
											Message mMsgShow1 = new Message();
											mMsgShow1.what = 4;	
											mMsg.sendMessage(mMsgShow1);
											Sub_Sync(myCard,CMD_TagState, Continu_Sync_Code,IsPRC, SyncResponse,APPLOCK_MAX_USERS, JoinTime,ResponseDID,mMsg,now_DB_SN,mContext);
											TapAgain = 0;	
										}
									} 
									catch (Exception e) 
									{
										new LogException(e,"MainFlow");
										e.toString();
										file_stream.writeText_continue( "Info", "Error.txt","TID_qty Error: " + e.toString()+"\n",true);
										GlobalVar.BlockSync =false;
									}
									
									// NeedDel_Sync is cleared even when the inner step threw an
									// exception.
									API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedDel_Sync", "0",ThisDID,mContext);
								}
								catch (Exception e)
								{
									new LogException(e,"MainFlow");
									GlobalVar.BlockSync =false;
								}
								break;
							}//end for loop
						}		
					}
					// Every admin-eligible tap that reaches this point asks the app to restart its
					// state.
					MyApp.State_ReStart = "true";
				}
				// An empty status at the end always becomes ComError, so branches that leave
				// ErrorStatus empty are reported as communication errors.
				if(GlobalVar.ErrorStatus.equals(""))
				{
					GlobalVar.ErrorStatus = "ComError";														
				}
				file_stream.writeText_continue("Info", "log.txt", "return DID ,\n", true);
				return ResponseDID;
			}
			catch (Exception e) 
			{
				// After any exception the pool is shut down and a restart is requested. NowState
				// is kept only for IPA admin start and firmware start, and the DID found so far,
				// possibly null, is returned.
				new LogException(e,"MainFlow");
				executor.shutdown();
				MyApp.State_ReStart = "true";		
				if(MyApp.NowState.equals("IPA_Admin_Start") ||MyApp.NowState.equals("StartFW"));
				else MyApp.NowState = "";
				
				if(GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "ComError";
				return ResponseDID;
			}	
	}
	
	/**
	 * Runs on a new thread. It requests up to 1000 sync frames, keeps each non-null one in
	 * TempSync after the initial frame, and repeats while the masked status has bit 0x10 set. The
	 * stream ends with an ACK and a replay when a null frame arrives, or with property and TID
	 * handling when a frame without that bit arrives. Device_response_TID_qty holds the maximum
	 * user count passed in by MainFlow.
	 */
	private static  void Sub_Sync(final IsoDep myCard,final byte[] CMD_TagState,final byte[] Continu_Sync_Code, final  boolean IsPRC ,final byte[] Sync_Code , final int Device_response_TID_qty,final String JoinTime,final byte[] ResponseDID, final Handler mMsg,final int now_DB_SN,final Context mContext)
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				String ThisDID = String_Byte.bytArrayToHex(ResponseDID);
				int SN_Int = 0;
				int TempLogSN =0;
				// The 200-slot buffer matches the limit of the HandleLog loop, and slot 0 holds
				// the frame MainFlow already received.
				byte[][] TempSync = new byte[200][];
				TempSync[0] = Sync_Code;
				SQLiteDatabase W_db= API_DBHelper.getInstance(mContext).getWritableDatabase();

				for (int i = 0 ;i < 1000;i++)//-continue Sync
				{	
					byte[] Response = null;
					try
					{
						LogShow.Log_Show("","Before Sub Sync:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
						// The first request passes log serial 0; later requests pass the serial
						// from the previous frame.
						Response = API_SyncData_fromBLE.Sync_Device(Response1,new byte[]{},ResponseDID,"Normal","",new byte[]{0x00},new byte[]{0x76},TempLogSN,mContext,false,false);
						file_stream.writeText_continue( "Info", "flow.txt","sync_under_1000 \n",true);
						LogShow.Log_Show("","After Sub Sync:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
						if(Response !=null)
						{
							if(Response[GlobalVar.OffSet+18] == 0x00 )
							{
								SN_Int = Sync_Response.Get_SN_Addr(Response);
								byte[] b = {0x00,Response[GlobalVar.OffSet+19]};
								int SN_qty = String_Byte.convertByteToInt(b); // SN Qty
								GetLogQty += SN_qty; // get log qty
								// GetLogQty is never allowed to go below zero.
								if(GetLogQty < 0) GetLogQty = 0;
								
							}
							else
							{
								// A frame whose flag byte is not zero resets the running log
								// count.
								GetLogQty = 0;
							}
							TempSync[1+i] = Response;
							ContentValues cv_lastClientNo = new ContentValues();
							cv_lastClientNo.put("LogSN", Integer.toString(SN_Int));
							// The admin device row's LogSN is updated after each frame, so a sync
							// that is cut off keeps the progress made so far.
							W_db.update("tbDeviceList", cv_lastClientNo, "DID_Str=? and (SN_Str='00' or SN_Str='0000') ", new String[]{ThisDID});
							TempLogSN = SN_Int;
							CMD_TagState[0]  = Response[GlobalVar.MimeType.length()+3];
							// Masking with 0x3f and then 0x10 leaves only bit 0x10. For example,
							// 0x52 gives 0x12 and then 0x10, which means more frames follow.
							CMD_TagState[0] = (byte)(CMD_TagState[0] & 0x3f);//---most left two bits not use
							CMD_TagState[0] = (byte)(CMD_TagState[0] & 0x10);
							file_stream.writeText_continue( "Info", "flow.txt","" + "before Continu_Sync_Code" +"\n",true);
							if (CMD_TagState[0] == Continu_Sync_Code[0])
							{ // continuous syncs
								file_stream.writeText_continue( "Info", "flow.txt","" + "" +"\n",true);
								continue;
							}
						}
					}
					catch (Exception e)
					{
						// An exception from one request is logged and the next iteration requests
						// again.
						new LogException(e,"Sub_Sync");
						GlobalVar.BlockSync =false;
						continue;
					}
					try
					{
						// A null frame ends the stream. The lock gets an ACK from another thread,
						// the card is closed, TapAgain is set to 100 and the gathered frames are
						// replayed.
						if(Response ==null)
						{
							Ack_Sub_Sync(myCard);
							file_stream.writeText_continue( "Info", "flow.txt","after ack_sync"+"\n",true);
							GlobalVar.BlockSync = false;
							GlobalVar.myCard.close();
							TapAgain = 100;
							HandleLog(TempSync, JoinTime, ResponseDID, mMsg, GlobalVar.OffSet,mContext);
							if(GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "ComError";
						}
						else
						{ 
							// The stream ended with a frame without the continue bit. The TID
							// properties are refreshed before the frames are replayed, through
							// MsgQty when users exist on a PRC lock or directly otherwise.
							ArrayList PropertyByte = API_SetProperty.GetProperty(ThisDID,false,"",mContext);
							if(PropertyByte !=null)
							{
								API_PRCProcess.GetTID_Property(PropertyByte, ThisDID);
							}
							API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedDel_Sync", "0",ThisDID,mContext);
							file_stream.writeText_continue( "Info", "flow.txt","" + "" +"\n",true);
							if(IsPRC ==true)
							{
								int tCountPRC = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str= ?", new String[] {ThisDID}).getCount();
								
								Cursor cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str= ? and (SN_Str <>'00' and SN_Str<>'0000') ", new String[] {ThisDID});
								int tCountRegister = cursor.getCount();
								cursor.close();						
								if(Device_response_TID_qty > 0)
								{
									MsgQty(myCard, TempSync, JoinTime,ResponseDID,mMsg,now_DB_SN,now_DB_SN,mContext);
								}
								else
								{
									HandleLog(TempSync, JoinTime, ResponseDID, mMsg, GlobalVar.OffSet,mContext);
								}
								// Adds the number of serials moved forward since the stored value,
								// for example 12 - 4 = 8 more logs.
								GetLogQty = GetLogQty + (SN_Int - now_DB_SN);
								file_stream.writeText_continue( "Info", "flow.txt","" +"\n",true);
							}
							else
							{
								HandleLog(TempSync, JoinTime, ResponseDID, mMsg, GlobalVar.OffSet,mContext);
							}
							GlobalVar.LogSN_Current = -1;
						}
					}
					catch (Exception e)
					{
						new LogException(e,"Sub_Sync");
						GlobalVar.BlockSync =false;
					}
					// Any path that reaches here stops the loop; only a continue frame or an
					// exception goes round again.
					break;
				}//-- end for
		
				// When the lock has no users, the main handler schedules the sync-block timer
				// after 5000 ms and NFC reading starts again.
				if (Device_response_TID_qty == 0) 
				{
					QuaretorMain_1.handler.postDelayed(nfc_communication.timerRun_Sync_Block, 5000);
					nfc_communication.GoRead();
					file_stream.writeText_continue( "Info", "flow.txt","run GoRead()"+"\n",true);
					
				}
				
				file_stream.writeText_continue( "Info", "flow.txt","outside 1000"+"\n",true);
				file_stream.writeText_continue( "Info", "Timer.txt","Sync read"+"\n",true);
				GlobalVar.BlockSync = false;
			}
		}).start();		
	}
	
	/**
	 * Runs on a new thread. It calls PRC_GetTID up to 100 times until it returns "GetAll" or "",
	 * recomputing GetLogQty from the row counts each time, and then replays TempSync through
	 * HandleLog.
	 */
	private static void MsgQty(final IsoDep myCard, final byte[][] TempSync,final String JoinTime,final byte[] ResponseDID, final Handler mMsg,final int Original_db_Log_Qty,final int now_DB_SN,final Context mContext)
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				SQLiteDatabase W_db= API_DBHelper.getInstance(mContext).getWritableDatabase();
				
				try 
				{
					String ThisDID = String_Byte.bytArrayToHex(ResponseDID);
					for (int i=0; i < 100; i++) 
					{
						String Getall = API_PRCProcess.PRC_GetTID(Response1,ThisDID,myCard,ResponseDID);
						Cursor cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str= ?", new String[] {ThisDID});
						int tCountPRC = cursor.getCount();
						cursor.close();
						cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str= ? and (SN_Str <> '00' and SN_Str<> '0000')", new String[] {ThisDID});
						int tCountRegister = tCountPRC + cursor.getCount();
						cursor.close();
						
						// Both callers in this file pass now_DB_SN for both arguments, so the
						// value is 2 × rows − 2 × now_DB_SN. For example, 3 PRC rows plus 2
						// clients with a serial of 4 give 10 − 4 − 4 = 2.
						GetLogQty = tCountRegister*2 - Original_db_Log_Qty + (0- now_DB_SN) ;
						
						if(GetLogQty < 0) GetLogQty = 0;
						
						// Stops as soon as the TID fetch reports that everything has been received
						// or returns nothing.
						if ( Getall.equals("GetAll") || Getall.equals("")) 
						{
							file_stream.writeText_continue( "Info", "log.txt","",true);
							break;
						}
					}
					
					HandleLog(TempSync,JoinTime,ResponseDID,mMsg,GlobalVar.OffSet,mContext);
				} 
				catch (Exception e) 
				{	
					new LogException(e,"MsgQty");
				}
			}
		}).start();	
	}
	
	public static class SynDemo 
	{	
		public synchronized void GoThread(byte[] Syncdata) 
		{
			
		}
	}
	
	/**
	 * Because the method is synchronized, replays from different threads do not overlap. It goes
	 * through frames until the first null slot or 200 slots and logs each frame's count byte and
	 * hex dump. Each frame is passed to Sync_Response1, and an exception only skips that frame.
	 * BlockSync is released at the end.
	 */
	public static synchronized void HandleLog(byte[][] TempSync, String JoinTime,byte[] ResponseDID,Handler mMsg,int Offset,Context mContext)
	{
			for (int i = 0; i < 200 && TempSync[i] != null; i++) 
			{
				file_stream.writeText_continue( "Info", "logSN.txt",""+Integer.toString(i)+"\n",true);
				// The count byte at OffSet+19 is padded with a leading zero byte, the same way as
				// in MainFlow, before conversion.
				byte[] b2 = {0x00,TempSync[i][GlobalVar.OffSet+19]};
				int Temp_Qty  = String_Byte.convertByteToInt(b2);
				file_stream.writeText_continue( "Info", "logSN.txt","LogQty: "+ Integer.toString(Temp_Qty)+"\n",true);
				String Result_Str = String_Byte.bytArrayToHex_Split(TempSync[i]);
				file_stream.writeText_continue( "Info", "TempSync.txt",""+Integer.toString(i)+", SyncData: "+Result_Str+"\n",true);
				try 
				{
					Sync_Response.Sync_Response1(TempSync[i], ResponseDID,false);
				} 
				catch (Exception e) {
					new LogException(e,"HandleLog");
					file_stream.writeText_continue( "Info", "LogSN.txt","Exception : "+e.toString()+"\n",true);
				}
			}
			GlobalVar.BlockSync = false ;
	}
	
	/**
	 *  Sends a sync ACK on a background thread.
	 * @param myCard
	 */
	private static void Ack_Sub_Sync(final IsoDep myCard)
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					// The ACK is sent with the static Response1 that exists when this thread runs.
					API_SyncData.Sync_Ack(Response1, new byte[]{0},0);
				} catch (Exception e) 
				{	new LogException(e,"Ack_Sub_Sync");
				}
			}
		}).start();		
	}
	
	/**
	 * Sends message 3 to the given handler each time it runs.
	 */
	public static class CloseRunnable implements Runnable
	{
		private Handler mMsg;
		
		public CloseRunnable(Handler mMsg)
		{
			this.mMsg = mMsg;
		}

		@Override
		public void run() {
			Message Msg = new Message();
			Msg.what = 3;
			mMsg.sendMessage(Msg);
		}
	}
	
	/**
	 *  for update firmware
	 */
	private static void FW_Update(byte[] ResponseDID,Handler mHandler)
	{
		// The firmware image path is GlobalVar.imagePhth plus a folder named after the first four
		// hex characters of the DID, plus the file name from ModalTypeTable. For example, a DID
		// starting "1A2B" uses folder "1A2B/".
		final byte[] did = ResponseDID;
		final Handler mMsg = mHandler;
		new Thread( new Runnable() 
		{
			public void run() 
			{
				try
				{
					String ThisDID = String_Byte.bytArrayToHex(did);
					file_stream.writeText_continue( "Info", "StartFW.txt","Before UploadFirmWare"+"\n",true);
					// The status is cleared first so that an empty value after the upload means no
					// step reported an error; only then is StartFW set and message 1 sent.
					GlobalVar.ErrorStatus ="";
					String ImgName = a_API_SetProperty.ModalTypeTable(ThisDID,"file");
					String FolderName = ThisDID.substring(0, 4);
					DownLoadFile.UploadFirmWare(GlobalVar.imagePhth+"" +FolderName+"/"+ImgName,mMsg);
					file_stream.writeText_continue( "Info", "StartFW.txt","After UploadFirmWare"+"\n",true);
					if(GlobalVar.ErrorStatus.equals(""))
					{
						MyApp.NowState = "StartFW";
						Message message = new Message();
						message.what = 1;
						mMsg.sendMessage(message);
					}
				}
				catch (IOException e)
				{
					new LogException(e,"FW_Update");
				}
				catch (InterruptedException e){	
					new LogException(e,"FW_Update");
				}
			}
		}).start();			
	}
}
