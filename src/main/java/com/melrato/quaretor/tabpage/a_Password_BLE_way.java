/*
 * Builds an NDEF message carrying a password record for the lock identified by DIN, sends it
 * through IsoDep_Access.TransceiveTag and returns the response bytes.
 */
package com.melrato.quaretor.tabpage;

import android.content.Context;

import quaretor.wifi.comm.password_class;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class a_Password_BLE_way{
	
    public static password_class temp_Password;
    
	public static byte[] Password_BLE_In(password_class password, String DIN, Context context) {
	
		byte[] Pwd_byte = password.PWD;
		int Pwd_len = Pwd_byte.length;
		// UserNM is zero-padded to 16 bytes; a name longer than 16 bytes in the default charset
		// throws ArrayIndexOutOfBoundsException.
		byte[] UserNM_byte = new byte[16];
		byte[] UserNM_src = password.UserNM.getBytes();
		for (int i = 0; i < UserNM_src.length; i++) {
			UserNM_byte[i] = UserNM_src[i];
		}
		byte[] FID_byte = String_Byte.HextoByteArray(password.FID_Str);
		byte[] Access_byte = password.Access_Data;
		byte[] SN_byte = String_Byte.IntToBytes(Infos.singleton(context).getAddCommSN(DIN, 1));
		
		// SN(4) + FID(16) + Access(16) + PWD length(1) + PWD + UserNM length(1) + UserNM(16)
		int payload_len = Pwd_len + 38 + 16;
		// The 3 extra bytes are the inner header {5, 13, length} wrapped around data. With a
		// 6-byte password, payload_len is 60 and record_len is 63: the length byte sits at 36, PWD
		// at 37-42, the value 16 at 43 and UserNM at 44-59.
		int record_len = payload_len + 3;
		byte[] RTD = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, record_len);
		
		byte[] data = new byte[record_len - 3];
		for (int i = 0; i < 4; i++) {
			data[i] = SN_byte[i];
		}
		for (int i = 0; i < 16; i++) {
			data[i + 4] = FID_byte[i];
		}
		for (int i = 0; i < 16; i++) {
			data[i + 20] = Access_byte[i];
		}
		data[36] = (byte) Pwd_len;
		for (int i = 0; i < Pwd_byte.length; i++) {
			data[i + 37] = Pwd_byte[i];
		}
		data[Pwd_byte.length + 37] = (byte) 16;
		for (int i = 0; i < 16; i++) {
			data[i + 38 + Pwd_byte.length] = UserNM_byte[i];
		}
		
		//NDEF_Message
		byte[] ndefMessage = IsoDep_Access.NDEF_data(RTD,
				IsoDep_Access.NDEF_data(new byte[]{5, 13, BigInteger.valueOf(payload_len).toByteArray()[0]}, data));
		
		// The inner header's length byte is the first byte of payload_len's two's-complement form.
		// It equals payload_len up to 127, which allows passwords of up to 73 bytes; for example,
		// 60 gives 0x3C.
		byte[] applicationMessage = null;
		// On UnsupportedEncodingException the error is logged, and applicationMessage is still
		// null when it is passed to TransceiveTag.
		try {
			applicationMessage = IsoDep_Access.Wrap_NDEF(ndefMessage);
		} catch (UnsupportedEncodingException e) {
			new LogException(e);
		}
		
		return IsoDep_Access.TransceiveTag(applicationMessage);
	}
}
