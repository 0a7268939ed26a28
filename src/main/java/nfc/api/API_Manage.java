/*
 * Sends lock commands over IsoDep and turns the replies into byte results or status strings.
 * Authentication goes through IsoDep_Interface, then clears flag bits in the returned status byte.
 * Abort builds its own two-frame write and checks the reply against a fixed status word. Outcomes
 * are also left in the shared GlobalVar.ErrorStatus and MyApp.NowState, so callers can read them
 * after a call.
 */
package nfc.api;

import android.content.Context;
import android.nfc.tech.IsoDep;

import com.melrato.ble.quaretor.MyApp;

import java.util.Arrays;

import nfc.api.general_fun.LogException;

public class API_Manage {
	public  static String Reboot_State = "";

	/*==================================================
	 * SendAuthenticate : 
	 * Manages the communication protocol of unlocking door.
	 * Returns null on failure.
	 *==================================================
	 */
	public static byte[] SendAuthenticate(IsoDep tag, boolean IsSuspend, byte[] ui_bDID, Context mContext) throws Exception {
		byte[] receivedArray = null;
		try {
			receivedArray = IsoDep_Interface.Auth_Out(tag, IsSuspend, ui_bDID, mContext);
			// The status byte sits at index 3 plus the MIME type length. Mask 63 clears bits 7 and
			// 6, so 0xFF becomes 0x3F.
			receivedArray[3+GlobalVar.MimeType.length()] = (byte) (receivedArray[3+GlobalVar.MimeType.length()] & 63);//To remove PRC flag
			// Mask 223 then clears bit 5, so 0x3F becomes 0x1F. A null or too-short reply throws,
			// and the catch turns that into a null return.
			receivedArray[3+GlobalVar.MimeType.length()] = (byte) (receivedArray[3+GlobalVar.MimeType.length()] & 223);//To remove KS flag
		} catch (Exception e) {
			new LogException(e, "SendAuthenticate");
			receivedArray = null;
		}
		return receivedArray;
	}

	/*==================================================
	 * API_Client_IPA : 
	 * Manages the communication protocol of IPA process.
	 *==================================================
	 */
	public static String API_Client_IPA(byte[] NewAppKey, byte[] NewOriginalCode, final Context mContext) throws Exception {
		// Any result other than "OK" returns whatever ErrorStatus the IPA step left behind.
		if(IPAProcess.Client_IPAPro(NewAppKey, NewOriginalCode, mContext).equals("OK"))
			return "IPA_Finish";
		else
			return GlobalVar.ErrorStatus;
	}


	/*==================================================
	 * AuthAbort: Aborts the authentication in progress.
	 * 
	 * Input : NA
	 * Output :
	 * 	""			: Execute success.
	 * 	Unlock_Fail	: Fail to Abort.
	 * 	ComError	: Communication error.
	 *==================================================
	 */
	public static String AuthAbort() throws Exception {
		String VerifyStatus_Abort;
		try {
			byte[] AbortMsgByte = {2, 5};
			AbortMsgByte = IsoDep_Interface.NoData_Combine(AbortMsgByte);
			byte[] Abort_Msg = IsoDep_Access.Wrap_NDEF(AbortMsgByte);
			// 0x90 0x00 is the ISO 7816 success status word, expected from the second exchange.
			byte[] DataState = new byte[] { (byte) 0x90, (byte) 0x00 };	
			IsoDep_Access.TransceiveTag(GlobalVar.myCard, Abort_Msg, "AuthAbort_Write", "write");
			Abort_Msg = IsoDep_Access.Wrap_NDEF_2nd(AbortMsgByte);
			byte[] rba_backMsg = IsoDep_Access.TransceiveTag(GlobalVar.myCard, Abort_Msg, "AuthAbort_Write", "");	
			
			// Cleared before the check, so a successful abort returns an empty string.
			GlobalVar.ErrorStatus = "";
			if (Arrays.equals(rba_backMsg, DataState)) {
				MyApp.NowState = "";
			} else {
				GlobalVar.ErrorStatus = "Unlock_Fail";
			}
			GlobalVar.myCard.close();
			VerifyStatus_Abort = GlobalVar.ErrorStatus;
		} catch (Exception e) {
			new LogException(e, "AuthAbort()");
			// A failing close is ignored so the original error still gets reported. An ErrorStatus
			// set before the failure is kept, otherwise ComError is used.
			try { GlobalVar.myCard.close(); } catch (Exception ce) { }
			if (GlobalVar.ErrorStatus.equals(""))
				GlobalVar.ErrorStatus = "ComError";
			VerifyStatus_Abort = GlobalVar.ErrorStatus;
		}
		return VerifyStatus_Abort;
	}
}
