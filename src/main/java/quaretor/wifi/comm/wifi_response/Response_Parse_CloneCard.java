/*
 * Handles a lock's reply to a clone-card request. It reads a fixed 35-byte layout: header, lock
 * sequence, FID byte, timestamp, return code, 2-byte user ID and 16-byte serial. It then checks
 * that the serial is stored as a KnownCard client of this DID. On status "00" it writes the user
 * ID into the client and delete-list rows keyed by that serial. An unresolved sequence/FID or an
 * unknown serial leaves the database unchanged.
 */
package quaretor.wifi.comm.wifi_response;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Response_Parse_CloneCard {
	private static final int len_Header = 4;
	private static final int len_LockSEQ = 4, len_FID = 1, len_Timestamp = 4, len_RET = 4, len_UserID = 2, len_SN = 16;

	
	public static void Response_Pasrse(String Status_Str, String DID_Str, byte[] get_data, Context mContext) {
		int index_send = 0;
		// The minimum is 4+4+1+4+4+2+16 = 35 bytes; any bytes past that are ignored.
		if(get_data == null || get_data.length < len_Header + len_LockSEQ + len_FID + len_Timestamp + len_RET + len_UserID + len_SN)
			return;
		byte[] Header_Byte = new byte[len_Header];
		byte[] LockSEQ_byte = new byte[len_LockSEQ];
		byte[] FID_Byte = new byte[len_FID];
		byte[] TimeStampe_byte = new byte[len_Timestamp];
		byte[] RET_Byte = new byte[len_RET];
		byte[] UserID_Byte = new byte[len_UserID];
		byte[] SN_Byte = new byte[len_SN];
		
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
		
		UserID_Byte[0] = get_data[index_send];
		index_send = index_send + 1;
		UserID_Byte[1] = get_data[index_send];
		index_send = index_send + 1;
		// Two zero bytes go in front of the 2-byte user ID so the 4-byte converter can read it;
		// the hex string kept alongside is what gets stored.
		byte[] UserID = new byte[4];
		UserID[0] = 0;UserID[1] = 0;UserID[2] = UserID_Byte[0];UserID[3] = UserID_Byte[1];
		int UserID_int = (int) String_Byte.BytesToInt(UserID);
		String UserID_Str = String_Byte.bytArrayToHex(UserID_Byte);
		
		for(int i=0;i<len_SN;i++)
		{
			SN_Byte[i] = get_data[index_send];
			index_send = index_send + 1;
		}
		// The serial's hex form is the FID_Str key for the lookup and for both updates below.
		String SN_Str = String_Byte.bytArrayToHex(SN_Byte);
				
		String FID_Str = Infos.singleton().getFID_fromWifiComm(DID_Str, LockSEQ_int, String_Byte.bytArrayToHex(FID_Byte));
		// This is checked before the serial lookup, so an unmatched sequence/FID returns without
		// any database access.
		if(FID_Str.equals(""))
		{
			return;
		}
		boolean SN_available = false;
			// Only KnownCard rows for this DID count, and the returned value must also equal
			// SN_Str; a null value leaves SN_available false.
			Cursor c = Infos.singleton().W_db_Open("Run", "SELECT FID_Str "
					+ "FROM tbClientList "
					+ "where ClientStatus='KnownCard' and DID_Str= ? and FID_Str= ?", new String[]{DID_Str, SN_Str}, mContext, true,null, "");
			if(c.getCount()>0)
			{
				c.moveToFirst();
				String ffid = c.getString(0);
				if(ffid!=null)
					if(ffid.equals(SN_Str))
						SN_available = true;
		}
	    else{
	    	SN_available = false; 
	    	}
		c.close();
		if(SN_available==true)
		{
			
			// Only status "00" writes; "09" and every other status leave the rows as they are.
			if(Status_Str.equals("00"))
			{
				ContentValues cv = new ContentValues();
				cv.put("UserID", UserID_Byte);
				cv.put("SN_Str", UserID_Str);
				// ClientStatus becomes "1" only for a non-zero user ID; bytes 00 00 give "0000",
				// and the status is left as it was.
				if(!UserID_Str.equals("00") && !UserID_Str.equals("0000"))
					cv.put("ClientStatus", "1");
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,SN_Str}, mContext, false,cv, "tbClientList");
				
				cv = new ContentValues();
				cv.put("SN_Str", UserID_Str);
				Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str,SN_Str}, mContext, false,cv, "tbDeleteList");
			}
			else if(Status_Str.equals("09"))
			{
			}
		}
	
	}
		
}
