/*
 * Presents a first credential sent by an admin for the user to accept or reject. execute downloads
 * the Credential from action_url and, on success, marks the event handled and visible and
 * notifies. reportResult later stores the credential when it is accepted, queues a
 * Request_AddClientResult with the answer and updates the visible entry. setBriefing builds the
 * access-right summary and shows accept/reject buttons until an answer is recorded; reportResult
 * needs credential set by a successful execute.
 */
package com.melrato.keybutler.ota.model.event;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.NDK_Summary;
import com.melrato.keybutler.accessright.SummaryMaker;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.request.Request_AddClientResult;
import com.melrato.keybutler.util.Dates;

import nfc.api.general_fun.String_Byte;

public class Event_FirstCredential extends Event {

	@Override
	public void execute() {
		
		ResultWithData rd = ClientApi.getCredential(mInfos.getToken(), action_url);
		
		// Any result other than SUCCESS leaves the event unmarked and credential unset.
		if (rd.result == Result.SUCCESS) {
			
			credential = (Credential) rd.data;
			
			mEventKeeper.add(id);
			mVisibleEventKeeper.add(this);
			trySetEventAsRead(id);
			sendNotification();
			refreshUIForAll(mContext);
		}
	}
	
	@Override
	public String title() {
		return mContext.getString(R.string.new_key_confirm) + " (" + getLatestLockName() + ")";
	}

	@Override
	public String message() {
		return lockTitleAndName();
	}
	
	public Result reportResult(boolean isAccepted) {
		this.isAccepted = (isAccepted) ?
				TriBoolean.TRUE : TriBoolean.FALSE;
		isReadOnApp = true;
		
		Result result = Result.SUCCESS;
		
		LockInfo lockInfo = new LockInfo(DID, getLatestLockName(),
				credential.mac_address);
		
		// A rejection skips the database write, so result stays SUCCESS and the rejection is still
		// queued for sending.
		if (isAccepted)
			result = mCoreDB.clientGotFirstCredential(credential, lockInfo, sender_uuid,
					getLatestSenderName(), sender_email);

		// Leave request to api to send.
		if (result == Result.SUCCESS) {

			Request_AddClientResult req = new Request_AddClientResult(mContext, credential.client,
					credential.seqNumber(), credential.rollNumber(), isAccepted);
			mPendingRequestMaker.put(req);
			
			// The stored visible entry is updated so the briefing shows the recorded answer
			// instead of the buttons.
			mVisibleEventKeeper.update(this);
		
		} else if (result == Result.ABORT_ACTION) {
			
			mVisibleEventKeeper.delete(this);
		
		} else if (result == Result.WRITING_FAILED) {
			
			// Retry later
		
		} else {
			
			throw new IllegalArgumentException();
		}

		// Badge counts are refreshed for SUCCESS, ABORT_ACTION and WRITING_FAILED; only the
		// throwing branch skips this.
		refreshUIForBadgeNumbers(mContext);

		return result;
	}
	
	@Override
	public void setBriefing(BriefingController c) {
		
		String accessRight = null;

		boolean isCodeLock = false;
		
		// Prefers the credential's DID for the code-lock check and falls back to the event's DID;
		// with neither, isCodeLock stays false.
		if (credential != null && credential.DID != null)
	        isCodeLock = (new ParamConvert(MyApp.mContext).IsCodeLock(credential.DID));
		else if (DID != null)
	    		isCodeLock = (new ParamConvert(MyApp.mContext).IsCodeLock(DID));
		
		if (credential != null) {
			if(!isCodeLock){
				AccessData accessData = mInfos
						.parseAccess(credential);

				accessRight = new SummaryMaker(c.getActivity(), accessData).make();
			}else{
				String dec_access_right = credential.dec_access_right;
	            int client_type = credential.client_type;
	  
	            // For code locks, client_type 1 and 2 map to fixed texts, and any other type
	            // decodes the hex dec_access_right and summarises it through NDK_Summary for the
	            // credential's DID.
	            if(client_type == 1)
	                accessRight = MyApp.mContext.getResources().getString(R.string.one_time);
	            else if(client_type == 2)
	                accessRight = MyApp.mContext.getResources().getString(R.string.AR_Technician);
	            else{
	                byte[] ar = String_Byte.HextoByteArray(dec_access_right);
	                accessRight = new NDK_Summary().MakeSummary(ar, credential.DID);
	            }
			}
		} else {
			// Without a credential the access-right row is empty and no message is set.
			accessRight = "";
		}
		
    c.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
		c.setAdmin(sender_email, getLatestSenderName());
		c.setLock(getLatestLockName());
		c.setAccessRight(accessRight);
		
		if (credential != null) {
			c.setMessage(credential.message);
		}
		
		// OTHER means no answer has been recorded yet, so the accept/reject buttons are shown;
		// TRUE or FALSE show the recorded result instead.
		if (isAccepted == TriBoolean.OTHER) {
			c.showFirstCredentialButtons();
		} else if (isAccepted == TriBoolean.TRUE) {
			c.setResult(c.getString(R.string.accepted));
		} else if (isAccepted == TriBoolean.FALSE) {
			c.setResult(c.getString(R.string.rejected));
		}
	}
}
