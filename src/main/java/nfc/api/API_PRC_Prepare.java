/*
 * Checks whether the local tbPRC_TID table has a row for a given DID.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

public class API_PRC_Prepare {
	public static boolean Has_TID (String Did, Context mContext) throws Exception {
		Cursor tbLog_Check_TID = null;
		// A null or empty DID skips the query and counts as true. Only an empty query result
		// returns false.
		if(!"".equals(Did) && Did !=null) {
			tbLog_Check_TID = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID " +
					"where DID_Str=? and FID_Str = ? ", new String[]{Did, ""}, mContext, true, null, "");
			tbLog_Check_TID.moveToFirst();
			if (tbLog_Check_TID.getCount() <= 0) {
				tbLog_Check_TID.close();
				return false;
			}
			else
				tbLog_Check_TID.close();
		}
		return true;
	}
}
