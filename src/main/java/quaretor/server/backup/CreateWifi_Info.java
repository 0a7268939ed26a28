/*
 * Builds a WIFIInfo backup record for one snapshot device from its gateway's tbGatewayList row and
 * its Wi-Fi parameter. The gateway flag sets the status. The on and changed values are filled in
 * only when the device is paired with a gateway.
 */
package quaretor.server.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.quaretor.backup.model.WIFIInfo;
import com.melrato.keybutler.ota.storage.Infos;

public class CreateWifi_Info {

	private static Context mContext;

	public CreateWifi_Info(Context mm) {
		mContext = mm;
	}

	public WIFIInfo makeWifiInfo(Convert_collect.CollectList info, int i, int key) {

		String did = info.tbDeviceList.get(i).DID_Str;
		boolean isWiFiOn = Infos.singleton(mContext).IsWifiAvailable(did, true);
		boolean isWifiSync = Infos.singleton(mContext).IsGatewayPaired(did);

		WIFIInfo mInfo = new WIFIInfo();

		mInfo.auto_DID = did;

		String GWID = Infos.singleton().getGatewayID_fromDID_Str(did);

		Cursor GateInfo = Infos.singleton().W_db_Open("Run", "select Flag, SSID from tbGatewayList where GatewayID=? ",
				new String[] { GWID }, mContext, true, null, "");
		GateInfo.moveToFirst();
		// Status mapping: a null flag gives 2, "A" gives 1, "D" gives 3, and any other flag gives
		// 0. No gateway row gives 0 and an empty gateway_id.
		if (GateInfo.getCount() > 0) {
			mInfo.gateway_id = GWID;
			String flag_str = GateInfo.getString(0);
			if (flag_str == null)
				mInfo.status = 2;
			else if (flag_str.equals("A"))
				mInfo.status = 1;
			else if (flag_str.equals("D"))
				mInfo.status = 3;
			else
				mInfo.status = 0;
		} else { // No Records
			mInfo.status = 0;
			mInfo.gateway_id = "";
		}
		GateInfo.close();

		// is_on_changed is true only when the ParamSync column of parameter "21" for this DID is
		// "1". For unpaired devices, both fields keep their defaults.
		if (isWifiSync) {
			mInfo.is_on = isWiFiOn;
			mInfo.is_on_changed = getValue(did, "21", 2).equals("1");
		}

		return mInfo;
	}

	/**
	 * Flag picks the column: 1 returns Value_Str and 2 returns ParamSync. A missing row, a null
	 * value or any other Flag returns "", so callers can call equals without a null check.
	 */
	private String getValue(String DID, String P_ID, int Flag) {
		Cursor ParamInfo = Infos.singleton().W_db_Open("Run",
				"select Value_Str, ParamSync from tbModalParam where DID_Str= ?  and ParamID_Str= ?",
				new String[] { DID, P_ID }, mContext, true, null, "");
		String ReturnValue = "";
		if (ParamInfo.getCount() > 0) {
			ParamInfo.moveToFirst();
			if (Flag == 1) {
				if (ParamInfo.getString(0) != null) {
					ReturnValue = ParamInfo.getString(0);
				}
			} else if (Flag == 2) {
				if (ParamInfo.getString(1) != null) {
					ReturnValue = ParamInfo.getString(1);
				}
			}
		}
		ParamInfo.close();
		return ReturnValue;
	}
}
