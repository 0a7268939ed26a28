/*
 * Pairs the phone with a lock over an NFC IsoDep link and records the result in the local SQLite
 * tables. PairingNFC_Procedure builds a request with PairingIN.PairingIn_Data, writes it to the
 * tag in two NDEF parts, reads back the reply by its length, and has native code decode it into
 * keys, the lock's DID and a rolling counter. It then replaces the stored device and client rows,
 * recreates the lock's log table, sends a closing command and posts a UI refresh. Results and
 * status live in static fields shared with other classes, such as GlobalVar.ErrorStatus, so
 * overlapping calls would overwrite one another.
 */
package mfg.quaretor.pairing_request.nfc.rs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.API_DBHelper;
import nfc.api.API_General_Fun;
import nfc.api.API_Pairing;
import nfc.api.API_SHA204;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.IsoDep_Interface;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class PairProcedure {
	/**
	 * Filled from the decoded reply and returned to the caller as this same array, so a later
	 * pairing overwrites what an earlier caller holds.
	 */
	private static byte[] Pair_DID							= new byte[16];
	private static byte[] Pair_DID_FID_Key					= new byte[16];
	/**
	 * Starts as one byte; the protocol-08 branch replaces it with a two-byte array, which later
	 * calls then keep.
	 */
	private static byte[] Pair_DID_FID_SN					= new byte[1];
	private static byte[] Pair_RandomSimNO					= new byte[16];
	private static byte[] Pair_RandomKey					= new byte[16];

	public static byte[] SDID_FID_Key						= new byte[16];
	public static byte[] Auth_Challenge2					= new byte[16];
	public static byte[] FW_Version 						= new byte[16];
	public static byte[] Pair_response_time 				= new byte[4];
	public static byte[] auth_time							= new byte[4];
	public static byte[] newTime							= null;
	public static int  intRolling;
	private static long NewLongTime;		
	              		
	public static int   LogState;
	public static long[]LogTime								= new long[1];
	public static byte[]DeviceNM							= new byte[16];
	public static byte[]PowerValue							= new byte[1];
	public static byte[]AccessCode							= new byte[16];

	private static byte[] SeqHashKey						= new byte[16];
	private static byte[] OriginalCode						= new byte[16];
	private static byte[] Seq_NO							= new byte[4];
	/**
	 * Returns the 16-byte DID on success. It returns null when native decoding fails (ErrorStatus
	 * stays empty), when the lock reports status 7 or 6, or on any exception in the exchange
	 * (Pair_Fail); errors before the try are thrown to the caller.
	 */
	public static byte[] PairingNFC_Procedure(String UserNM, String LockNM, IsoDep mIsoDep, Context ctx ) throws Exception{
		SQLiteDatabase db					= API_DBHelper.getInstance(ctx).getWritableDatabase(); 
		// Apostrophes become spaces, e.g. "Bob's" becomes "Bob s", before the name is padded.
		String NewLock						= LockNM.replace("'", " ");	
		
		Cursor c 							= Infos.singleton().W_db_Open("Run", "SELECT UseNM FROM tbParam", null, ctx, true, null, "");
		c.moveToFirst();

		String HexUser						= String_Byte.GetByte(UserNM, 16);
		String HexLock						= String_Byte.GetByte(NewLock, 16);
		String HexUse;
		try{
			// This runs before the outer try, so an empty tbParam makes getString throw out of
			// this method; the finally still closes the cursor.
			HexUse							= String_Byte.GetByte(c.getString(0), 16);
		}finally{
			c.close();
		}
		byte[] DID_FID_Key, Product_Version;
		GlobalVar.DeviceProtocol			= 8;
		boolean tbMfg_PLM5100_OK = false;
		new ParamConvert(ctx).IsProtocol_08();
		Cursor cMfg							= db.rawQuery("SELECT * FROM tbMfg_PLM5100", null); 
		cMfg.moveToFirst();
		
		if(cMfg.getCount()>0){
			tbMfg_PLM5100_OK = true;
		}
		// fall back to a default product version when no manufacture record exists
		if (tbMfg_PLM5100_OK){
			Product_Version 			= String_Byte.HextoByteArray(cMfg.getString(1));
		}else{
			Product_Version 			= String_Byte.HextoByteArray("12345678");
		}
		cMfg.close();
		// Two bytes, 0x07 and 0x00, which PairingIn_Data places at offsets 100-101 of the request.
		DID_FID_Key 					= String_Byte.HextoByteArray("0700");
		
		MyApp.MyModel						= "Mfg_PLM5100";
		if (!MyApp.MyModel.equals("Mfg_PLM5100")){
			Product_Version 			= null;
			DID_FID_Key  				= null;
		}
		GlobalVar.ErrorStatus				= "";
		byte[] User;
		byte[] Lock;
		byte[] Use;
		long TimeMillisec;
		byte[] C_Receive;
		byte[] PairingIn_DATA;			
		HexUser								= HexUser.trim().equals("") ? "rs2100": HexUser;     //set default user name

		User								= HexUser.getBytes();
		Lock								= HexLock.getBytes();
		Use									= HexUse.getBytes();

		if (!HexLock.trim().equals("")){
			HexLock							= String_Byte.GetByte(HexLock.trim(), 16);
		}else{
			HexLock							= String_Byte.GetByte("NLock1", 16);
			Lock    						= HexLock.getBytes();  
		}		
		TimeMillisec						= System.currentTimeMillis();
		// Seconds since the epoch cast to int, shared with API_Pairing and passed to the native
		// decoder; PairingIn_Data takes its own timestamp, which can differ by a second.
		newTime  							= String_Byte.IntToBytes((int)(TimeMillisec/1000));
		API_Pairing.newTime					= newTime;
		SecureRandom sr 					= new SecureRandom();
		// The same 16 random bytes go into the request at offsets 84-99 and into the native
		// decoder below, which needs them to read the reply.
		sr.nextBytes(OriginalCode);
		PairingIn_DATA  					= PairingIN.PairingIn_Data(User, Lock, Use, DID_FID_Key, Product_Version, OriginalCode);

		try{
			byte[] pNDEF_1 					= IsoDep_Access.Wrap_NDEF(PairingIn_DATA);			
			mIsoDep.connect();          
			C_Receive 						= IsoDep_Access.TransceiveTag(mIsoDep, pNDEF_1, "Pairing_Write", "write");	
			
			pNDEF_1 						= IsoDep_Access.Wrap_NDEF_2nd(PairingIn_DATA);			
			C_Receive 						= IsoDep_Access.TransceiveTag(mIsoDep, pNDEF_1, "Pairing_Write", "");					
		
			pNDEF_1 						= IsoDep_Access.Read_NDEF_Len();
			C_Receive 						= IsoDep_Access.TransceiveTag(mIsoDep, pNDEF_1, "Pairing_Read", "");	
		   		
			// C_Receive[1] from the length read gives the size of the NDEF data requested next.
			pNDEF_1 						= new byte[] {C_Receive[1]};
			pNDEF_1 						= IsoDep_Access.Read_NDEF_Data(pNDEF_1);			
			C_Receive 						= IsoDep_Access.TransceiveTag(mIsoDep, pNDEF_1, "Pairing_Read", "");	
			int old_native_action			= 1;

			//generate SimNO
			SecureRandom srr 				= new SecureRandom();		
			srr.nextBytes(Pair_RandomKey);			
			try{
				// Arrays.copyOf gives exactly 16 bytes, zero-padded or cut; if GetSID throws, the
				// static array keeps its previous contents, zeros on first use.
				Pair_RandomSimNO			= Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, Pair_RandomKey), 16);
			}catch(Exception e){
				e.printStackTrace();
			}
			byte[] bSimNO;
			String MfgNM;

			// The two layouts place the same fields two bytes apart: without protocol 08
			// SeqHashKey is at 129-144 and Seq_NO at 145-148, while protocol 08 uses 131-146 and
			// 147-150 and also carries a 16-byte manufacturer name at 95-110.
			if(!new ParamConvert(ctx).IsProtocol_08()){
				bSimNO 						= NDKactivity.CallPairingResponse(C_Receive, Pair_RandomSimNO, API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(), newTime, (new byte[] {(byte)old_native_action}));      
				// A null decode returns without setting ErrorStatus, so the caller sees the empty
				// status set earlier; the finally still closes the tag.
				if (bSimNO == null){
					return null;
				}
				for (int i=0; i<16; i++){
					SeqHashKey[i]			= C_Receive[i+129];
				}
				for(int i=0; i<4; i++){
					Seq_NO[i] 				= C_Receive[i+145];
				}

				Pair_DID_FID_SN[0] 			= bSimNO[48];
				MfgNM						= "";
			}else{
				bSimNO 						= NDKactivity.CallPairingResponse08NoCheck(C_Receive, Pair_RandomSimNO, API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(), newTime, (new byte[] {(byte)old_native_action}));      
				if (bSimNO == null){
					return null;
				}
				byte[] aaa 				    = new byte[16];
				for (int i=0; i<16; i++){
					aaa[i] 			        = C_Receive[i+95];
				}
				
				Product_Version		        = aaa;
				MfgNM	                    = new String(Product_Version).trim();
				for (int i=0; i<16; i++){
					SeqHashKey[i]			= C_Receive[i+131];
				}
				for(int i=0; i<4; i++){
					Seq_NO[i] 				= C_Receive[i+147];
				}

				Pair_DID_FID_SN				= new byte[2];			
				Pair_DID_FID_SN[0] 			= bSimNO[48];
				Pair_DID_FID_SN[1] 			= 0;
			}
			// Decoded layout: bytes 0-15 key, 16-31 DID, 32-47 challenge, 48 serial, 49-52 rolling
			// counter.
			byte[] Challenge				= new byte[16];
			for (int i=0; i<16; i++){
				SDID_FID_Key[i]				= bSimNO[i];
			}		
			for (int i=0; i<16; i++){
				Pair_DID[i]					= bSimNO[i+16];
			}
			for (int i=0; i<16; i++){
				Challenge[i]				= bSimNO[i+32];
			}		
			
			byte[] rt						= new byte[4];
			for (int i=0; i<4; i++){
				rt[i] 						= bSimNO[i+49];
			}
			
			intRolling						= (int)String_Byte.BytesToInt(rt);
			
			byte[] Wrong_DIN				= new byte[1];
			Wrong_DIN[0]					= 7;

			byte[] Lock_Change				= new byte[1];
			Lock_Change[0]					= 6;
			
			// The status byte sits three bytes past the MIME type, e.g. index 28 for a
			// 25-character type; these checks run after the static fields above were already
			// overwritten.
			if (C_Receive[GlobalVar.MimeType.length()+3]==Wrong_DIN[0]){
				GlobalVar.ErrorStatus			="WrongDIN";  
				return null;
			}else if (C_Receive[GlobalVar.MimeType.length()+3]==Lock_Change[0]){
				GlobalVar.ErrorStatus			="NoPairing";  
				return null;	
			}	
			String sDID_Str					= String_Byte.bytArrayToHex(Pair_DID);
			// Removes any stored lock with this DID before the new rows are written.
			API_General_Fun.DeleteClientLock(Pair_DID, true, -1, ctx, false);
			
			byte[] btSeq_NO					= new byte[4];
			btSeq_NO[0]						= Seq_NO[0];
			btSeq_NO[1]						= Seq_NO[1];
			btSeq_NO[2]						= Seq_NO[2];
			btSeq_NO[3]						= Seq_NO[3];
			int intSeq_NO 					= (int)String_Byte.BytesToInt(btSeq_NO);
			

			// six bytes before the last two of the response, in reversed order
			byte[] sWIFISSID				= new byte[6];
			byte[] sWIFISSID_Temp			= new byte[6];
			for (int i=0; i<sWIFISSID.length; i++){
				// With a 160-byte reply this copies indices 152-157, leaving the last two bytes
				// out; the next loop reverses their order.
				sWIFISSID[i]				= C_Receive[C_Receive.length+i-8];
			}
			
			for (int i=0; i<sWIFISSID.length; i++){
				sWIFISSID_Temp[i]			= sWIFISSID[sWIFISSID.length - i - 1];
			}			
			String sWIFISSIDDisp			= String_Byte.bytArrayToHex_Spliter(sWIFISSID_Temp, ":", true).toUpperCase();
			// Clears the top two bits of the third byte only for the stored form; the display
			// string keeps the raw value.
			sWIFISSID_Temp[2]				= (byte) (sWIFISSID_Temp[2]&0x3F);		
			String sWIFISSID_Str			= String_Byte.bytArrayToHex_Spliter(sWIFISSID_Temp, ":", true).toUpperCase();
			// With two hex digits per byte and ':' between them, the 17-character string keeps
			// characters 6-16, the last four bytes, e.g. "CC:DD:EE:FF".
			sWIFISSID_Str					= sWIFISSID_Str.substring(6, 17);				

			
			String FID						= Infos.singleton(ctx).getFid();
			byte 	ubFID[]					= String_Byte.HextoByteArray(FID);				
			// Every device and client row is deleted, so only the lock paired now stays listed.
			Infos.singleton().W_db_Open("Delete", "Delete FROM tbDeviceList", null, ctx, false, null, "");
			Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList", null, ctx, false, null, "");			
			Infos.singleton().appendDeviceList(HexLock.trim(), HexUser, HexUse.trim(), MyApp.simNum, Pair_DID, 
					Pair_DID_FID_SN, Pair_RandomKey, SDID_FID_Key, "", 
					"", "", "", "", "", "0", "", "","", "", "", "", "", "", "", MfgNM,0, FID, "", "", 
					"0", "", "", "", "", intRolling, GlobalVar.MimeType, "1", intSeq_NO, "", 
					SeqHashKey, "", "1", "1", sWIFISSID_Str, sWIFISSIDDisp, "", "1", 0, "1", "tbDeviceList");			
			Infos.singleton().appendClientList(Pair_DID, HexLock.trim(), Pair_DID_FID_SN, HexUse.trim(), "1", 
					"", TimeMillisec, "", "","","", "", ubFID, FID, "M", null, null, null, 0, 0, "", "", 
					"", "1", 0, "1", "1", "0", "tbClientList");


			getAgen.getAgent_time(sDID_Str, ctx);
			
			// Drops any old log for this DID so the table starts empty.
			String sTB_Log					= "DROP TABLE IF EXISTS " + "tbLog_" +sDID_Str;
			Infos.singleton().W_db_Open("Delete", sTB_Log, null, ctx, false, null, "");
			sTB_Log							= "Create table IF not EXISTS " + "tbLog_"+sDID_Str+TransferDB.CreateLog_sql;
			Infos.singleton().W_db_Open("Create", ""+sTB_Log, null, ctx, false, null, "");


			LogState 						= 11;
			LogTime[0] 						= TimeMillisec;
			// LogSN -2 marks this entry; it becomes -1 only after the closing command below is
			// sent, so an exception in between leaves it at -2.
			Infos.singleton().appendLog(LogTime[0], HexUse.trim(), LogState, Pair_DID, FID, -2, "", "", "0", "", 0, "0000", "tbLog");
			
			// Command bytes 15, 2 share the leading 15 of the 15, 1 header that PairingIn_Data
			// puts on the request.
			byte[] tt	 					= {15, 2};
			tt								= IsoDep_Interface.NoData_Combine(tt); 
			pNDEF_1 						= IsoDep_Access.Wrap_NDEF(tt);			
			C_Receive 						= IsoDep_Access.TransceiveTag(mIsoDep, pNDEF_1, "Pairing_Write", "write");	

			pNDEF_1 						= IsoDep_Access.Wrap_NDEF_2nd(tt);			
			C_Receive 						= IsoDep_Access.TransceiveTag(mIsoDep, pNDEF_1, "Pairing_Write", "");	

			ContentValues values = new ContentValues();
			values.put("HideLock", "1"); 
	        // HideLock is set only after the closing command went through without an exception.
	        db.update("tbDeviceList", values, "DID_Str=?", new String[] {sDID_Str});
			values.clear();

			values.put("LogSN", "-1"); 
	        db.update("tbLog", values, "DID_Str=? and LogSN='-2'", new String[] {sDID_Str});  
						
			GlobalVar.ErrorStatus			="Pairing_OK"; 
		
			MyApp.ClosePage					= "pair_done";
			GlobalVar.first_run				=true;
			CoreDB.RefreshUI RU 			= new CoreDB.RefreshUI("Pairing_Finish", true);
			// The refresh runs on the handler's thread, not inside this method.
			MyApp.handler_event_UI.post(RU);  
			
			return Pair_DID;				
		}catch(Exception e){
			new LogException(e, " PairingNFC_Procedure");
			GlobalVar.ErrorStatus		= "Pair_Fail";  
			return null;					
		}finally{
			try{
				// Runs on every exit, including the early null returns, so the tag link is
				// released; a failure to close is only printed.
				mIsoDep.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}	      
}
