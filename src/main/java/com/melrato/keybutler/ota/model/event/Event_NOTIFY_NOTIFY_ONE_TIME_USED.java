/*
 * Flags the sender's client row as suspended on a cloud-centric setup when its sequence number is
 * not ahead of the event time. In every setup it then records the event and marks it read.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.ContentValues;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.storage.Infos;

public class Event_NOTIFY_NOTIFY_ONE_TIME_USED extends Event {

	@Override
	public String title() {
		return "";
	}

	@Override
	public String message() {
		return "";
	}

	@Override
	public void setBriefing(BriefingController ctrl) {
	}

	@Override
	public void execute() {
		// insert into server
		if(Infos.singleton().IsCloudCentri()){
			// The check is in seconds: a timestamp of 5000 ms gives 5, so a sequence number of 5
			// updates the row and 6 skips it.
			if(Infos.singleton().getClientSeqNObyFID(DID, sender_uuid)<=(int)(timestamp_in_millis/1000)){
			ContentValues cv = new ContentValues();
			cv.put("SuspendFlag", "1");
			// Stores the raw millisecond timestamp, not the seconds value used in the check above.
			cv.put("CommSeq_SN", timestamp_in_millis);
			Infos.singleton().W_db_Open("Update","DID_Str=? and FID_Str= ?", new String[]{DID,sender_uuid},mContext, false, cv, "tbClientList");
			}
		}
		mEventKeeper.add(id);
		trySetEventAsRead(id);
	}

}
