/*
 * Rewrites the user name or the lock name held on a lock over an ISO-DEP NFC link. When the lock
 * answers with the expected status word, it clears the matching pending-sync flag in the local
 * device table. Each Admin_ method builds an NDEF record with its builder and sends it in two
 * wrapped frames through IsoDep_Access on GlobalVar.myCard. Only the reply to the second frame is
 * checked. Failures are logged and reported through the shared GlobalVar error fields.
 */
package nfc.api;

import android.content.Context;

import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.general_fun.LogException;

public class API_ClientUserNM_Sync {

	public static boolean Admin_ChangeNM(byte[] Device_ID, String SN_Str, Context context){//DEVICE
		try{
			boolean ChangeNM_OK = false;
			byte[] ChangeNM_Bytes;
			byte[] NDEF_Bytes = null;
			byte[] CheckOK = new byte[]{(byte) 0x90, 0x00};
			byte[] ReTurn_One = new byte[]{0x00};
			NDEF_Bytes = ChangeNM_NDEF(Device_ID);

			// The record goes out in two frames, Wrap_NDEF and then Wrap_NDEF_2nd. The first reply
			// is overwritten, so only the second reply decides success.
			ChangeNM_Bytes = IsoDep_Access.Wrap_NDEF(NDEF_Bytes);
			
			//Write Command
			ReTurn_One = IsoDep_Access.TransceiveTag(GlobalVar.myCard, ChangeNM_Bytes, "Register_Read","write");
			
			ChangeNM_Bytes = IsoDep_Access.Wrap_NDEF_2nd(NDEF_Bytes);
			ReTurn_One = IsoDep_Access.TransceiveTag(GlobalVar.myCard, ChangeNM_Bytes, "Admin_ChangeNM_Write","");
			
			
			//Check Return
			//Check Status Word
			ChangeNM_OK = Arrays.equals(ReTurn_One, CheckOK);
			
			if(ChangeNM_OK == false)
				return false;
			else{
				// Resetting UR_NM_Sync to "0" stops Check_Status from returning a name-sync action
				// for this device again.
				API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "0", SN_Str, context);
				GlobalVar.ErrorStatus = "ChangeNM_OK";
			}
			
			
		}
		catch(Exception ex){
			new LogException(ex, "Admin_ChangeNM");
			// An ErrorStatus set earlier, for example inside the transceive call, is kept and not
			// replaced by the generic "ComError".
			if(GlobalVar.ErrorStatus.equals("")){
				GlobalVar.ErrorStatus = "ComError";
				GlobalVar.ErrorCode = "ChNM";
			}
			return false;
		}
		
		return true;		
	}
	
	public static boolean Admin_ChangeLockNM(byte[] Device_ID, String SN_Str, Context context){//DEVICE
		try{
			boolean ChangeNM_OK = false;
			byte[] ChangeNM_Bytes;
			byte[] NDEF_Bytes = null;
			byte[] CheckOK = new byte[]{(byte) 0x90, 0x00};
			byte[] ReTurn_One = new byte[]{0x00};
			NDEF_Bytes = ChangeLockNM_NDEF(Device_ID);

			ChangeNM_Bytes = IsoDep_Access.Wrap_NDEF(NDEF_Bytes);
			
			//Write Command
			ReTurn_One = IsoDep_Access.TransceiveTag(GlobalVar.myCard, ChangeNM_Bytes, "Admin_ChangeLockNM_Write","write");
			
			ChangeNM_Bytes = IsoDep_Access.Wrap_NDEF_2nd(NDEF_Bytes);
			ReTurn_One = IsoDep_Access.TransceiveTag(GlobalVar.myCard, ChangeNM_Bytes, "Admin_ChangeLockNM_Write","");
			

			//Server
			String lockName = new String(Device_ID);// same as Device ID but not trim
			String lockDID = SN_Str;
			String FW_Version = Infos.singleton().getFW_Version(lockDID);
			
			// The server update request is queued before the status word is compared, so it is
			// queued whenever both transceives return without throwing.
			Request_UpdateLock request = new Request_UpdateLock(context,lockDID,lockName,FW_Version);
			PendingRequestMaker.singleton(context).put(request);
			
			//Check Return
			//Check Status Word
			ChangeNM_OK = Arrays.equals(ReTurn_One, CheckOK);
			
			if(ChangeNM_OK == false)
				return false;
			else{
				API_DB_Check_Write.SetDB_Mark("tbDeviceList", "LockNM_Sync", "0", SN_Str, context);
				GlobalVar.ErrorStatus = "LockNM_OK";
			}
		}
		catch(Exception ex){
			new LogException(ex, "Admin_ChangeLockNM");
			if(GlobalVar.ErrorStatus.equals("")){
				GlobalVar.ErrorStatus = "ComError";
				GlobalVar.ErrorCode = "ChLNM";
			}
			return false;
		}
		return true;
	}

	/**
	 * The NDEF record that renames the phone's user on the lock (EXT 05 05); the BLE session
	 * sends the same record (a_ChangeName).
	 */
	public static byte[] ChangeNM_NDEF(byte[] Device_ID){
		byte[] AppCode_Bytes = null;//HEADER components
		byte[] AppDataSum_Bytes = null, Data_Bytes = null;
		
		int Index = 0;
		
		// Example: a 6-byte name gives AppData_Total 10 (one length byte, three header bytes and
		// six name bytes) and a 7-byte payload starting with 0x06.
		int AppData_Total = 1 + 3 + Device_ID.length;//1+3+NN
		AppCode_Bytes = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, AppData_Total);
		// The length byte is toByteArray()[0], which equals the length only below 128. From 128
		// on, BigInteger adds a leading zero sign byte, so for 200 the array is {0x00, 0xC8} and
		// the byte taken is 0.
		AppDataSum_Bytes = new byte[1+Device_ID.length];//change NN
		
		//Fill Data Length
		Data_Bytes = new byte[]{BigInteger.valueOf(Device_ID.length).toByteArray()[0]};
		Index = 0;
		
		for(int i = 0; i < Data_Bytes.length; i++){//Len(Data) + Data
			AppDataSum_Bytes[Index] = Data_Bytes[i];
			Index++;
		}
		
		for(int i = 0; i < Device_ID.length; i++){//Len(Data) + Data
			AppDataSum_Bytes[Index] = Device_ID[i];
			Index++;
		}
					
		//Fill AppData
		Data_Bytes = new byte[]{0x05, 0x05, BigInteger.valueOf(Device_ID.length + 1).toByteArray()[0]};//EXT[2] + AppData length[1]
		
		// The inner call joins the three-byte header (05 05, then the length) with the payload;
		// the outer call joins the MIME precode with that result.
		return IsoDep_Access.NDEF_data(AppCode_Bytes, IsoDep_Access.NDEF_data(Data_Bytes, AppDataSum_Bytes));
	}

	/**
	 * The NDEF record that renames the lock (EXT 05 0C); the BLE session sends the same record.
	 */
	public static byte[] ChangeLockNM_NDEF(byte[] Device_ID){
		byte[] AppCode_Bytes = null;//HEADER components
		byte[] AppData_Bytes = null, Data_Bytes = null;
		
		// The name field is always 16 bytes: a shorter name is padded with zero bytes and a longer
		// one is cut to its first 16. For example, 5 bytes fill indexes 0–4 and leave 5–15 zero.
		AppData_Bytes = new byte[16];
		// 16+3 counts the fixed 16-byte name plus the three header bytes.
		AppCode_Bytes = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 16+3);
		
		for(int i = 0; i < Device_ID.length; i++){//Len(Data) + Data
			if(i < 16)
				AppData_Bytes[i] = Device_ID[i];
		}
		
		//Fill AppData
		Data_Bytes = new byte[]{0x05, 0x0C, BigInteger.valueOf(16).toByteArray()[0]};//EXT[2] + AppData length[1]
		
		return IsoDep_Access.NDEF_data(AppCode_Bytes, IsoDep_Access.NDEF_data(Data_Bytes, AppData_Bytes));
	}
}
