/*
 * Builds a password record and sends it to the tag. The record holds a 4-byte serial, a 16-byte
 * FID, validity and AR bytes, the access data, the length-prefixed password and a 16-byte user
 * name. Password_BLE_In wraps it plainly under command 0x05 0x0D. Password_BLE_In_Encrypt pads it,
 * adds a CRC, AES-encrypts it under the DID key, puts Now_PCD in front and uses command 0x05 0x10.
 * Both add the mime type header, NDEF-wrap and transceive. In upload_mode they return the sent
 * frame, otherwise the reply.
 */
package com.melrato.quaretor.data_handle;

import android.content.Context;

import quaretor.wifi.comm.password_class;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class a_Password_BLE_way {
	public static password_class temp_Password;
	public static byte[] Password_BLE_In(password_class c_Password,String DID_Str,Context main_Context,boolean upload_mode){
		// Default validity bytes are 0xC8. AR_Type "1" sets both validity bytes to 0xCA and "2"
		// sets both AR bytes to 0x04. A null or other AR_Type keeps the defaults, because the
		// brace-less outer if guards the whole else-if chain.
		byte Valid_start=(byte)0xC8,Valid_end=(byte)0xC8,AR_start=0x00,AR_end=0x00;
		if (c_Password.AR_Type!=null)
		if (c_Password.AR_Type.equals("1")){
			Valid_start=(byte)0xCA;
			Valid_end=(byte)0xCA;
		}else if (c_Password.AR_Type.equals("2")){
			AR_start=0x04;
			AR_end=0x04;
		}
		
		byte[] AES_PWD,AES_UserNM;
		AES_PWD=c_Password.PWD;
		int AES_Pass_length=AES_PWD.length;
		// The user name is fitted to 16 bytes: longer names are cut, and "bob" becomes 3 bytes
		// followed by 13 zeros.
		AES_UserNM=new byte[16];
		byte[] UserNM=c_Password.UserNM.getBytes();
		for (int c=0;c<UserNM.length && c<AES_UserNM.length;c++){
			AES_UserNM[c]=UserNM[c];
		}
		// FID_Str must decode to at least 16 bytes for the copy below.
		byte[] FID_UID=String_Byte.HextoByteArray(c_Password.FID_Str);
		byte[] Access_byte=c_Password.Access_Data;
		// 26 covers the serial, FID, four flag bytes and two length bytes, 16 is the user name and
		// 3 is the command header. With 4 access bytes and a 6-byte password, the body is 52 bytes
		// and the length passed on is 55.
		int PWD_part_length=26+Access_byte.length+AES_PWD.length+16+3;
		byte[] now_sSN=String_Byte.IntToBytes(Infos.singleton(main_Context).getAddCommSN(DID_Str, 1));
		
		byte[] mimeTypePrecode=MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,PWD_part_length);
		byte[] Final_Array = new byte[PWD_part_length-3];

		
		for (int i=0;i<4;i++){
			 Final_Array[i] = now_sSN[i];
		}
		
		for (int i=0;i<16;i++){
			 Final_Array[i+4] = FID_UID[i];
		}
		Final_Array[4+16] = Valid_start;
		Final_Array[4+17] = Valid_end;
		Final_Array[4+18]=AR_start;
		Final_Array[4+19]=AR_end;
		for (int i=0;i<Access_byte.length;i++){
			 Final_Array[i+4+20] =Access_byte[i];
		}
		Final_Array[4+20+Access_byte.length] =(byte)AES_Pass_length;
		for (int i=0;i<AES_PWD.length;i++){
			 Final_Array[i+4+21+Access_byte.length] =AES_PWD[i];
		}
		Final_Array[4+21+AES_PWD.length+Access_byte.length] =(byte)AES_UserNM.length;
		for (int i=0;i<AES_UserNM.length;i++){
			 Final_Array[i+4+22+Access_byte.length+AES_PWD.length] =AES_UserNM[i];
		}
		// For the 52-byte example, tt2 is the single byte 0x34.
		BigInteger bigint = BigInteger.valueOf( Access_byte.length+26+AES_PWD.length+AES_UserNM.length);
	    byte[] tt2 = bigint.toByteArray();
		Final_Array=IsoDep_Access.NDEF_data(new byte[]{(byte) 0x05,(byte) 0x0D,tt2[0]},Final_Array);
		Final_Array=IsoDep_Access.NDEF_data(mimeTypePrecode,Final_Array);
		byte[] tempa = null;
		try {
			tempa=IsoDep_Access.Wrap_NDEF(Final_Array);
		} catch (UnsupportedEncodingException e) {
			new LogException(e);
		}
		// The frame is sent even in upload_mode; only the return value differs.
		byte[] return_byte=IsoDep_Access.TransceiveTag(tempa);
		if (upload_mode){
			return tempa;
		}else{
			return return_byte;
		}
	}
	
	public static byte[] Password_BLE_In_Encrypt(byte[] Now_PCD,password_class c_Password,String DID_Str,Context main_Context,boolean 
			upload_mode){
		byte Valid_start=(byte)0xC8,Valid_end=(byte)0xC8,AR_start=0x00,AR_end=0x00;
		if (c_Password.AR_Type!=null)
		if (c_Password.AR_Type.equals("1")){
			Valid_start=(byte)0xCA;
			Valid_end=(byte)0xCA;
		}else if (c_Password.AR_Type.equals("2")){
			AR_start=0x04;
			AR_end=0x04;
		}
		
		byte[] AES_PWD,AES_UserNM;
		AES_PWD=c_Password.PWD;
		int AES_Pass_length=AES_PWD.length;
		AES_UserNM=new byte[16];
		byte[] UserNM=c_Password.UserNM.getBytes();
		for (int c=0;c<UserNM.length && c<AES_UserNM.length;c++){
			AES_UserNM[c]=UserNM[c];
		}
		byte[] FID_UID=String_Byte.HextoByteArray(c_Password.FID_Str);
		byte[] Access_byte=c_Password.Access_Data;
		// The extra 2 bytes are for the CRC appended after padding.
		int  content_length=26+Access_byte.length+AES_PWD.length+16+2;
		byte[] now_sSN=String_Byte.IntToBytes(Infos.singleton(main_Context).getAddCommSN(DID_Str, 1));
		
		// zero padding so that data plus the 2-byte CRC fills whole 16-byte AES blocks
		int Fill_len=0;
		// Fill_len is never 0: a length that is already a multiple of 16 adds a full 16-byte
		// block. With 4 access bytes and a 6-byte password, content_length is 54 and Fill_len is
		// 10, giving a 62-byte body and 64 bytes with the CRC.
		Fill_len=16-content_length%16;
		
		// Counts the 3-byte command header, the padded body with its CRC and Now_PCD.
		int Mime_length= content_length+3+2-2+(Fill_len)+Now_PCD.length;
		byte[] mimeTypePrecode=MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,Mime_length);
		byte[] Final_Array = new byte[content_length-2+(Fill_len)];
		byte[] CRC_array= new byte[Fill_len];

		for (int i=0;i<4;i++){
			 Final_Array[i] = now_sSN[i];
		}
		
		for (int i=0;i<16;i++){
			 Final_Array[i+4] = FID_UID[i];
		}
		Final_Array[4+16] = Valid_start;
		Final_Array[4+17] = Valid_end;
		Final_Array[4+18]=AR_start;
		Final_Array[4+19]=AR_end;
		for (int i=0;i<Access_byte.length;i++){
			 Final_Array[i+4+20] =Access_byte[i];
		}
		Final_Array[4+20+Access_byte.length] =(byte)AES_Pass_length;
		for (int i=0;i<AES_PWD.length;i++){
			 Final_Array[i+4+21+Access_byte.length] =AES_PWD[i];
		}
		Final_Array[4+21+AES_PWD.length+Access_byte.length] =(byte)AES_UserNM.length;
		for (int i=0;i<AES_UserNM.length;i++){
			 Final_Array[i+4+22+Access_byte.length+AES_PWD.length] =AES_UserNM[i];
		}
		for (int i=0;i<CRC_array.length;i++){
			 Final_Array[i+4+22+Access_byte.length+AES_PWD.length+AES_UserNM.length] =CRC_array[i];
		}
		// The 2-byte CRC covers the body and its padding, and is appended after them.
		byte[] Crc_byte =NDKactivity.CallCRC(Final_Array);
		byte[] Final_byte=new byte[Final_Array.length+2];
		for (int i=0;i<Final_Array.length;i++){
			Final_byte[i] = Final_Array[i];
		}
		for (int i=0;i<2;i++){
			Final_byte[i+Final_Array.length] = Crc_byte[i];
		}
		byte[] temp3=null;
		try {
			// If the key lookup or encryption throws, temp3 stays null and the allocation below
			// throws NullPointerException to the caller.
			byte[] AES_key=Infos.singleton().getDID_FID_Key(DID_Str);
			byte[] temp2=NDKactivity.CallAesEncrypt(Final_byte, AES_key);
			// The ciphertext is cut to the plaintext length, 64 bytes in the example.
			temp3=Arrays.copyOf(temp2, Final_byte.length);
			NDKactivity.CallAesDecrypt(AES_key, temp3);
		} catch (Exception e) {
			new LogException(e);
		}
		
		byte[] temp_byte= {};
		
		// Now_PCD fills the front, with 16 bytes kept for it ahead of the ciphertext.
		byte[] mergedArray2=new byte[temp3.length+16];
		
		for (int i=0;i<Now_PCD.length;i++){
			mergedArray2[i]=Now_PCD[i];
		}
		for (int i=0;i<temp3.length;i++){
			mergedArray2[i+Now_PCD.length]=temp3[i];
		}
		// Lengths of 128 to 255 encode as {0x00, n}, so index 1 is taken; smaller ones are a
		// single byte. 80 gives {0x50}, and 144 gives {0x00, 0x90}.
		byte[] AES_size_byte=BigInteger.valueOf( mergedArray2.length).toByteArray();
		if (AES_size_byte.length>1){
			temp_byte=new byte[]{(byte) 0x05,(byte) 0x10,AES_size_byte[1]};
		}else{
			temp_byte=new byte[]{(byte) 0x05,(byte) 0x10,AES_size_byte[0]};
		}
				         
		mergedArray2 = IsoDep_Access.NDEF_data(temp_byte,mergedArray2);
		
		mergedArray2 = IsoDep_Access.NDEF_data(mimeTypePrecode, mergedArray2);
		
		byte[] Send_byte=null;
		try {
			Send_byte = IsoDep_Access.Wrap_NDEF(mergedArray2);
		} catch (UnsupportedEncodingException e) {
			new LogException(e);
		}
		byte[] temp_byte2=IsoDep_Access.TransceiveTag(Send_byte);

		if (upload_mode){
			return Send_byte;
		}else{
			return temp_byte2;
		}
	}

}
