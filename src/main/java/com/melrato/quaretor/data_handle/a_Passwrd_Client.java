/*
 * Handles the device's status byte, error_byte[2], after a password add. 0x01 logs the failure,
 * deletes the oldest 'C1' client row and posts message 13. 0x00 switches to sync mode and stores
 * the next sync frame in Transfer_byte. 0x06, 0x07 and 0x08 delete the same row, clear state, post
 * 94, 11 or 102, and then block for five seconds. Other values do nothing.
 */
package com.melrato.quaretor.data_handle;

import android.content.Context;
import android.os.Message;

import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.adjustProtocol.SyncData;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class a_Passwrd_Client {
	public static void Pass_Response(byte[] Now_Comm_Byte,byte[]Modulecode,
			int SerialNow,byte[] now_Response,Context main_Context,byte[] error_byte){
		
		
		if (error_byte[2]==0x01){
			
			file_stream.writeText_continue("Info1","Response_delete.txt", "a_Passwrd_Client"+"-"+"fail to add"+", DID_Str: "+ 
		        	MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
			// Only the lowest-SN row whose ClientStatus is 'C1' is removed.
			Infos.singleton().W_db_Open("Delete","Delete FROM tbClientList where SN in  (select SN from tbClientList where ClientStatus = 'C1' ORDER BY SN limit 1)",
		    		null,main_Context,false,null,"");
			Message msg2=new Message();
			msg2.what = 13;
			QuaretorMain_1.mMsg=MyHandler.getInstance();
			QuaretorMain_1.mMsg.sendMessage(msg2);
			
		}
		
		if (error_byte[2]==0x00){
			 GlobalVar.ActMode="Sync_1";
							
			  byte[] now_DataIN=null;
				try {
					// If Sync_DataIN throws, now_DataIN stays null and null is passed to BLE_Send.
					now_DataIN=SyncData.Sync_DataIN( Now_Comm_Byte, new byte[]{},Modulecode, "Normal", "",new byte[]{(byte)0x06}, new byte[]{(byte)0x76},SerialNow, main_Context,
							false);
				} catch (Exception e) {
					new LogException(e);
				}
				GlobalVar.Transfer_byte=ByteWrape.BLE_Send(now_DataIN);

		}else if(error_byte[2]==0x07 || error_byte[2]==0x06 || error_byte[2]==0x08){
			file_stream.writeText_continue("Info1","Response_delete.txt", "a_Passwrd_Client"+"-"+"nowGetByte[2]== 7"+", DID_Str: "+ 
		        	MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
			Infos.singleton().W_db_Open("Delete","Delete FROM tbClientList where SN in  (select SN from tbClientList where ClientStatus = 'C1' ORDER BY SN limit 1)",
		    		null,main_Context,false,null,"");
			PureControl.getInstance(MyApp.mContext).AllClear("a_Passwrd_Client");
			Message msg2=new Message();
			if(error_byte[2]==0x06){
				msg2.what = 94;
			}else if(error_byte[2]==0x07){
				msg2.what = 11;
			}else if(error_byte[2]==0x08){
				msg2.what = 102;
			}
			
			QuaretorMain_1.mMsg=MyHandler.getInstance();
			QuaretorMain_1.mMsg.sendMessage(msg2);
			try {
				// Blocks the calling thread for five seconds after posting the message.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				new LogException(e);
			}
		}
		
	}
	
	
}
