/*
 * Drives NFC authentication and data sync with a lock over IsoDep. Each exchange writes a request
 * as two wrapped NDEF parts, then reads the reply by fetching its length and then its data.
 * SendAuthenticate works on the tag it is given and records in the static FirstTime whether the
 * reply carries the first-transfer flag. Sync_Device builds a protocol-dependent sync request
 * using a log serial from tbDeviceList, and Sync_Ack confirms a sync. Both of these use
 * GlobalVar.myCard. GlobalVar.ErrorStatus decides whether a status is cleared or set and whether
 * the card is closed.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;

import com.melrato.quaretor.adjustProtocol.SyncData_007;
import com.melrato.quaretor.adjustProtocol.SyncData_08;
import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class API_SyncData_fromBLE {
		/**
		 * Only SendAuthenticate assigns this, setting it to false. The method's FirstTime
		 * parameter of the same name does not change it.
		 */
		public static boolean FirstTime;
		/**
		 * BLE Auth Out, send直接解析加密後結果
		 * @param Tech IsoDep tag
		 * @param FirstTime
		 * @param Pair_Key
		 * @param context
		 * @param Encrypt
		 * @return
		 */
		public static byte [] SendAuthenticate(IsoDep Tech, boolean FirstTime, byte[] Pair_Key,Context context, boolean Encrypt){
			byte[] FirstTraBit={0x01};
			byte[] FirstKey=new byte[0];
			byte[] result=null;
			try {
				// The tag must be connected before Auth_Out, which receives the tag itself.
				if(!Tech.isConnected())
					Tech.connect();
				FirstKey = Auth_data.Auth_Out(Tech,FirstTime,Pair_Key,MyApp.mDeviceAddress,null,Encrypt);
				//產生NDEF
				byte[] WrapNDEF=IsoDep_Access.Wrap_NDEF(FirstKey);
				// From here on, failures are logged and the method returns the last reply read, or
				// an empty array if none was read. Failures before this point return null, so a
				// caller can tell the two cases apart.
				result=new byte[0];
				try {
					//TransCeive Com 1
					IsoDep_Access.TransceiveTag(Tech, WrapNDEF, "Auth_Write","write");
					byte[] Wrap=IsoDep_Access.Wrap_NDEF_2nd(FirstKey);
					//TransCeive Com2
					IsoDep_Access.TransceiveTag(Tech, Wrap, "Auth_Write","");
					//讀Length
					if(!Tech.isConnected())
						Tech.connect();
					// The tag is reconnected above in case the writes dropped the link. The reply
					// length is then read from index 1 of this response.
					byte[] cmdbyte=IsoDep_Access.Read_NDEF_Len();
					byte[] Readdata=IsoDep_Access.TransceiveTag(Tech, cmdbyte, "Auth_Read","");
					byte[] Data_Len={Readdata[1]};
					//讀Data
					byte[] cmd=IsoDep_Access.Read_NDEF_Data(Data_Len);
					result=Tech.transceive(cmd);
					result=IsoDep_Access.TransceiveTag(Tech, cmd, "Auth_Read","");
					// The flag byte sits at the MimeType length plus 3. For example, a
					// 10-character MimeType puts it at index 13. A value of 0x01 there clears the
					// static FirstTime.
					int TypeIndex=GlobalVar.MimeType.length()+3;//避開MIMETYPE內容
					if(result[TypeIndex]==FirstTraBit[0]){
						API_SyncData_fromBLE.FirstTime=false;
					}
				}
				catch(Exception e){
					new LogException(e);
				}
			} catch (Exception e1) {
				new LogException(e1);
				result=null;
			}
		    return result;
		}
		
		/**
		 * Exceptions thrown while building the request reach the caller. Failures during the card
		 * exchange are logged and make the method return null.
		 */
		public static byte[] Sync_Device(byte[] Normal_Sync_byte,byte[] SyncData, byte[] DID_RUID, String SerNum_Sync, String ClientNM_Sync,byte[] DeviceRID,byte[] NotifyType,int DBLogNum,Context context,Boolean FromNFC,boolean Encrypt)throws Exception{
			byte[] result=null;
        	byte[] Data = null;
			int LogNum=getDB_LogSN(String_Byte.bytArrayToHex(DID_RUID),context);
			// Protocol 8 and above use SyncData_08 with command bytes 5,14, and older protocols
			// use SyncData_007 with 5,3. Both are given "Normal", notify byte 0x76 and the log
			// serial from the database.
			if(GlobalVar.DeviceProtocol>=8)
				Data=SyncData_08.Sync_DataIN(Normal_Sync_byte, new byte[]{5,14}, DID_RUID, "Normal", "", new byte[]{0},new byte[]{(byte)0x76}, LogNum, context,false,false);//多取 log
			else
				Data=SyncData_007.Sync_DataIN(Normal_Sync_byte, new byte[]{5,3}, DID_RUID, "Normal", "", new byte[]{0},new byte[]{(byte)0x76}, LogNum, context,false,false);//多取 log
			//產生NDEF
			try {
				byte[] WrapNDEF=IsoDep_Access.Wrap_NDEF(Data);
				result=IsoDep_Access.TransceiveTag(GlobalVar.myCard, WrapNDEF, "Sync_Write","write");
				byte[] Wrap=IsoDep_Access.Wrap_NDEF_2nd(Data);
				result=IsoDep_Access.TransceiveTag(GlobalVar.myCard, Wrap, "Sync_Write","");
				// ErrorStatus is reset to empty unless it holds DeleteOK, AddNewClient, Bypass or
				// Keep_Sync. Those values survive the sync.
				if(!GlobalVar.ErrorStatus.equals("DeleteOK")&&!GlobalVar.ErrorStatus.equals("AddNewClient")&&!GlobalVar.ErrorStatus.equals("Bypass")&&!GlobalVar.ErrorStatus.equals("Keep_Sync")){    			
					GlobalVar.ErrorStatus="";
					String result_Str=String_Byte.bytArrayToHex(result);
				}				
				//讀Length
				byte[] cmdbyte=IsoDep_Access.Read_NDEF_Len();
				byte[] Readdata=IsoDep_Access.TransceiveTag(GlobalVar.myCard, cmdbyte, "Sync_Read","");
				byte[] Data_Len={Readdata[1]};
				//讀Data
				byte[] cmd=IsoDep_Access.Read_NDEF_Data(Data_Len);
				Readdata=IsoDep_Access.TransceiveTag(GlobalVar.myCard, cmd, "Sync_Read","");
				// The raw reply data is returned unparsed.
				return Readdata;
			} catch (Exception e) {
				new LogException(e);
			}
			return null;
		}
		
		/**
		 * Reads a device's stored log serial from its base row in tbDeviceList, the row whose
		 * SN_Str is "00" or "0000". It returns 0 when no such row exists.
		 */
		private static int getDB_LogSN(String DID, Context context){
			Cursor cursor=Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str=? or SN_Str=?)",new String[]{DID,"00","0000"},context,true,null,"");
  	   		cursor.moveToFirst();
  	   		int DBlogSN=0;
  	   		if(cursor.getCount()>0){
  	   			// Column 28 is taken by position from SELECT *, so changing the column order of
  	   			// tbDeviceList changes which value is read.
  	   			DBlogSN=cursor.getInt(28);
  	   		}
  	   		cursor.close();
 	   		return DBlogSN;
		}
		
	
	     //Sync Data Acknowledgement
	     /**
	      * 
	      * @param TID_SN TID SN
	      * @param Status Hex 1 byte
	      * @param Work_Counter int
	      * @return false if an error occurred
	     * @throws Exception 
	      */
	    public static boolean Sync_Ack(byte[] TID_SN, byte[] Status,int Work_Counter) throws Exception{
			// Builds the same 21-byte payload as API_SyncData.Sync_Ack: 16 bytes of TID_SN, the
			// status byte and four counter bytes. The payload follows the header 0x05 0x0A 21 and
			// is written in two parts.
			try{
				//產生Ack內容
				byte[] Content_Type = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 24);
				byte[] Ack_Content=new byte[21];
				for(int i=0;i<16;i++){
					Ack_Content[i]=TID_SN[i];
				}
				Ack_Content[16]=Status[0];
				byte[] BigEnd=String_Byte.IntToBytes(Work_Counter);
				for(int i=0;i<4;i++){
					Ack_Content[i+17]=BigEnd[i];
				}
				byte[] Command=new byte[3];
				Command[0]=(byte) 0x05;
				Command[1]=(byte) 0x0A;
				BigInteger Counter=BigInteger.valueOf(21);
				Command[2]=Counter.toByteArray()[0];
				Command=IsoDep_Access.NDEF_data(Command, Ack_Content);
				Command=IsoDep_Access.NDEF_data(Content_Type, Command);
				byte[] WrapNDEF=IsoDep_Access.Wrap_NDEF(Command);
				byte[] Res={(byte)0x90,(byte)0x00};//[0x90 0x00]	Command follow.
				byte[]Result=IsoDep_Access.TransceiveTag(GlobalVar.myCard, WrapNDEF, "Sync_Ack_Write","write");
				byte[] Wrap=IsoDep_Access.Wrap_NDEF_2nd(Command);
		        Result=IsoDep_Access.TransceiveTag(GlobalVar.myCard, Wrap, "Sync_Ack_Write","");
				byte[] StatIPA={1};
				byte[] Unlock={0};
				byte[] RemoveGIN={3};
				byte[] ChangeNM={5};
				// On a 90 00 reply, status 1, 0, 3 and 5 map to StatIPA_OK, Unlock_OK,
				// RemoveGIN_OK and ChangeNM_OK. While ErrorStatus is DeleteOK, AddNewClient or
				// Bypass, nothing is mapped and the card stays open.
				if(!(GlobalVar.ErrorStatus.equals("DeleteOK"))&&!(GlobalVar.ErrorStatus.equals("AddNewClient"))&&!(GlobalVar.ErrorStatus.equals("Bypass"))){
					if(Arrays.equals(Result, Res)){
						if(Status[0]==(StatIPA[0]))
							GlobalVar.ErrorStatus="StatIPA_OK";
						else if(Status[0]==(Unlock[0]))
							GlobalVar.ErrorStatus="Unlock_OK";
						else if(Status[0]==(RemoveGIN[0]))
							GlobalVar.ErrorStatus="RemoveGIN_OK";
						else if(Status[0]==(ChangeNM[0]))
							GlobalVar.ErrorStatus="ChangeNM_OK";
					}
					GlobalVar.myCard.close();
				}
			}
			catch (Exception e)
			{
				// Any exception, including one from short input arrays, is logged and reported as
				// false instead of being thrown.
				new LogException(e);
				return false;
			}
			
			return true;
	    }
	  		
}
