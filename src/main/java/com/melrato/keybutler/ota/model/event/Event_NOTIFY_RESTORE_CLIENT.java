/*
 * Handles a restore-client notice on a cloud-centric setup. It posts "event_restore" to the server
 * and, only when the reply is exactly "OK", queues a tbWifi_Request row built from the admin
 * rolling number and the client sequence number. The event is recorded and marked read whatever
 * the outcome.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.quaretor.cloud_centric.API_GetBPSClient;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.storage.Infos;

public class Event_NOTIFY_RESTORE_CLIENT extends Event {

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
		// Notify Cloud To Respond The Server
		if(Infos.singleton().IsCloudCentri()&&"OK".equals(API_GetBPSClient.GetBPSClient_V2_Post(DID, sender_uuid, "event_restore"))){
			String DID_Str=DID;	
			String FID_Str=sender_uuid;
			int Result=0;
			String Command="1a";		//Add 1a 
			int Rand_Lock_TS0=Infos.singleton().getAdminRollingNO(DID); // Admin Rolling Number
			int FID_TS1=Infos.singleton().getClientSeqNObyFID(DID, sender_uuid);	//  Client Command Sequence Number
			long DevTS2=0;
			String  AR_byte="";
			String RootPublicKey="";
			String AdminPublicKey="";
			long TS_S3=0;
			long ValidTime_S4=0;
			Infos.singleton().append_tbWifi_Request(DID_Str, FID_Str, Result, Command, Rand_Lock_TS0, FID_TS1, DevTS2, null, AR_byte, RootPublicKey, AdminPublicKey, null, TS_S3, ValidTime_S4, "tbWifi_Request");
		}
		mEventKeeper.add(id);
		trySetEventAsRead(id);
	}

}
