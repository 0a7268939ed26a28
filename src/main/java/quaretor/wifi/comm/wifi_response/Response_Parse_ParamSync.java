/*
 * Handles a lock's reply to a parameter sync. After 13 bytes of fixed fields it reads a one-byte
 * entry count and then that many 6-byte entries. For each entry with a zero flag under status
 * "00", the matching tbModalParam row for this DID has ParamSync cleared, but only if the sequence
 * and FID byte resolve to a stored FID.
 */
package quaretor.wifi.comm.wifi_response;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Response_Parse_ParamSync {
	private static final int len_Header = 4, len_LockSEQ = 4, len_FID = 1, len_Timestamp = 4, len_ParamID = 1, len_ParamValue = 4;

	
	public static void Response_Pasrse(String Status_Str, String DID_Str, byte[] get_data, Context mContext) {
		int index_send = 0;
		// 14 bytes cover the fixed fields plus the count byte; the entries themselves are bounded
		// by the check below.
		if(get_data == null || get_data.length < len_Header + len_LockSEQ + len_FID + len_Timestamp + 1)
			return;
		byte[] Header_Byte = new byte[len_Header];
		byte[] LockSEQ_byte = new byte[len_LockSEQ];
		byte[] FID_Byte = new byte[len_FID];
		byte[] TimeStampe_byte = new byte[len_Timestamp];
		byte[] ParamID_byte = new byte[len_ParamID];
		byte[] ParamValue_byte = new byte[len_ParamValue];
				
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
		
		int count = 0;
		// The count byte is signed, so 0x80 and above give a negative count, and the loop then
		// runs zero times.
		count = (int)get_data[index_send];
		index_send = index_send + 1;
		// This rejects a count that would need more bytes than remain: with 26 bytes and the index
		// at 14, (26-14)/6 allows at most 2 entries.
		if(count > (get_data.length - index_send) / (len_ParamID + 1 + len_ParamValue))
			return;

		// each entry: ParamID (1 byte), flag (1 byte), value (4 bytes)
		for(int i=0;i<count;i++)
		{
			ParamID_byte[0] = get_data[index_send];
			index_send = index_send + 1;
			String ParamID_Str = String_Byte.bytArrayToHex(ParamID_byte);
			
			int param_int = (int)get_data[index_send];
			index_send = index_send + 1;
			
			for(int j=0;j<4;j++)
			{
				ParamValue_byte[j] = get_data[index_send];
				index_send = index_send + 1;
			}
			
			// The lookup uses only values fixed before the loop; when it comes back empty, entries
			// are still read but nothing is updated.
			String FID_Str = Infos.singleton().getFID_fromWifiComm(DID_Str,LockSEQ_int,String_Byte.bytArrayToHex(FID_Byte));
			if(!FID_Str.equals("")){//check FID exist
			// A non-zero flag, or any status other than "00", leaves the parameter marked for
			// sync.
			if(Status_Str.equals("00") && param_int==0)
			{
				ContentValues cv = new ContentValues();
				cv.put("ParamSync", "0");						
				Infos.singleton().W_db_Open("Update", "DID_Str=? and ParamID_Str= ?", new String[]{DID_Str,ParamID_Str}, mContext, false,cv, "tbModalParam");
			}
			}
		}	
	}
		
	
}
