/*
 * Runs a property exchange with the card held in GlobalVar.myCard over IsoDep. A request built by
 * a_API_SetProperty is written as two wrapped NDEF parts, and then the reply is read by first
 * fetching its length and then its data. GetProperty hands that reply to
 * a_API_SetProperty.GetProperty_Result and returns the parsed list. SetProperty performs the same
 * exchange. Both need GlobalVar.myCard to hold the connected tag already.
 */
package nfc.api;

import android.content.Context;

import com.melrato.quaretor.data_handle.a_API_SetProperty;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import nfc.api.general_fun.LogException;

public class API_SetProperty {

	   public static ArrayList<byte[]> GetProperty(String DID_Str, boolean SetDID_Left, String SerialNum, Context mmContext){
		   // The request is built with the fixed arguments false and "TID_Left".
		   // GetProperty_Result below is given the same two values, so building and parsing agree.
		   byte[] Wrap=a_API_SetProperty.GetProperty(DID_Str, false, "TID_Left", mmContext,true);
		   byte[] WrapNDEF=null;
			// If wrapping throws, the exception is only logged, and WrapNDEF is still null when it
			// is handed to TransceiveTag.
			try {
				WrapNDEF = IsoDep_Access.Wrap_NDEF(Wrap);
			} catch (UnsupportedEncodingException e2) {
				new LogException(e2);
			}
		   IsoDep_Access.TransceiveTag(GlobalVar.myCard, WrapNDEF, "GetProperty_Write","write");
		   // The second wrapped part of the same request is sent right after the first write and
		   // before any read.
		   byte[] Wrap_2nd=IsoDep_Access.Wrap_NDEF_2nd(Wrap);
		   IsoDep_Access.TransceiveTag(GlobalVar.myCard, Wrap_2nd, "GetProperty_Write","");
		   //讀Length
	       byte[] cmdbyte=IsoDep_Access.Read_NDEF_Len();
	       byte[] Readdata=IsoDep_Access.TransceiveTag(GlobalVar.myCard, cmdbyte, "GetProperty_Read","");
	       // The reply length is a single byte, taken from index 1 of the length-read response.
	       byte[] Data_Len={Readdata[1]};
	       //讀Data
	       byte[] cmd=IsoDep_Access.Read_NDEF_Data(Data_Len);
	       Readdata=IsoDep_Access.TransceiveTag(GlobalVar.myCard, cmd, "GetProperty_Read","");
	       //解析Data
	       return a_API_SetProperty.GetProperty_Result(Readdata, DID_Str, false, "TID_Left", mmContext);
	   }
	    
	   public static void SetProperty(String DID_Str, Context mmContext){	   
		   //寫入動作
		   byte[] Wrap=a_API_SetProperty.SetProperty(DID_Str, mmContext,true);
		   byte[] WrapNDEF=null;
			try {
				WrapNDEF = IsoDep_Access.Wrap_NDEF(Wrap);
			} catch (UnsupportedEncodingException e2) {
				new LogException(e2);
			}
		   IsoDep_Access.TransceiveTag(GlobalVar.myCard, WrapNDEF, "SetProperty_Write","write");
		   byte[] Wrap_2nd=IsoDep_Access.Wrap_NDEF_2nd(Wrap);
		   IsoDep_Access.TransceiveTag(GlobalVar.myCard, Wrap_2nd, "GetProperty_Write","");
		   //讀Length
	       byte[] cmdbyte=IsoDep_Access.Read_NDEF_Len();
	       byte[] Readdata=IsoDep_Access.TransceiveTag(GlobalVar.myCard, cmdbyte, "SetProperty_Read","");
	       byte[] Data_Len={Readdata[1]};
	       //讀Data
	       byte[] cmd=IsoDep_Access.Read_NDEF_Data(Data_Len);
	       Readdata=IsoDep_Access.TransceiveTag(GlobalVar.myCard, cmd, "SetProperty_Read","");
	   }
}
