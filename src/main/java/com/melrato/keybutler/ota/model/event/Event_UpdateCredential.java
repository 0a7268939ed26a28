/*
 * Installs an updated credential on the client side. execute downloads the credential from
 * action_url with the session token and stores it through mCoreDB. On success it queues a result
 * request, shows this event, sends a notification and refreshes the UI. setBriefing then renders
 * the credential's access rights, so it relies on the credential that execute set.
 */
package com.melrato.keybutler.ota.model.event;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.NDK_Summary;
import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.Request_UpdateCredentialResult;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;

import nfc.api.AccessRight;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class Event_UpdateCredential extends Event {
	@Override
	public String title() {
		return mContext.getString(R.string.client_key_updated)
				+ " ("
				+ getLatestLockName() + ")";
	}

	@Override
	public String message() {
		return lockTitleAndName();
	}

	@Override
	public void setBriefing(BriefingController ctrl) {
		ctrl.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
		ctrl.setAdmin(sender_email, getLatestSenderName());
		ctrl.setLock(lock_name);
		try {
			boolean IsCodeLock = false;
			// If execute has not stored a credential, reading credential.DID throws
			// NullPointerException; the catch below logs it and the access right stays unset.
			if (credential.DID != null) {
				ParamConvert pc = new ParamConvert(MyApp.mContext);
				IsCodeLock = pc.IsCodeLock(credential.DID);
			} else {
				IsCodeLock = false;
			}
			// Code locks get a summary built from the hex access-right string turned into bytes;
			// other locks format the same string through AccessRight.
			if (IsCodeLock) {
				byte[] ar_data = String_Byte
						.HextoByteArray(credential.dec_access_right);
				NDK_Summary ar = new NDK_Summary();
				String mArData = ar.MakeSummary(ar_data, credential.DID);
				ctrl.setAccessRight(mArData);
			} else {
				AccessRight ndk_ar = new AccessRight(MyApp.mContext);
				String fid=Infos.singleton().getFid();
				String mArData = ndk_ar.Notification_AR_Info(credential.dec_access_right);
				ctrl.setAccessRight(mArData);
			}
		} catch (Exception e) {
			new LogException(e);
		}		
	}

	@Override
	public void execute() {
		ResultWithData rd = ClientApi.getCredential(mInfos.getToken(),
				action_url);
		// A failed download returns before recording, so the event is not marked read.
		if (rd.result != Result.SUCCESS)
			return;
		this.credential = (Credential) rd.data;

		Result result = mCoreDB.clientUpdateCredential(credential);
		// SUCCESS also adds this event to the visible keeper and ABORT_ACTION only records it and
		// marks it read. WRITING_FAILED leaves it unrecorded, and any other result throws
		// IllegalArgumentException.
		if (result == Result.SUCCESS) {
			Request_UpdateCredentialResult r = new Request_UpdateCredentialResult(
					mContext, action_url, credential);
			mPendingRequestMaker.put(r);

			mEventKeeper.add(this.id);
			mVisibleEventKeeper.add(this);
			trySetEventAsRead(this.id);
			sendNotification();
			refreshUIForAll(mContext);
		} else if (result == Result.ABORT_ACTION) {
			mEventKeeper.add(this.id);
			trySetEventAsRead(this.id);
		} else if (result == Result.WRITING_FAILED) {
		} else {
			throw new IllegalArgumentException();
		}
	}
}
