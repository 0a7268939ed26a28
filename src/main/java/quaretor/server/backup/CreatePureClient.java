/*
 * Converts one client row of a collected snapshot into a BPSClient backup record, using either a
 * 16-byte access-right layout or a 4-byte code-lock layout. The dispatcher asks ParamConvert
 * whether the device is a code lock, then hands off to one of two builders that follow the same
 * steps. Each builder reads the stored access-right row, then fills in flags, the encrypted access
 * right, the serial, the key fields, the join date, the suspend flag and the state. Both builders
 * find the device in the snapshot's device list and TID list by DID. While
 * Test_upload_Update.IsDelete is set, they fill in only the IDs. The static Context is shared by
 * all instances and is passed to the access-right helpers.
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class CreatePureClient {

	private static Context mContext;
	
	public CreatePureClient(Context mm) {
		mContext = mm;
	}

	/**
	 * The code-lock check reads the DID at index i from Convert_collect.get_CollectList, not from
	 * info, so both lists must hold the same row at that index.
	 */
	public BPSClient makePureClient(Convert_collect.CollectList info, int i, boolean admin) {								//Access_right를 위한 FID,DID 파악
		
		BPSClient mClient = new BPSClient();
		
		String DID			= info.tbClientList.get(i).DID_Str;
		mClient.auto_DID = DID;

		ParamConvert paramConvert = new ParamConvert(MyApp.mContext);

		//DID로 device가 4byte인지 16byte인지 확인하는 방법
		boolean isCodeLock = paramConvert.IsCodeLock(Convert_collect.get_CollectList.tbClientList.get(i).DID_Str);

		if(!isCodeLock){
			return makePureClient_16(info, i, admin);
		}
		else{
			return makePureClient_4byte(info, i, admin);
		}
		
	}

	/**
	 * Builds the 16-byte form. When IsDelete is true, only auto_FID and auto_DID are set and every
	 * other field keeps its default.
	 */
	public BPSClient makePureClient_16(Convert_collect.CollectList info, int i, boolean admin) {								//Access_right를 위한 FID,DID 파악
		
		BPSClient mClient = new BPSClient();
		
		String FID			= info.tbClientList.get(i).FID_Str;						
		String DID			= info.tbClientList.get(i).DID_Str;						
		
		mClient.auto_FID = FID;
		mClient.auto_DID = DID;
		
		if(!Test_upload_Update.IsDelete){

			mClient.update_access_right = false;
			mClient.one_time_used = false;

			// Columns 16 and 20 of this cursor are read by position, so the column order of
			// tbAccessRight must stay as it is for these flags to be read correctly.
			Cursor cursor = Infos.singleton().W_db_Open( "Run", "SELECT * FROM tbAccessRight where DID_Str= ? and FID_Str= ?", new String[] { mClient.auto_DID, mClient.auto_FID }, MyApp.mContext, true, null, "");
			cursor.moveToFirst();
			String DID_FID_Key ="";
			
			if (cursor.getCount() > 0) {
				tbAccessRight m = new tbAccessRight(mContext);
				// The decrypted access right comes from a separate tbAccessRight helper lookup,
				// not from this cursor.
				mClient.dec_access_right = m.GetAccess(mClient.auto_DID, mClient.auto_FID);
				
				// A flag counts as true only for the exact string "1"; null or any other text
				// leaves it false, as set above.
				if(cursor.getString(16)!=null){ //Update Access right
					if(cursor.getString(16).equals("1")){
						mClient.update_access_right = true;
					}
				}
				if(cursor.getString(20)!=null){ //One time used 
					if(cursor.getString(20).equals("1")){
						mClient.one_time_used = true;
					}
				}
				
				cursor.close();

				try {
					// The DID_FID key is hex-encoded here and used later for the key fields. If
					// the lookup throws or returns null, it stays empty.
					byte[] sdid_fid_key = Infos.singleton().getDID_FID_Key(mClient.auto_DID);
					if(sdid_fid_key != null){
						DID_FID_Key = String_Byte.bytArrayToHex(sdid_fid_key);
					}
				} catch (Exception e) {
					new LogException(e);
				}
				
				
	        } else {
				cursor.close();
			}
			
			//////////////////// Start convert New Credential/Access Right
			if(info.tbClientList.get(i).temp_Credential != null){
				mClient.enc_access_right = String_Byte.bytArrayToHex(info.tbClientList.get(i).temp_Credential);	
			}
			else{
				mClient.enc_access_right = "";	
			}

			// k ends up as the index of the first TID entry with this DID; later entries for the
			// same device are ignored.
			int k = -1;
			for(int idex=0; idex<info.tbPRC_TID.size(); idex++){
				if(info.tbPRC_TID.get(idex).DID_Str.equals(mClient.auto_DID)){
					k= idex;
					break;
				}
			}
			if(k>-1){
				if(info.tbPRC_TID.get(k).Credential != null){
					mClient.enc_access_right = String_Byte.bytArrayToHex(info.tbPRC_TID.get(k).Credential);
				}	
				// If the access right is still null or empty after the TID credential, 48 zero
				// bytes are used, which hex-encode to 96 characters.
				if(mClient.enc_access_right == null || (mClient.enc_access_right != null && mClient.enc_access_right.equals("") ) ){
					byte[] AR = new byte[48];
					for (int j = 0; j < AR.length; j++) {		
						AR[j] = (byte) (0x00);
					}
					mClient.enc_access_right = String_Byte.bytArrayToHex(AR);
				}
			}
			
			// A serial of "ffff" is stored as an empty string.
			mClient.DID_FID_SN = info.tbClientList.get(i).SN_Str;
			if(mClient.DID_FID_SN.equals("ffff"))
				mClient.DID_FID_SN = "";
			
			
			// m is this device's index in the snapshot device list, or -1 if the device is not
			// there.
			int m = -1;
			for(int idex=0; idex<info.tbDeviceList.size(); idex++){
				if(info.tbDeviceList.get(idex).DID_Str.equals(mClient.auto_DID)){
					m= idex;
					break;
				}
			}
			
			// only the first TID entry of this device decides
			int n = -1;
			// n is set only when that first matching entry is marked "C"; the loop stops at the
			// first DID match either way.
			for(int idex=0; idex<info.tbPRC_TID.size(); idex++){
				if(info.tbPRC_TID.get(idex).DID_Str.equals(mClient.auto_DID) ){
					if(info.tbPRC_TID.get(idex).Admin_Client != null && info.tbPRC_TID.get(idex).Admin_Client.equals("C")){
						n= idex;
					}
					break;
				}
			}
			
			if(m>-1){
										
					if(n>-1){
						
						byte[] D_FFKey = null;			
							try {
								// For a "C" entry, the TID key is the device's SDID_FID_Key
								// decrypted with its DID_Key_RandomSimNO. A failed decryption is
								// logged and leaves the key empty.
								D_FFKey = AESencrypt.AES_Decrypt(info.tbDeviceList.get(m).DID_Key_RandomSimNO, info.tbDeviceList.get(m).SDID_FID_Key);			//SDID_FID_Key
							} catch (Exception e) {
								new LogException(e);
							}				

							if(D_FFKey != null)
								mClient.DID_TID_Key = String_Byte.bytArrayToHex(D_FFKey);
							else
								mClient.DID_TID_Key = "";
						
					}

					else{
						try {
							// Otherwise both key fields take the hex DID_FID key read earlier,
							// which is empty when no access-right row existed.
							mClient.DID_TID_Key = DID_FID_Key;
							mClient.DID_FID_Key = DID_FID_Key;
						} catch (Exception e) {
							new LogException(e);
						}
					}
				
			}
			else{						// device not in the device list
				mClient.DID_TID_Key = "";

			}
			
			// Any access right that is not exactly 96 hex characters (48 bytes) is replaced by 48
			// zero bytes. This includes the empty string set above when there is no temporary
			// credential and no matching TID entry.
			if(mClient.enc_access_right.length() != 96){
				byte[] AR = new byte[48];
				for (int j = 0; j < AR.length; j++) {		
					AR[j] = (byte) (0x00);
				}
				mClient.enc_access_right = String_Byte.bytArrayToHex(AR);
			}
			// JoinTime is milliseconds held as text; dividing by 1000 gives seconds, so "5000"
			// becomes 5. Non-numeric text throws NumberFormatException.
			mClient.create_date = (int) (Long.parseLong(info.tbClientList.get(i).JoinTime)/1000);
			
			
			String susFlag = "";
			// is_suspended keeps its default when SuspendFlag is null, and is true only for "1".
			if(info.tbClientList.get(i).SuspendFlag != null){
				susFlag			= info.tbClientList.get(i).SuspendFlag;						// 1, 0		
				mClient.is_suspended = susFlag.equals("1");
			}
			
			mClient.state = ConvertMap.client_status(info.tbClientList.get(i).ClientStatus);
						
		}
		

		return mClient;
	}
	/**
	 * Builds the code-lock form by the same steps as the 16-byte builder, with these differences:
	 * it reads tbAccessRight_4byte with flag columns 8 and 13, sets type from the stored
	 * access-right type, pads an empty access right with 80 zero bytes, and has no empty-string
	 * default or final length check.
	 */
	public BPSClient makePureClient_4byte(Convert_collect.CollectList info, int i, boolean admin) {								//Access_right를 위한 FID,DID 파악
		
		BPSClient mClient = new BPSClient();

		String FID			= info.tbClientList.get(i).FID_Str;
		String DID			= info.tbClientList.get(i).DID_Str;

		mClient.auto_FID = FID;
		mClient.auto_DID = DID;
		
		if(!Test_upload_Update.IsDelete) { 
			
			mClient.update_access_right = false;
			mClient.one_time_used = false;

			Cursor cursor = Infos.singleton().W_db_Open( "Run", "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[] { mClient.auto_DID, mClient.auto_FID }, MyApp.mContext, true, null, "");
			cursor.moveToFirst();
			
			String DID_FID_Key ="";

			if (cursor.getCount() > 0) {
				tbAccessRight_4byte m = new tbAccessRight_4byte(mContext);
				mClient.dec_access_right = m.GetAccess(mClient.auto_DID, mClient.auto_FID);
				
				if(cursor.getString(8)!=null){ //Update Access right
					if(cursor.getString(8).equals("1")){
						mClient.update_access_right = true;
					}
				}
				if(cursor.getString(13)!=null){ //One time used 
					if(cursor.getString(13).equals("1")){
						mClient.one_time_used = true;
					}
				}
				
				cursor.close();
							
				try {
					byte[] sdid_fid_key = Infos.singleton().getDID_FID_Key(mClient.auto_DID);
					if(sdid_fid_key != null){
						DID_FID_Key = String_Byte.bytArrayToHex(sdid_fid_key);
					}
				} catch (Exception e) {
					new LogException(e);
				}
				
			} else {
				cursor.close();
			}
			// The stored type is fetched twice, once to test for an empty value and once to parse
			// it, so a non-empty value must be an integer.
			if(!Infos.singleton().getAR_Type(mClient.auto_DID, mClient.auto_FID).equals("")){
				mClient.type = Integer.parseInt(Infos.singleton().getAR_Type(mClient.auto_DID, mClient.auto_FID));
			}
			
			//////////////////// Start convert New Credential/Access Right
			if(info.tbClientList.get(i).temp_Credential != null){
				mClient.enc_access_right = String_Byte.bytArrayToHex(info.tbClientList.get(i).temp_Credential);	
			}

			int k = -1;
			for(int idex=0; idex<info.tbPRC_TID.size(); idex++){
				if(info.tbPRC_TID.get(idex).DID_Str.equals(mClient.auto_DID)){
					k= idex;
					break;
				}
			}
			if(k>-1){
				if(info.tbPRC_TID.get(k).Credential != null){
					mClient.enc_access_right = String_Byte.bytArrayToHex(info.tbPRC_TID.get(k).Credential);
				}		
				if(mClient.enc_access_right == null || (mClient.enc_access_right != null && mClient.enc_access_right.equals("") ) ){
					// Here the padding is 80 zero bytes, which is 160 hex characters.
					byte[] AR = new byte[80];
					for (int j = 0; j < AR.length; j++) {		
						AR[j] = (byte) (0x00);
					}
					mClient.enc_access_right = String_Byte.bytArrayToHex(AR);
				}

			}
			
			mClient.DID_FID_SN = info.tbClientList.get(i).SN_Str;
			if(mClient.DID_FID_SN.equals("ffff"))
				mClient.DID_FID_SN = "";
			
			int m = -1;
			for(int idex=0; idex<info.tbDeviceList.size(); idex++){
				if(info.tbDeviceList.get(idex).DID_Str.equals(mClient.auto_DID)){
					m= idex;
					break;
				}
			}
			
			// only the first TID entry of this device decides
			int n = -1;
			
			for(int idex=0; idex<info.tbPRC_TID.size(); idex++){
				if(info.tbPRC_TID.get(idex).DID_Str.equals(mClient.auto_DID)){
					if(info.tbPRC_TID.get(idex).Admin_Client != null && info.tbPRC_TID.get(idex).Admin_Client.equals("C")){
						n= idex;
					}
					break;
				}
			}
			
			if(m>-1){
										
					if(n>-1){
						byte[] D_FFKey = null;			
							try {
								D_FFKey = AESencrypt.AES_Decrypt(info.tbDeviceList.get(m).DID_Key_RandomSimNO, info.tbDeviceList.get(m).SDID_FID_Key);			//SDID_FID_Key
							} catch (Exception e) {
								new LogException(e);
							}				

							if(D_FFKey != null)
								mClient.DID_TID_Key = String_Byte.bytArrayToHex(D_FFKey);
							else
								mClient.DID_TID_Key = "";
						
					}

					else{
						try {
							mClient.DID_TID_Key = DID_FID_Key;
							mClient.DID_FID_Key = DID_FID_Key;
						} catch (Exception e) {
							new LogException(e);
						}
					}
				
			}
			else{						// device not in the device list
				mClient.DID_TID_Key = "";
			}
				
			mClient.create_date = (int) (Long.parseLong(info.tbClientList.get(i).JoinTime)/1000);
			mClient.state = ConvertMap.client_status(info.tbClientList.get(i).ClientStatus);
			
			String susFlag = "";
			if(info.tbClientList.get(i).SuspendFlag != null){
				susFlag			= info.tbClientList.get(i).SuspendFlag;						// 1, 0		
				mClient.is_suspended = susFlag.equals("1");
			}
		}
		
		return mClient;
	}
	
}
