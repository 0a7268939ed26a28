/*
 * Handles a lock's reply to a password request, using the same 35-byte layout as the clone-card
 * reply. If the sequence and FID byte resolve to a stored FID, status "00" writes the user ID into
 * the tbClientList and tbDeleteList rows keyed by the serial. Status "09" instead looks up the
 * pending Wi-Fi request for this sequence and DID and deletes that client and its access rights.
 * Any other status, or an unresolved FID, changes nothing.
 */
package quaretor.wifi.comm.wifi_response;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class Response_Parse_Password2 {
	private static final int len_Header = 4;
	private static final int len_LockSEQ = 4, len_FID = 1, len_Timestamp = 4, len_RET = 4, len_UserID = 2, len_SN = 16;

	
	public static void Response_Pasrse(String Status_Str, String DID_Str, byte[] get_data, Context mContext) {
		int index_send = 0;
		// The minimum is 35 bytes (4+4+1+4+4+2+16); null or shorter data returns before any read.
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
		byte[] UserID = new byte[4];
		// Two zero bytes go in front of the 2-byte user ID so the 4-byte converter can read it;
		// the hex form is what gets stored.
		UserID[0] = 0;UserID[1] = 0;UserID[2] = UserID_Byte[0];UserID[3] = UserID_Byte[1];
		int UserID_int = (int) String_Byte.BytesToInt(UserID);
		String UserID_Str = String_Byte.bytArrayToHex(UserID_Byte);
		
		for(int i=0;i<len_SN;i++)
		{
			SN_Byte[i] = get_data[index_send];
			index_send = index_send + 1;
		}
		// The serial's hex form keys the status "00" updates, and it comes straight from the reply
		// rather than from the FID lookup.
		String SN_Str = String_Byte.bytArrayToHex(SN_Byte);
		
		String FID_Str = Infos.singleton().getFID_fromWifiComm(DID_Str,LockSEQ_int,String_Byte.bytArrayToHex(FID_Byte));
		String fid = "",name = "";
		if(!FID_Str.equals("")){//check FID exist
		
		if(Status_Str.equals("00"))
		{
				ContentValues cv = new ContentValues();
				cv.put("UserID", UserID_Byte);
				cv.put("SN_Str", UserID_Str);
				// ClientStatus is set to "1" only for a non-zero user ID; bytes 00 00 give "0000"
				// and leave it unchanged.
				if(!UserID_Str.equals("00") && !UserID_Str.equals("0000"))
					cv.put("ClientStatus", "1");
				// Both updates match FID_Str against the serial, not against the resolved FID_Str.
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str,SN_Str}, mContext, false,cv, "tbClientList");
				
				cv = new ContentValues();
				cv.put("SN_Str", UserID_Str);
				Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str,SN_Str}, mContext, false,cv, "tbDeleteList");
			}
			else if(Status_Str.equals("09"))
			{
				Cursor c = Infos.singleton().W_db_Open("Run", "SELECT FID_Str, ClientNM "
						+ "FROM tbWifi_Request "
						+ "where LockSEQ=? and DID_Str=?", new String[]{Integer.toString(LockSEQ_int), DID_Str}, mContext, true,null, "");
				// If no request row exists, fid stays "" and nothing is deleted below.
				if(c.getCount()>0){
					// When several request rows match this sequence and DID, the last row the
					// query returns is the one used.
					c.moveToLast();
					fid = c.getString(0);
					name = c.getString(1);
				}
				c.close();
		//debug tag
				file_stream.writeText_continue("Info1", "Response_delete.txt", "Response_Parse_Password2, DID_Str: "+DID_Str+", FID: "+fid+", "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);

				// This client delete and the access-right delete that follows are limited to
				// this DID.
				if(!fid.equals("")){
					Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList where DID_Str= ? and FID_Str= ?", new String[]{DID_Str,fid}, mContext, false,null, "");
					Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?", new String[]{DID_Str,fid}, mContext, false,null, "");
				}
			}
	 }
	}
}
