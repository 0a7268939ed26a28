package com.melrato.quaretor.data_handle;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import nfc.api.API_ClientUserNM_Sync;
import nfc.api.IsoDep_Access;
import nfc.api.general_fun.LogException;

/**
 * The rename frames for the BLE session: the same records the NFC path writes
 * (API_ClientUserNM_Sync), framed for BLE. BLE_UpdateData handles the lock's reply.
 */
public class a_ChangeName {

	public static byte[] Admin_ChangeNM(byte[] Device_ID, String DID_Str, Context context) {
		return BLE_Frame(API_ClientUserNM_Sync.ChangeNM_NDEF(Device_ID));
	}

	public static byte[] Admin_ChangeLockNM(byte[] Device_ID, String DID_Str, Context context) {
		return BLE_Frame(API_ClientUserNM_Sync.ChangeLockNM_NDEF(Device_ID));
	}

	private static byte[] BLE_Frame(byte[] NDEF_Bytes) {
		try {
			return IsoDep_Access.TransceiveTag(IsoDep_Access.Wrap_NDEF(NDEF_Bytes));
		} catch (UnsupportedEncodingException e) {
			new LogException(e);
			return null;
		}
	}
}
