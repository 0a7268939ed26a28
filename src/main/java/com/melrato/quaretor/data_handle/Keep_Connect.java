/*
 * Builds 6-byte keep-connect frames, each stamped with a rolling sequence number taken from the
 * shared DataSN counter.
 */
package com.melrato.quaretor.data_handle;

import nfc.api.GlobalVar;

public class Keep_Connect {
	public static int DataSN;
	/** 準備呼叫SendKeepConnect_Request */
	public static byte[] KeepConnect_In() throws Exception{			
	      return SendKeepConnect_Request();
	}
	/** 傳出 KeepConnect 開始交易 */
	public static byte[] SendKeepConnect_Request() throws Exception{
		byte[] Data_byte = new byte[6];
		Data_byte[0] = (byte) 0x80;	
		Data_byte[1] =  GlobalVar.Protocol_Version[1];		
		Data_byte[2] =  0x02;
		Data_byte[3] =  0x10;		
		Data_byte[4] =  0x01;		
		// DataSN is truncated to its low byte, so 255 gives 0xFF and 256 gives 0x00, and it is
		// incremented after each frame.
		Data_byte[5] =  (byte)DataSN; 	
		DataSN++;
		return Data_byte;       	
	}
}
