/*
 * For a cloud-centric setup, reports a first-credential event to the server by posting "event_add"
 * for this lock DID and sender, and logs the client sequence number before and after the post. In
 * every setup it then records the event id and marks it read. Title, message and briefing are
 * empty.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.quaretor.cloud_centric.API_GetBPSClient;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogShow;

public class Event_NOTIFY_FIRST_CREDENTIAL extends Event {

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
			LogShow.Log_Show("**ServerLog**Sequence", "Notify Add Start Seq "+Integer.toString(Infos.singleton().getClientSeqNObyFID(DID, sender_uuid)));
			API_GetBPSClient.GetBPSClient_V2_Post(DID,sender_uuid, "event_add");
			LogShow.Log_Show("**ServerLog**Sequence", "Notify Add End Seq "+Integer.toString(Infos.singleton().getClientSeqNObyFID(DID, sender_uuid)));
		}
		mEventKeeper.add(id);
		trySetEventAsRead(id);
	}

}
