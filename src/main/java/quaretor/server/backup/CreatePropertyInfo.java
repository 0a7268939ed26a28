/*
 * Builds BPSPropertyInfo backup records from rows of a collected snapshot. Lock parameter rows
 * become BPSLock properties, named through a fixed table of parameter IDs. Client rows become
 * BPSClient suspend or access-right properties. Each method reads the row at index i, fills in the
 * table, instance and property names, turns the row's seconds value into milliseconds, and asks
 * the Infos singleton whether the value still has to be synced. The constructor stores the Context
 * in a static field, so every instance sees the Context given to the most recently constructed
 * one.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.keybutler.ota.storage.Infos;

public class CreatePropertyInfo {

	private static Context mContext;
	
	public CreatePropertyInfo(Context mm) {
		mContext = mm;
	}

	/**
	 * Returns null for any parameter ID outside the mapping, so callers must skip null results;
	 * the type argument is not read. Matching is exact and case-sensitive against lowercase hex
	 * strings, so "0A" would not map to auto_locking_delay.
	 */
	public BPSPropertyInfo makePropertyInfo(Convert_collect.CollectList info, int i, int type) {
				
		BPSPropertyInfo mPropertyInfo = new BPSPropertyInfo();
		
		String DID				= info.tbModalParam.get(i).DID_Str;						//Device ID_Auto
		String ParamID			= info.tbModalParam.get(i).ParamID_Str;
	
		mPropertyInfo.table_name = "BPSLock";
		mPropertyInfo.instance_id = DID;
		if(ParamID.equals("00"))
			mPropertyInfo.property_name = "is_mute";
		else if(ParamID.equals("03"))
			mPropertyInfo.property_name = "channel_mode";
		else if(ParamID.equals("04"))
			mPropertyInfo.property_name = "is_double_auth";
		else if(ParamID.equals("06"))
			mPropertyInfo.property_name = "netcode_mode";
		else if(ParamID.equals("0a"))
			mPropertyInfo.property_name = "auto_locking_delay";
		else if(ParamID.equals("0d"))
			mPropertyInfo.property_name = "feature_selection";
		else if(ParamID.equals("0f"))
			mPropertyInfo.property_name = "day_lock_out";
		else if(ParamID.equals("11"))
			mPropertyInfo.property_name = "touch_ignore_prefix";
		else if(ParamID.equals("13"))
			mPropertyInfo.property_name = "touch_random_digits";
		else if(ParamID.equals("25"))
			mPropertyInfo.property_name = "code_free_mode";
		else if(ParamID.equals("28"))
			mPropertyInfo.property_name = "keypad_illum";
		else if(ParamID.equals("30"))
			mPropertyInfo.property_name = "is_locking_status_led_enabled";
		else if(ParamID.equals("31"))
			mPropertyInfo.property_name = "is_lock_down_enabled";
		else if(ParamID.equals("33"))
			mPropertyInfo.property_name = "dst";
		else if(ParamID.equals("40"))
			mPropertyInfo.property_name = "netcode_grace_period";
		else if(ParamID.equals("45"))
			mPropertyInfo.property_name = "rem_sensors";
		else if(ParamID.equals("47"))
			mPropertyInfo.property_name = "netcode_block_previous";
		else if(ParamID.equals("4c"))
			mPropertyInfo.property_name = "is_first_man_in";
		
		if(mPropertyInfo.property_name == null)
			return null;
		
		// seconds to milliseconds
		mPropertyInfo.modified_in_millis = info.tbModalParam.get(i).ParamStampTime * 1000L;	
		// The sync flag is looked up with the raw ParamID string and DID, not with the mapped
		// property name.
		mPropertyInfo.require_sync_to_lock = Infos.singleton().IsParamSync(DID, ParamID);

		return mPropertyInfo;
	}
	
	/**
	 * mActName chooses the property: "suspend" gives is_suspended and "update" gives
	 * dec_access_right. Any other action leaves property_name and both sync flags unset, but the
	 * record is still returned with its timestamp.
	 */
	public BPSPropertyInfo makePropertyInfo_Client(Convert_collect.CollectList info, int i, String mActName) {
		
		BPSPropertyInfo mPropertyInfo = new BPSPropertyInfo();

		String DID			= info.tbClientList.get(i).DID_Str;
		String FID			= info.tbClientList.get(i).FID_Str;
	
		mPropertyInfo.table_name = "BPSClient";
		mPropertyInfo.instance_id = DID;
		mPropertyInfo.instance_id_2 = FID;

		if(mActName.equals("suspend")){
			mPropertyInfo.property_name = "is_suspended";
			mPropertyInfo.require_sync_to_user = Infos.singleton().IsNeedLockSync_Suspend(DID, FID);
			// Lock sync copies the user-sync result, so for both client actions the two flags
			// always hold the same value.
			mPropertyInfo.require_sync_to_lock = mPropertyInfo.require_sync_to_user;
		}

		else if(mActName.equals("update")) {
			mPropertyInfo.property_name = "dec_access_right";
			mPropertyInfo.require_sync_to_user = Infos.singleton().IsNeedLockSync_UpdateAR(DID, FID);
			mPropertyInfo.require_sync_to_lock = mPropertyInfo.require_sync_to_user;
		}
		// seconds to milliseconds
		mPropertyInfo.modified_in_millis = info.tbClientList.get(i).CommSeq_SN * 1000L;

		return mPropertyInfo;
	}
	
	
}
