/*
 * Builds the registration, update and suspend frames sent to a lock over the tag link, and
 * interprets the lock's replies, updating the local tables to match. The request methods build
 * data with IsoDep_Interface, wrap it as NDEF and exchange it through IsoDep_Access. The result
 * methods read a status byte at MimeType.length()+3 and a command pair at +4 and +5. In either
 * registration result, status 0x0E removes the DID's rows from tbPRC_TID, tbClientList and
 * tbDeviceList and raises a notification. RegisterFinish_In sends 0x04 followed by 0x09 or 0x05,
 * the same pairs that RegisterFinish_Result accepts.
 */
package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.IsoDep_Interface;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

/**
 * This page calls the IsoDep_Interface page function, constructs the data to be sent,
 * and outputs the response information from the server
 */
public class Client_Register {
	/**
	 * Picks AuthRespose2 when more than 10 tbDeviceList rows match the DID, otherwise AuthRespose.
	 * If either call throws, the exception is logged, WrapData stays null and null is returned
	 * without contacting the tag.
	 */
	public static byte[] PreRegisterData(byte[] data_byte , String DID_str ,Context mContext) throws IOException {
		// The row count is used only to choose the AuthRespose variant, and the cursor is closed
		// before the tag exchange.
		Cursor Read_Cursor = Infos.singleton().W_db_Open("Run","SELECT * FROM tbDeviceList where DID_Str= ?", new String[]{DID_str},mContext, true,null ,"");
		byte[] DID_byte = String_Byte.HextoByteArray(DID_str);
		byte[] WrapData = null;
		if( Read_Cursor.getCount() > 10 ){
			try {
				WrapData = IsoDep_Interface.AuthRespose2(data_byte, DID_byte, true, mContext);
			} catch (Exception e) {
				new LogException(e) ;
			}
		}else{
			try {
		     	WrapData = IsoDep_Interface.AuthRespose(data_byte, "Response", true, mContext,false,true);
			} catch (Exception e) {
				new LogException(e) ;
			}
		}
		Read_Cursor.close();
		// Returning here skips the tag exchange when neither AuthRespose call produced data.
		if (WrapData == null) return null;
		// The client-tap frame is built from the wrapped data, user name and DID, then wrapped as
		// NDEF and sent, and the tag's raw reply is returned. An IOException from this chain
		// propagates to the caller.
		return IsoDep_Access.TransceiveTag(IsoDep_Access.Wrap_NDEF( IsoDep_Interface.IsoDep_PRC_ClientTap(WrapData,Infos.singleton(mContext).getUserName(),DID_str,mContext,false)));
	}

	/**
	 * Interprets the reply to the register step, and acts only when the bytes at
	 * MimeType.length()+4 and +5 are 0x04, 0x04. With a MimeType length of n, the status is
	 * data_byte[n+3]: 0x0C gives Register_Fail, 0x0E deletes the DID, and any other value goes to
	 * PRC_Client_Response with null returned.
	 */
	public static String Register_TempData(byte[] data_byte , String DID_str ,Context mContext) { 
		String Return2 = null;
		if(data_byte[GlobalVar.MimeType.length()+4] == 0x04 && data_byte[GlobalVar.MimeType.length()+5] == 0x04){
			if(data_byte[GlobalVar.MimeType.length()+3] == new byte[]{0x0C}[0]){
				Return2 = "Register_Fail";	
		    }else if(data_byte[GlobalVar.MimeType.length()+3] == new byte[]{0x0E}[0]){
		    	// Single quotes in the DID are doubled so the value stays inside the SQL literal;
		    	// the same three deletions are repeated in RegisterFinish_Result.
		    	String SQL1 = "Delete FROM tbPRC_TID where DID_Str= '"+String.valueOf(DID_str).replace("'", "''")+"'";
				Infos.singleton().W_db_Open("Delete",SQL1,null,mContext,false,null,"");
				String SQL2 = "Delete FROM tbClientList where DID_Str= '"+String.valueOf(DID_str).replace("'", "''")+"'";
				Infos.singleton().W_db_Open("Delete",SQL2,null,mContext,false,null,"");
				String SQL3 = "Delete FROM tbDeviceList where DID_Str= '"+String.valueOf(DID_str).replace("'", "''")+"'";
				Infos.singleton().W_db_Open("Delete",SQL3,null,mContext,false,null,"");
				file_stream.writeText_continue("Info", "Input.txt", "Delete PRC_Client_Response \n", true);
				Return2 = "Delete_Client";
				NotificationMM.NotificationShow("Denounce", DID_str, Infos.singleton(mContext).getLockNameByDID(DID_str), "", mContext);		
		    }else{
		    	if( data_byte != null)
				try {
					// A processing exception is logged, and the method still returns null.
					IsoDep_Interface.PRC_Client_Response(data_byte, true ,mContext);
				} catch (Exception e) {
					new LogException(e) ;
				}
		    }
		}
		return Return2;
	}
	/**  準備呼叫RegisterFinish_Result */
	public static byte[] RegisterFinish_In(String DID_Str) { 
		byte[] Return =null;
		if(GlobalVar.DeviceProtocol >= 9){
			byte[] ActionCode = new byte[]{GlobalVar.ActionCode_lock[0]};
			// BigInteger.valueOf(1).toByteArray() is the single byte 0x01, so KL_Version[0] is 1.
			byte[] KL_Version = BigInteger.valueOf(1).toByteArray();
			Return = IsoDep_Access.NDEF_data(new byte[]{ (byte) 0x80,GlobalVar.Protocol_Version[1],0x04,0x09,KL_Version[0]},ActionCode);						
		}else{
			byte[] Data_byte = IsoDep_Interface.NoData_Combine(new byte[]{0x04,0x05});
			byte[] Wrapped_byte = null;
			try {
				Wrapped_byte = IsoDep_Access.Wrap_NDEF(Data_byte);
			} catch (UnsupportedEncodingException e) {
				new LogException(e) ;
			}
			Return = IsoDep_Access.TransceiveTag(Wrapped_byte);
		}			
		return Return;
	}
	
	/**  Server 資料接收結束 */
	public static String RegisterFinish_Result(byte[] data_byte ,byte[] data_byt ,String DID_str , Context mContext) { 
		String Return2 = null;
		GlobalVar.ble_Done = true;
		if(data_byte[GlobalVar.MimeType.length()+4] == 0x04 && (data_byte[GlobalVar.MimeType.length()+5] == 0x05 ||data_byte[GlobalVar.MimeType.length()+5] == 0x09)){
			// Statuses 0x00 and 0x06 both process the payload first, and a processing exception
			// ends with Register_Fail before any table update.
			if(data_byte[GlobalVar.MimeType.length()+3] == 0x00 || data_byte[GlobalVar.MimeType.length()+3] == 0x06){		
				file_stream.writeText_continue("Info", "Input.txt", "Before PRC_Client_Response \n", true);
				try {
					IsoDep_Interface.PRC_Client_Response(data_byt, false ,mContext);
				} catch (Exception e) {
					new LogException(e) ;
				file_stream.writeText_continue("Info", "Input.txt", "Exception, After PRC_Client_Response \n", true);
				return "Register_Fail";
				}
				// This line is written only when no exception was thrown, because the catch returns.
				file_stream.writeText_continue("Info", "Input.txt", "After PRC_Client_Response \n", true);
				if(data_byte[GlobalVar.MimeType.length()+3] == 0x06){
					Return2 = "NoPermission";
				}else{
					// Only status 0x00 reaches here: the admin lock name is read from the reply,
					// and Admin_Client is blanked in the tbPRC_TID row for this DID.
					API_General_Fun.GetAdminLockNM(data_byte,DID_str,mContext,false,true,"","");
					ContentValues values = new ContentValues();
					values.put("Admin_Client", "");
					Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{ DID_str },mContext,false,values,"tbPRC_TID");
					Return2 = "Unlock_OK";	
				}
		    }else if(data_byte[GlobalVar.MimeType.length()+3] == new byte[]{0x0E}[0]){
		    	String SQL1 = "Delete FROM tbPRC_TID where DID_Str= '"+String.valueOf(DID_str).replace("'", "''")+"'";
				Infos.singleton().W_db_Open("Delete",SQL1,null,mContext,false,null,"");
				String SQL2 = "Delete FROM tbClientList where DID_Str= '"+String.valueOf(DID_str).replace("'", "''")+"'";
				Infos.singleton().W_db_Open("Delete",SQL2,null,mContext,false,null,"");
				String SQL3 = "Delete FROM tbDeviceList where DID_Str= '"+String.valueOf(DID_str).replace("'", "''")+"'";
				Infos.singleton().W_db_Open("Delete",SQL3,null,mContext,false,null,"");
				Return2 = "Delete_Client";
				NotificationMM.NotificationShow("Denounce", DID_str, Infos.singleton(mContext).getLockNameByDID(DID_str), "", mContext);
		    }else if(data_byte[GlobalVar.MimeType.length()+3] == new byte[]{0x09}[0]){
				// Status 0x09 stores the MyHandler instance in QuaretorMain_1.mMsg, posts message
				// 99 to it and returns null.
				Message message = new Message();
				message.what = 99;
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				QuaretorMain_1.mMsg.sendMessage(message);
		    }
		}
		return Return2 ;
	}
	
	//************************* Update *****************************//
	public static byte[] UpdateAccessDataIn(byte[] ACLdata,byte[] otpdata ,String DID_Str , Context mContext) throws IOException{						
		// The OTP data and DID build the code-lock update frame, which is wrapped as NDEF and
		// sent, and the tag's reply is returned.
		byte[] Return = IsoDep_Access.TransceiveTag(IsoDep_Access.Wrap_NDEF(IsoDep_Interface.IsoDep_PRC_UpdateTap_CodeLock(otpdata,DID_Str,mContext)));			
		return Return;
	}
	/**
	 * UpdateFlag is cleared for the DID before the reply is checked, so the flag is cleared and
	 * Unlock_OK is returned for any reply. The admin lock name is read only for command 0x04 with
	 * 0x06 or 0x0A and status 0x00 or 0x06.
	 */
	public static String Update_Finish(byte[] data_byte ,String DID_str , Context mContext) { 	
		// Clear the update flag
		ContentValues values = new ContentValues();
		values.clear();
		values.put("UpdateFlag", "");
		String Condition = "DID_Str=?";
		Infos.singleton().W_db_Open("Update",Condition,new String[]{DID_str},mContext,false,values,"tbPRC_TID");
		
		if(data_byte[GlobalVar.MimeType.length()+4] == 0x04 && (data_byte[GlobalVar.MimeType.length()+5] == 0x06 || data_byte[GlobalVar.MimeType.length()+5] == 0x0A) &&(data_byte[GlobalVar.MimeType.length()+3] == 0x00|| data_byte[GlobalVar.MimeType.length()+3] == 0x06)){		
					API_General_Fun.GetAdminLockNM(data_byte,DID_str,mContext,false,true,"","");			
		}
		return "Unlock_OK";		
	}

	//************************* Suspend *****************************//
		public static byte[] Suspend_IN(byte[] WrapData , String DID_str ,byte[] TID ,boolean isGroup){
			// Builds the suspend frame for the DID and TID, for a group or a single client, wraps
			// it as NDEF and returns the tag's reply; a wrap encoding error is logged.
			byte[] Data_Gather = IsoDep_Interface.Suspend_Client(WrapData, DID_str, TID,isGroup);
			byte[] Data_byte = null;
			try {
				Data_byte = IsoDep_Access.Wrap_NDEF(Data_Gather);
			} catch (UnsupportedEncodingException e) {
				new LogException(e) ;
			}
			Data_byte = IsoDep_Access.TransceiveTag(Data_byte);				
			return Data_byte;       	
		}
}
