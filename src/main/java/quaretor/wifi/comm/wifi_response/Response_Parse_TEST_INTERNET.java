/*
 * Handles a gateway's reply to an internet test. It reads a 4-byte header, a 4-byte lock sequence,
 * a status byte and a 4-byte diagnostic value. On status "00" it stores that value as the
 * gateway's DiagnosTime when it is not smaller than the stored one.
 */
package quaretor.wifi.comm.wifi_response;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

public class Response_Parse_TEST_INTERNET {
		private static final int len_Header = 4, len_LockSEQ = 4, len_Diagnos = 4;
		public static void Response_Pasrse(String Status_Str, String DID_Str, byte[] get_data, Context mContext) {
			int index_send = 0;
			// 4+4+1+4 = 13 bytes are required; null or shorter data returns at once.
			if(get_data == null || get_data.length < len_Header + len_LockSEQ + 1 + len_Diagnos)
				return;
			byte[] Header_Byte = new byte[len_Header];
			byte[] LockSEQ_byte = new byte[len_LockSEQ];
			byte[] Diagnos_Byte = new byte[len_Diagnos];
			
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
			
			byte Status = get_data[index_send];
			index_send = index_send + 1;
			
			
			for(int i=0;i<len_Diagnos;i++)
			{
				Diagnos_Byte[i] = get_data[index_send];
				index_send = index_send + 1;
			}
			byte[] Diagnos = new byte[4];
			Diagnos[0] = Diagnos_Byte[0];Diagnos[1] = Diagnos_Byte[1];Diagnos[2] = Diagnos_Byte[2];Diagnos[3] = Diagnos_Byte[3];
			int Diagnos_int = (int)String_Byte.BytesToInt(Diagnos);
	
			int diagnosTime = Infos.singleton().getDiagnosTime(DID_Str);
			
			// A value equal to the stored one is still written, while a smaller one is ignored, so
			// this path never lowers the stored DiagnosTime.
			if(Status_Str.equals("00") && Diagnos_int >=diagnosTime)
			{
				ContentValues cv = new ContentValues();
				cv.put("DiagnosTime", Diagnos_int);
				Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, mContext, false,cv, "tbGatewayList");
			}
		}
		
}
