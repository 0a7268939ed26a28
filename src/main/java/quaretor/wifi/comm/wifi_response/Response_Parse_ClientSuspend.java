/*
 * Parses a lock's reply to a client-suspend request and, on status "00" or "07", clears the
 * client's pending suspend flag. The reply is read at fixed offsets: a 4-byte header, a 4-byte
 * lock sequence, a 1-byte FID, a 4-byte timestamp and a 4-byte return code. The device-level flag
 * is cleared only once no client of this DID still waits for suspend sync.
 */
package quaretor.wifi.comm.wifi_response;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Response_Parse_ClientSuspend {
	
	private static final int len_Header = 4, len_LockSEQ = 4, len_FID = 1, len_Time = 4, len_RET = 4;
	
	public static void Response_Pasrse(String Status_Str, String DID_Str, byte[] get_data, Context mContext) {
		int index_send = 0;
		// At least 4+4+1+4+4 = 17 bytes are needed; null or shorter data returns silently, so
		// every fixed-offset read below stays in bounds.
		if(get_data == null || get_data.length < len_Header + len_LockSEQ + len_FID + len_Time + len_RET)
			return;
		byte[] Header_Byte = new byte[len_Header];
		byte[] LockSEQ_byte = new byte[len_LockSEQ];
		byte[] FID_Byte = new byte[len_FID];
		byte[] TimeStampe_byte = new byte[len_Time];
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
		
		for(int i=0;i<len_Time;i++)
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
		
		// An empty result means the lock sequence and FID byte match no stored client, and the
		// reply is ignored.
		String FID_Str = Infos.singleton().getFID_fromWifiComm(DID_Str,LockSEQ_int,String_Byte.bytArrayToHex(FID_Byte));
		if(!FID_Str.equals("")){//check FID exist
			if(Status_Str.equals("00") || Status_Str.equals("07"))
			{
				String sql = "select SuspendSync from tbClientList where SuspendSync='1' and DID_Str= ?";//check is there device need to sync
				ContentValues cv = new ContentValues();
				cv.put("SuspendSync", "0");
				// This update must run before the query below; otherwise the client just
				// acknowledged would still be counted as pending.
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, mContext, false,cv, "tbClientList");
				
				Cursor c = Infos.singleton().W_db_Open("Run", sql, new String[]{DID_Str}, mContext, true,null, "");
				c.moveToFirst();
				// Zero rows means no client of this DID still has SuspendSync '1', so the device
				// row is cleared as well.
				if(c.getCount()==0)
				{
					cv = new ContentValues();
					cv.put("SuspendSync", "0");
					Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,FID_Str}, mContext, false,cv, "tbDeviceList");
				}
				c.close();
			}
		}
	}
}
