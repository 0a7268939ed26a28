/*
 * Handles a lock's reply to a request to delete one client. It reads the 17-byte fixed layout and
 * resolves the lock sequence and FID byte to a stored FID. On status "00" or "07" it copies the
 * client's SN_Str into its tbDeleteList row and appends a line to a debug log file. It then
 * removes the client from tbClientList and its access rights from the table that matches the lock
 * type.
 */
package quaretor.wifi.comm.wifi_response;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class Response_Parse_Delete2 {

	private static final int len_Header = 4, len_LockSEQ = 4, len_FID = 1, len_Time = 4, len_RET = 4;
	
	
	public static void Response_Pasrse(String Status_Str, String DID_Str, byte[] get_data, Context mContext) {
		int index_send = 0;
		// At least 17 bytes (4+4+1+4+4) are required; null or shorter data returns before any
		// read.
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
		
		// An empty FID means no stored client matches this sequence and FID byte, so nothing is
		// copied or deleted.
		String FID_Str = Infos.singleton().getFID_fromWifiComm(DID_Str, LockSEQ_int, String_Byte.bytArrayToHex(FID_Byte));
		if(!FID_Str.equals("")){
			if(Status_Str.equals("00") || Status_Str.equals("07"))
			{
				// SN stays "" when no client row exists or its SN_Str is null, and that empty
				// value is still written to tbDeleteList.
				String SN = "";
				Cursor d = Infos.singleton().W_db_Open("Run", "SELECT SN_Str "
						+ "FROM tbClientList "
						+ "where DID_Str= ? and FID_Str= ? ", new String[]{DID_Str, FID_Str}, mContext, true,null, "");
				if(d.getCount()>0){
					d.moveToFirst();
					String SN_already = d.getString(0);
					if(SN_already!=null)
						SN = SN_already;
				}
				d.close();
				// The serial is read and copied before the client row is deleted below; in the
				// reverse order the query would find no row to copy from.
				ContentValues cv = new ContentValues();
				cv.put("SN_Str", SN);
				Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ? ", new String[]{DID_Str, FID_Str},MyApp.mContext, false,cv, "tbDeleteList");
				//debug tag
				file_stream.writeText_continue("Info1", "Response_delete.txt", "Response_Parse_Delete2, DID_Str: "+DID_Str+", FID: "+FID_Str+", "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);

						// The client row goes first, followed by its access rights; all of these
						// steps run only for status "00" or "07".
						Infos.singleton().W_db_Open("Delete", " delete from tbClientList where DID_Str= ? and FID_Str= ?", new String[]{DID_Str,FID_Str}, mContext, false,null, "");
						// Code locks use tbAccessRight_4Byte, all others use tbAccessRight. Both
						// statements also remove rows whose DID_Str is empty.
						if(new ParamConvert(mContext).IsCodeLock(DID_Str))
							Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight_4Byte where DID_Str='' or (DID_Str= ? and FID_Str=?) ", new String[]{DID_Str, FID_Str},mContext, false,null, "");
						else
							Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight where DID_Str='' or (DID_Str= ? and FID_Str=?) ", new String[]{DID_Str, FID_Str},mContext, false,null, "");
					}
				}
	}
}
