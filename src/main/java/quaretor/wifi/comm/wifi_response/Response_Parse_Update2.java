/*
 * Handles a lock's reply to an access-right update. It reads the 17-byte fixed layout and resolves
 * the lock sequence and FID byte to a stored FID. On status "00" or "07" it clears AccessSync on
 * the client row and Access_Sync on its access-right row. Code locks use the 4-byte access-right
 * table and all other locks use the regular one.
 */
package quaretor.wifi.comm.wifi_response;

import android.content.ContentValues;
import android.content.Context;

import quaretor.server.xml.ParamConvert;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Response_Parse_Update2 {
	private static final int len_Header = 4;
	private static final int len_LockSEQ = 4, len_FID = 1, len_Timestamp = 4, len_RET = 4;

	
	public static void Response_Pasrse(String Status_Str, String DID_Str, byte[] get_data, Context mContext) {
		int index_send = 0;
		// At least 17 bytes (4+4+1+4+4) are required; anything shorter returns before reading.
		if(get_data == null || get_data.length < len_Header + len_LockSEQ + len_FID + len_Timestamp + len_RET)
			return;
		byte[] Header_Byte = new byte[len_Header];
		byte[] LockSEQ_byte = new byte[len_LockSEQ];
		byte[] FID_Byte = new byte[len_FID];
		byte[] TimeStampe_byte = new byte[len_Timestamp];
		byte[] RET_Byte = new byte[len_RET];
		
		for(int i=0;i<len_Header;i++)
		{
			Header_Byte[i] = get_data[index_send];
			index_send = index_send + 1;
		}
		
		for(int i=0;i<len_LockSEQ;i++)
		{
			LockSEQ_byte[i] = get_data[index_send];
			index_send = index_send + 1;
		}
		byte[] LockSEQ = new byte[4];
		LockSEQ[0] = LockSEQ_byte[0];LockSEQ[1] = LockSEQ_byte[1];LockSEQ[2] = LockSEQ_byte[2];LockSEQ[3] = LockSEQ_byte[3];
		int LockSEQ_int = (int) String_Byte.BytesToInt(LockSEQ);
		
		FID_Byte[0] = get_data[index_send];
		index_send = index_send + 1;
		
		for(int i=0;i<len_Timestamp;i++)
		{
			TimeStampe_byte[i] = get_data[index_send];
			index_send = index_send + 1;
		}
		
		for(int i=0;i<len_RET;i++)
		{
			RET_Byte[i] = get_data[index_send];
			index_send = index_send + 1;
		}
		byte[] RET = new byte[4];
		RET[0] = RET_Byte[0];RET[1] = RET_Byte[1];RET[2] = RET_Byte[2];RET[3] = RET_Byte[3];
		int RET_int = (int) String_Byte.BytesToInt(RET);
		
		String FID_Str = Infos.singleton().getFID_fromWifiComm(DID_Str, LockSEQ_int, String_Byte.bytArrayToHex(FID_Byte));
		// An empty FID means the sequence and FID byte match no stored client, and no flag is
		// cleared.
		if(!FID_Str.equals("")){
			if(Status_Str.equals("00") || Status_Str.equals("07"))
			{
				ContentValues cv = new ContentValues();
				cv.put("AccessSync", "0");
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, mContext, false,cv, "tbClientList");
				
				// A fresh ContentValues keeps the AccessSync column from the first update out of
				// the access-right update, whose column is Access_Sync.
				cv = new ContentValues();
				if(new ParamConvert(mContext).IsCodeLock(DID_Str))
				{
					cv.put("Access_Sync", "0");						
					Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, mContext, false,cv, "tbAccessRight_4byte");
				}
				else
				{
					cv.put("Access_Sync", "0");
					Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, mContext, false,cv, "tbAccessRight");
				}
			}
	
		}
	}
}
