/*
 * Turns one TID entry of the collected snapshot into a BPSTempKey backup record holding the device
 * ID, the TID serial and a hex TID key.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSTempKey;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class CreateTID_Key {

	private static Context mContext;
	
	public CreateTID_Key(Context mm) {
		mContext = mm;
	}

	public BPSTempKey makeTID_Key(Convert_collect.CollectList info, int i, int key) {
		
		BPSTempKey mTIDKey = new BPSTempKey();
		
		String DID				= info.tbPRC_TID.get(i).DID_Str;					//Device ID_Auto		
		String SN				= info.tbPRC_TID.get(i).SN_Str;
		
		mTIDKey.auto_DID = DID; 										//Device ID_Auto
		mTIDKey.DID_TID_SN = SN;
		
		byte[] Password = null;
    	try {
    		// The entry's SDID_TID_Key is decrypted with the device's DID_FID key through the
    		// native AES call. The result is cut or zero-padded to 16 bytes by Arrays.copyOf
    		// before hex encoding. Any exception is logged and leaves DID_TID_Key unset; the key
    		// argument is not read.
    		Password = NDKactivity.CallAesDecrypt(Infos.singleton(mContext).getDID_FID_Key(mTIDKey.auto_DID), info.tbPRC_TID.get(i).SDID_TID_Key);
    		mTIDKey.DID_TID_Key = String_Byte.bytArrayToHex(Arrays.copyOf(Password, 16));
    	} catch (Exception e1) {
    		new LogException(e1);
    	}
    	
    	return mTIDKey;
	}
	
}
