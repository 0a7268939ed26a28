package mfg.quaretor.pairing_request.nfc.rs;

import java.math.BigInteger;

import nfc.api.API_DB_Check_Write;
import nfc.api.API_SHA204;
import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;

public class PairingIN {

	/**
	 * Builds the request body: user at 0-15, lock at 16-31, FID at 32-47, time at 48-51, use at
	 * 52-67, key seed at 68-83, the caller's random code at 84-99, DID_FID_Key at 100-101, name
	 * length at 102 and the name from 103. A 4-byte name gives a 107-byte body.
	 */
	public static byte[] PairingIn_Data(byte[] UserNM, byte[] LockNM, byte[] UseNM, byte[] DID_FID_Key, byte[] MfgName, byte[] OriginalCode) throws Exception{
		byte[] byleRandomKey	= new byte[16];
		
		long NewTime				= System.currentTimeMillis();			
		byte[] newTime  			= String_Byte.IntToBytes((int)(NewTime/1000));

		// This is the body length of 103 plus the name, plus the 3-byte header 15,1,length.
		int sum_strMimeType			= 106+MfgName.length;

		byte[] bb					= MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, sum_strMimeType);
		// The caller keeps this code: the lock's answer is decrypted with it.
		byleRandomKey				= OriginalCode;	
		BigInteger bigintNL 		= BigInteger.valueOf(MfgName.length);				
		
		int master					= 0;		
		byte[] PairingIn_DATA		= new byte[sum_strMimeType-3];

		for (int i=0;i<16; i++){
			PairingIn_DATA[i+master] = UserNM[i];
		}
		master +=16;
		for (int i=0;i<16; i++){
			PairingIn_DATA[i+master] = LockNM[i];
		}
		master +=16;
		for (int i=0;i<16; i++){
			PairingIn_DATA[i+master] = API_DB_Check_Write.FID[i];
		}
		master +=16;		
		for (int i=0;i<4; i++){
			PairingIn_DATA[i+master] = newTime[i];
		}
		master +=4;
		for (int i=0;i<16; i++){
			PairingIn_DATA[i+master] = UseNM[i];
		}
		master +=16;		
		for (int i=0;i<16; i++){
			PairingIn_DATA[i+master] =API_SHA204.App_Key_Seed[i];
		}
		master +=16;
		for (int i=0;i<16; i++){
			PairingIn_DATA[i+master] =byleRandomKey[i];   
		}

		
		master +=16;

		for (int i=0;i<2; i++){
			PairingIn_DATA[i+master] =DID_FID_Key[i];
		}
		master += 2;
		PairingIn_DATA[master]		= bigintNL.toByteArray()[0];      //mfg_len
		master += 1;
		for (int i=0;i<MfgName.length; i++){
			PairingIn_DATA[i+master] =MfgName[i];
		}
		int length					= MfgName.length+103;
		BigInteger bigNL 			= BigInteger.valueOf(length);     		
		// The length fits one byte only up to 127, so names can be at most 24 bytes. From 128 on,
		// toByteArray starts with a 0x00 sign byte.
		byte[] C_PairingIn_DATA		= {15, (byte)1, bigNL.toByteArray()[0]};

		C_PairingIn_DATA			= IsoDep_Access.NDEF_data(C_PairingIn_DATA, PairingIn_DATA);
		return 	C_PairingIn_DATA	= IsoDep_Access.NDEF_data(bb, C_PairingIn_DATA);    	
	}
}
