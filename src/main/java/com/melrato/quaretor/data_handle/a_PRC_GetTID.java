/*
 * Runs a PRC exchange with the tag. GetTID_DataIN wraps and sends the request, GetTID_FinishDataIn
 * sends an empty follow-up frame when the reply needs one, and GetTID_Result passes the reply to
 * PRC_Response.
 */
package com.melrato.quaretor.data_handle;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.IsoDep_Interface;
import nfc.api.general_fun.LogException;

public class a_PRC_GetTID {
	public static byte[] GetTID_DataIN(byte[] PRC_byte){
		try {
			return IsoDep_Access.TransceiveTag(IsoDep_Access.Wrap_NDEF(IsoDep_Interface.IsoDep_PRC_TID(PRC_byte)));
		} catch (Exception e) {
			new LogException(e);
			return null;
		}
	}
	
	public static byte[] GetTID_FinishDataIn(byte[] GetResponse){
		byte[] now_DataIN=null;
		// The reply byte three past the mime type length decides; 0x01 means nothing is sent and
		// null is returned.
		if (GetResponse[GlobalVar.MimeType.length()+3]!=0x01){
			byte[] NDEF_content=new byte[]{};
			byte[] Final_DataIN=IsoDep_Interface.NoData_Combine(NDEF_content);
			byte[] Send_byte=null;
			try {
				Send_byte=IsoDep_Access.Wrap_NDEF(Final_DataIN);
			} catch (UnsupportedEncodingException e) {
				new LogException(e);
			}
			now_DataIN=IsoDep_Access.TransceiveTag(Send_byte);
		}
		return now_DataIN;	
	}
	
	public static String GetTID_Result(byte[] GetByte,byte[] Key,Context main_Context){
		String result="";
		try {
			IsoDep_Interface.PRC_Response(GetByte,true,Key,main_Context);	
			
		} catch (Exception e) {
			new LogException(e);
		}
		
		// result is never reassigned, so this always returns an empty string; the work happens
		// inside PRC_Response.
		return result;
	}
}
