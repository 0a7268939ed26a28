/*
 * Runs the client side of a pairing exchange with a lock over an NFC IsoDep link and records the
 * result locally. It sends a request built by IsoDep_Interface, reads back a length-prefixed
 * reply, and stops early on a status byte that signals too many clients or a key collision.
 * Otherwise it splits the decoded reply into plain data, HMAC, sequence number, timestamp and
 * optional MAC address. It then rewrites this device's rows in the device list, client list,
 * sequence and access-right tables, echoes the plain data to the lock, and reads the admin lock
 * name. All card I/O goes through GlobalVar.myCard, and the outcome is returned as "OK" or left in
 * GlobalVar.ErrorStatus.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class IPAProcess {
	public static String Client_IPAPro(byte[] newDID,byte[] FID_Get,Context context) throws IOException {
		//Client 端更新新 DID、FID_SN、LockName
		byte[] Success= new byte[]{(byte) 0x90, (byte) 0x00}; 
        SQLiteDatabase db= API_DBHelper.getInstance(context).getWritableDatabase();
        String DID_Str= String_Byte.bytArrayToHex(newDID);
        // Starting value for the stored sequence number; it is later raised to the device's
        // sequence number when that is larger.
        int Delete_NewSeqNO= Infos.singleton(context).getDeleteSN(DID_Str);
        //send Name: Android name(Default)       
      	Cursor ID_Cursor= db.rawQuery("SELECT UseNM FROM tbParam", null);
      	ID_Cursor.moveToFirst();
      	// This runs before the try, so an empty tbParam makes the exception escape to the caller
      	// instead of producing "IPA_Fail".
      	String PhoneNM= String_Byte.GetByte(ID_Cursor.getString(0), 16);     
      	ID_Cursor.close();
		
      	try {			
          	byte[] IPA_SHA_204;
          	if (GlobalVar.DeviceProtocol>= 8){
          		IPA_SHA_204= IsoDep_Interface.IsoDep_Client_IPA_SHA_204(context);
          	}else{
          		IPA_SHA_204= IsoDep_Interface.IsoDep_Client_IPA_SHA_204(context);
          	}	      	
			
			byte[] IPA_Wrap_NDEF= IsoDep_Access.Wrap_NDEF(IPA_SHA_204);
			IsoDep_Access.TransceiveTag(GlobalVar.myCard, IPA_Wrap_NDEF, "IPAP_Write", "write");
			
			byte[] IPA_SHA_204_Wrap_2nd= IsoDep_Access.Wrap_NDEF_2nd(IPA_SHA_204);		
			IsoDep_Access.TransceiveTag(GlobalVar.myCard, IPA_SHA_204_Wrap_2nd, "IPAP_Write", "");           
            		
			// ISO 7816 READ BINARY of two bytes at offset 0, which fetches the NDEF length.
			byte[] NDEF_data_len= {0x00, (byte) 0xB0, 0x00, 0x00, 0x02};
			byte[] NDEF_len= IsoDep_Access.TransceiveTag(GlobalVar.myCard, NDEF_data_len, "IPAP_Read", "");					
			// Only the low length byte is used, so the follow-up read covers at most 255 bytes.
			byte[] IPA_byte= {NDEF_len[1]};
			byte[] IPA_Response= IsoDep_Access.TransceiveTag(GlobalVar.myCard, IsoDep_Access.Read_NDEF_Data(IPA_byte), "IPAP_Read", "");
			
			if (IPA_Response!= null){
				// The status byte sits just past the mime type plus three header bytes. The codes
				// 0x01 and 0x09 return before any database row is touched.
				if (IPA_Response[GlobalVar.MimeType.length()+3]== (byte) 0x01){
					GlobalVar.ErrorStatus= "IPA_TooMany";
					return GlobalVar.ErrorStatus;
				}else if (IPA_Response[GlobalVar.MimeType.length()+3]== (byte) 0x09){
					/**
					 * Device.Key Collision
					 */
					GlobalVar.ErrorStatus= "IPA_Collision";
					return GlobalVar.ErrorStatus;
				}
			}
			
			// IsoDep_Interface fields such as IPA_DN, IPA_DID and IPA_DID_FID_SN are read only
			// after this call returns.
			byte[] IPARespose_SHA204= IsoDep_Interface.IPARespose_SHA204(IPA_Response, PhoneNM);
			
			//取出 PlainData+ HMAC+ SeqNo+ TimeStamp+ MAC Address
			byte[] PlainDataWithHMAC;		
			byte[] HMAC= new byte[16];
			byte[] SeqNo= new byte[4]; 
			byte[] TimeStamp= new byte[4];
			byte[] MAC_Byte_L= new byte [6]; //網路卡利用 6 byte Mac Address
			byte[] MAC_Byte= new byte[6]; 

			String MAC_Str= "";
			String MiBand_MAC_Str= "";
			int MaxSeqNO= 0;
			int Device_TimeStamp= 0;
			// Any length other than 54 is read as plain data followed by 16 HMAC bytes, 4 sequence
			// bytes, 4 timestamp bytes and 6 MAC bytes. For length 70, the plain data is bytes
			// 0..39, HMAC 40..55, sequence 56..59, timestamp 60..63 and MAC 64..69. A length under
			// 30 throws and ends as "IPA_Fail".
			if (IPARespose_SHA204.length!= 54){
				PlainDataWithHMAC= new byte[IPARespose_SHA204.length-16-8-6];								
				for (int i=0; i< PlainDataWithHMAC.length; i++){
					PlainDataWithHMAC[i]= IPARespose_SHA204[i];
				}					
				for (int i=PlainDataWithHMAC.length; i< PlainDataWithHMAC.length+16; i++){
					HMAC[i-PlainDataWithHMAC.length]= IPARespose_SHA204[i];
				}
				for (int i=PlainDataWithHMAC.length+16; i< PlainDataWithHMAC.length+20; i++){
					SeqNo[i-(PlainDataWithHMAC.length+16)]= IPARespose_SHA204[i];
				}
				for (int i=PlainDataWithHMAC.length+20; i< PlainDataWithHMAC.length+24; i++){
					TimeStamp[i-(PlainDataWithHMAC.length+20)]= IPARespose_SHA204[i];
				}
				for (int i=PlainDataWithHMAC.length+24; i< PlainDataWithHMAC.length+30; i++){
					MAC_Byte_L[i-(PlainDataWithHMAC.length+24)]= IPARespose_SHA204[i];
				}					

				// The MAC arrives least significant byte first, so it is reversed before
				// formatting.
				for (int i=0; i< MAC_Byte_L.length; i++){
					MAC_Byte[i]= MAC_Byte_L[5-i];
				}
				MAC_Str = String_Byte.bytArrayToHex_Spliter(MAC_Byte, ":", true);
				MAC_Str= MAC_Str.toUpperCase();
				
				// Clears the top two bits of the third byte for the second MAC string. Taking
				// substring(6, 17) then keeps its last four bytes when each byte prints as two hex
				// digits joined by colons.
				MAC_Byte[2] = (byte) (MAC_Byte[2] & 0x3f);
				MiBand_MAC_Str = String_Byte.bytArrayToHex_Spliter(MAC_Byte, ":", true);
				MiBand_MAC_Str = MiBand_MAC_Str.toUpperCase();
				MiBand_MAC_Str = MiBand_MAC_Str.substring(6, 17);
				
				
				file_stream.writeText_continue("Info", "MAC_Str.txt", "MAC_Str : "+ MAC_Str+ "\n", true);
				
				MaxSeqNO= (int) String_Byte.BytesToInt(new byte[]{SeqNo[0], SeqNo[1], SeqNo[2], SeqNo[3]});
				Device_TimeStamp= (int) String_Byte.BytesToInt(new byte[]{TimeStamp[0], TimeStamp[1], TimeStamp[2], TimeStamp[3]});
				if (MaxSeqNO> Delete_NewSeqNO)
					Delete_NewSeqNO= MaxSeqNO;
			}else{		
				// A 54-byte reply carries no MAC. With OTA enabled, the plain data is bytes 0..29,
				// HMAC 30..45, sequence 46..49 and timestamp 50..53. Without OTA, the plain data
				// is bytes 0..37 and HMAC 38..53, and the sequence and timestamp stay 0.
				if (GlobalVar.OTA_Enable== true){
					PlainDataWithHMAC= new byte[IPARespose_SHA204.length-16-8];								
					for (int i=0; i< PlainDataWithHMAC.length; i++){
						PlainDataWithHMAC[i]= IPARespose_SHA204[i];
					}
					for (int i=PlainDataWithHMAC.length; i< PlainDataWithHMAC.length+16; i++){
						HMAC[i-PlainDataWithHMAC.length]= IPARespose_SHA204[i];
					}
				}else{
					PlainDataWithHMAC= new byte[IPARespose_SHA204.length-16];								
					for (int i=0; i< IPARespose_SHA204.length; i++){
						if (i< IPARespose_SHA204.length-16){
							PlainDataWithHMAC[i]= IPARespose_SHA204[i];
						}else{
							HMAC[i-(IPARespose_SHA204.length-16)]= IPARespose_SHA204[i];
						}
					}
				}

				if (GlobalVar.OTA_Enable== true){
					for (int i=PlainDataWithHMAC.length+16; i< PlainDataWithHMAC.length+16+4; i++){
						SeqNo[i-(PlainDataWithHMAC.length+16)]= IPARespose_SHA204[i];
					}
					for (int i=PlainDataWithHMAC.length+16+4; i< PlainDataWithHMAC.length+16+8; i++){
						TimeStamp[i-(PlainDataWithHMAC.length+16+4)]= IPARespose_SHA204[i];
					}
					MaxSeqNO= (int) String_Byte.BytesToInt(new byte[]{SeqNo[0], SeqNo[1], SeqNo[2], SeqNo[3]});
					Device_TimeStamp= (int) String_Byte.BytesToInt(new byte[]{TimeStamp[0], TimeStamp[1], TimeStamp[2], TimeStamp[3]});
					if (MaxSeqNO> Delete_NewSeqNO)
						Delete_NewSeqNO= MaxSeqNO;
				}
			}
			
			//Delete Lock
			API_General_Fun.DeleteClientLock(newDID, false, 1, context, false);					
			
			//Add Lock 設備是否已存在
			Cursor find_device= db.rawQuery("SELECT DeviceNM FROM tbDeviceList where DeviceNM = ?", new String[]{new String(IsoDep_Interface.IPA_DN).trim()});
			find_device.moveToFirst();
			String InsDevice_NM= ""; 
			// When the name is taken, every name starting with it is counted and the next number
			// is appended. If "Door" and "Door(2)" exist, the count is 2 and the new name is
			// "Door(3)". Unrelated names that share the prefix also raise the count.
			if (find_device.getCount()> 0){
				find_device.close();
				find_device= db.rawQuery("SELECT DeviceNM FROM tbDeviceList where DeviceNM like ? order by DeviceNM DESC", new String[]{new String(IsoDep_Interface.IPA_DN).trim() +"%"});
				find_device.moveToFirst();
				if (find_device.getCount()> 0){
					int DeviceNM_Count= Integer.valueOf(find_device.getCount());					
					InsDevice_NM= String_Byte.GetByte(new String(IsoDep_Interface.IPA_DN).trim() +"("+ Integer.toString(DeviceNM_Count+ 1)+ ")", 16);	
				}
			}else{
				InsDevice_NM= String_Byte.GetByte(new String(IsoDep_Interface.IPA_DN).trim(), 16);
			}		
            GlobalVar.SelectDeviceNM= InsDevice_NM;                                    
			find_device.close();
			String MAC_Flag;
			// The flag is "1" only when a MAC was parsed, which happens only on the non-54-byte
			// path.
			if (MAC_Str.equals("")){
				MAC_Flag= "0";
			}else{
				MAC_Flag= "1";
			}
			
			Infos.singleton().appendDeviceList(InsDevice_NM.trim(), "", "", MyApp.simNum, IsoDep_Interface.IPA_DID, IsoDep_Interface.IPA_DID_FID_SN, 
					IsoDep_Interface.IPA_RandomKey, IsoDep_Interface.SDID_FID_Key, "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", "", 
					0, GlobalVar.FID_Get_Str, "", "", "", "", "", "", "", Device_TimeStamp, GlobalVar.MimeType, 
                    "1", 0, "", null, "", "", "1", MiBand_MAC_Str, MAC_Str, MAC_Flag, "", 0, "1", "tbDeviceList");	  
			
			Infos.singleton().appendClientList(newDID, InsDevice_NM, IsoDep_Interface.IPA_DID_FID_SN, PhoneNM, "Y", "", 
					System.currentTimeMillis(), "", "", "", "", "", GlobalVar.FID_Get, GlobalVar.FID_Get_Str, "M", null, null, null, 0L, 0L, "", "", "", 
                    "1", Delete_NewSeqNO, "1", "1", "0", "tbClientList");

	        // Updates the stored sequence number if a row for this DID exists, otherwise inserts
	        // one.
	        Cursor NewSeq_Cursor= db.rawQuery("SELECT * FROM tbNewSeqNO where DID_Str= ? ", new String[]{ DID_Str });
	        if (NewSeq_Cursor.getCount()> 0){
	        	ContentValues UpdateNewSeq= new ContentValues();
		    	UpdateNewSeq.put("SeqNO", Delete_NewSeqNO);       	
		    	db.update("tbNewSeqNO", UpdateNewSeq, "DID_Str= ?",  new String[]{ DID_Str });
			}else{								
				Infos.singleton().appendNewSeqNO(DID_Str, Delete_NewSeqNO, Device_TimeStamp, "tbNewSeqNO"); 
			}
            NewSeq_Cursor.close();
			
            byte[] AR_Code;
			// Mime types of up to 19 characters use the standard access data. Longer ones reuse
			// the 16 HMAC bytes as access-right data.
			if (GlobalVar.MimeType.length()<= 19){
				AR_Code= AccessRight.Std_AccessData;
			}else{
				AR_Code= HMAC;
			}
			// Old access rows are cleared before ByteToDBAccess writes the new set for this DID.
			db.execSQL("Delete from tbAccessRight where DID_Str='"+ DID_Str+ "'");
    		AccessRight.ByteToDBAccess(AR_Code, new byte[0], DID_Str, GlobalVar.FID_Get_Str, IsoDep_Interface.IPA_DID_FID_SN, "");			
			
			//if IPA Can Send Package
    		if (!GlobalVar.ErrorStatus.equals("ErrorDevice")){
				byte[] IPA_LockLog= IsoDep_Access.Wrap_NDEF(PlainDataWithHMAC);
				IsoDep_Access.TransceiveTag(GlobalVar.myCard, IPA_LockLog, "IPAP_Write", "write");
				byte[] IPA_LockLog_2nd= IsoDep_Access.Wrap_NDEF_2nd(PlainDataWithHMAC);
				byte[] LockLog_Response= IsoDep_Access.TransceiveTag(GlobalVar.myCard, IPA_LockLog_2nd, "IPAP_Write", "");
				
				// HideLock is set before the response is checked, so it stays set even when
				// "IPA_Fail" is returned.
				ContentValues HideLock= new ContentValues();
				HideLock.put("HideLock", "1");
				db.update("tbDeviceList", HideLock, "DID_Str=?", new String[]{DID_Str});
				if (!Arrays.equals(Success, LockLog_Response)){
					GlobalVar.ErrorStatus= "IPA_Fail";
					return GlobalVar.ErrorStatus;
				}
				ContentValues UpdateHideLock= new ContentValues();
				UpdateHideLock.put("HideLock", "1");
				db.update("tbDeviceList", UpdateHideLock, "DID_Str=?", new String[]{DID_Str});
    		}			
			
			//Read Admin Lock Name 			
			byte[] read39byte= {0x00, (byte) 0xB0, 0x00, 0x00, 0x02};
			// The reply length is read again for the admin lock name, again using only its low
			// byte.
			byte[] ADI_byte= IsoDep_Access.TransceiveTag(GlobalVar.myCard, read39byte, "IPAP_Read", "");						
			byte[] AdminDataSize= {ADI_byte[1]};
			GlobalVar.myCard.transceive(IsoDep_Access.Read_NDEF_Data(AdminDataSize));
			byte [] AdminLockNM_byte= IsoDep_Access.TransceiveTag(GlobalVar.myCard, IsoDep_Access.Read_NDEF_Data(AdminDataSize), "IPAP_Read", "");
			
			//Get Read Byte			
			API_General_Fun.GetAdminLockNM(AdminLockNM_byte, DID_Str, context, false, true, "", "");		 	

            // A 0x00 status returns "OK". A 0x01 status, or a reply without a MAC, sets
            // "IPA_Fail". Any other case falls through and returns whatever ErrorStatus already
            // held.
            if (AdminLockNM_byte[GlobalVar.MimeType.length()+3]== (byte) 0x00){
                return "OK";
            }else{
                if (AdminLockNM_byte[GlobalVar.MimeType.length()+3]== (byte) 0x01){
                    GlobalVar.ErrorStatus= "IPA_Fail";
                }

                if (MAC_Str.equals("")){
                    GlobalVar.ErrorStatus= "IPA_Fail";
                }
            }
			find_device.close();
		} catch (Exception e) {
			// Any failure in the exchange, including IOException from transceive and index errors
			// on short replies, is logged and reported as "IPA_Fail".
			new LogException(e);
			GlobalVar.ErrorStatus= "IPA_Fail";
			return GlobalVar.ErrorStatus; 
		}
		return GlobalVar.ErrorStatus;
	}
	
}
