/*
 * Copies one row of the snapshot's Wi-Fi request list into a WIFIRequest backup record. Times are
 * converted from milliseconds to whole seconds, and status, operation and target are derived from
 * the row.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.WIFIRequest;
import com.melrato.keybutler.ota.model.WIFIOperation;

public class CreateWifi_Request {

	private static Context mContext;
	
	public CreateWifi_Request(Context mm) {
		mContext = mm;
	}

	public WIFIRequest makeWifi_Request(Convert_collect.CollectList info, int i, int key) {
		
		WIFIRequest mRequest = new WIFIRequest();
		
		mRequest.DID = info.tbWifi_Request.get(i).DID_Str;					//Device ID_Auto		
		// Dividing by 1000 truncates, so 5999 ms gives 5 s, and the int cast limits the result to
		// the int range.
		mRequest.end_date = (int)(info.tbWifi_Request.get(i).EndTime / 1000);			//UNIX Timestamp
		mRequest.roll = info.tbWifi_Request.get(i).RollingNO;
		mRequest.seq = info.tbWifi_Request.get(i).LockSEQ;
		mRequest.serial = info.tbWifi_Request.get(i).CommSEQ;
		mRequest.start_date = (int)(info.tbWifi_Request.get(i).StartTime / 1000);

		// A null or empty Flag gives status 0; any other Flag must parse as an integer or parseInt
		// throws.
		if (info.tbWifi_Request.get(i).Flag == null || info.tbWifi_Request.get(i).Flag.equals("")) {
			mRequest.status = 0;			//default: 0
		} else {
			mRequest.status = Integer.parseInt(info.tbWifi_Request.get(i).Flag);
		}
		
		// Status 3 selects CancelRemoteUnlock; every other status selects ReqmoteUnlock.
		if( mRequest.status == 3 ) {
			mRequest.setOperation(WIFIOperation.CancelRemoteUnlock);
		}
		else {
			mRequest.setOperation(WIFIOperation.ReqmoteUnlock);
		}
		
		// Target is 1 only for CommType "1"; null or any other value gives 0.
		if (info.tbWifi_Request.get(i).CommType != null && info.tbWifi_Request.get(i).CommType.equals("1")) {
			mRequest.target = 1;
		}
		else {
			mRequest.target = 0;
		}

		return mRequest;
	}
	
}
