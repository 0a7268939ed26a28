package com.melrato.quaretor.data_handle;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.IdoDep_Interface;
import nfc.api.general_fun.LogException;

public class a_PRC_GetTID {
	public static byte[] GetTID_DataIN(byte[] PRC_byte){
		try {
			return IdoDep_Access.TransceiveTag(IdoDep_Access.Wrap_NDEF(IdoDep_Interface.IsoDep_PRC_TID(PRC_byte)));
		} catch (Exception e) {
			new LogException(e);
			return null;
		}
	}
	
	public static byte[] GetTID_FinishDataIn(byte[] GetResponse){
		byte[] now_DataIN=null;
		if (GetResponse[GlobalVar.MimeType.length()+3]!=0x01){
			byte[] NDEF_content=new byte[]{};
			byte[] Final_DataIN=IdoDep_Interface.NoData_Combine(NDEF_content);
			byte[] Send_byte=null;
			try {
				Send_byte=IdoDep_Access.Wrap_NDEF(Final_DataIN);
			} catch (UnsupportedEncodingException e) {
				new LogException(e);
			}
			now_DataIN=IdoDep_Access.TransceiveTag(Send_byte);
		}
		return now_DataIN;	
	}
	
	public static String GetTID_Result(byte[] GetByte,byte[] Key,Context main_Context){
		String result="";
		try {
			IdoDep_Interface.PRC_Response(GetByte,true,Key,main_Context);	
			
		} catch (Exception e) {
			new LogException(e);
		}
		
		return result;
	}
}
