/*
 * Handles the admin side of a credential update that a client reported. execute passes the DID,
 * the sender id converted to bytes, and the sequence and roll numbers to mCoreDB. On success it
 * shows this event, sends a notification and refreshes the UI. The briefing renders the access
 * rights carried in the message.
 */
package com.melrato.keybutler.ota.model.event;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.NDK_AR_Data;
import com.melrato.keybutler.accessright.NDK_Convert16;
import com.melrato.keybutler.accessright.NDK_Summary;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

import nfc.api.general_fun.LogException;

public class Event_UpdateCredentialResult extends Event {

	@Override
	public String title() {
		return getLatestSenderName() + " "
				+ mContext.getString(R.string.key_updated) + " ("
				+ getLatestLockName() + ")";
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController ctrl) {
		ctrl.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
		ctrl.setClient(sender_email, getLatestSenderName());
		ctrl.setLock(getLatestLockName());
		boolean IsCodeLock = false;
		// A null DID is treated as a non-code lock.
		if (DID != null) {
			ParamConvert pc = new ParamConvert(MyApp.mContext);
			IsCodeLock = pc.IsCodeLock(DID);
		} else {
			IsCodeLock = false;
		}
		// Both branches convert the message with Bytes.toByteArray. Only the non-code branch
		// catches and logs failures, so an exception in the code-lock summary reaches the caller.
		if (IsCodeLock) {
			byte[] ar_data = Bytes.toByteArray(message);
			NDK_Summary ar = new NDK_Summary();
			String mArData = ar.MakeSummary(ar_data, DID);
			ctrl.setAccessRight(mArData);
		} else {
			NDK_AR_Data mAr_data = null;
			byte[] ar_data = Bytes.toByteArray(message);
			try {
				mAr_data = new NDK_Convert16().Byte2Desc(ar_data);
				NDK_Convert16 ndk_ar = new NDK_Convert16();
				String ar_String = ndk_ar.Desc_Str(mAr_data);
				ctrl.setAccessRight(ar_String);
			} catch (Exception e) {
				new LogException(e);
			}
		}
	}

	@Override
	public void execute() {
		Result result = mCoreDB.adminGotUpdateCredentialResultFromClient(DID,
				Bytes.toByteArray(sender_uuid), getSeqNumber(),
				getRollNumber());
		// ABORT_ACTION only records the event and marks it read, WRITING_FAILED leaves it
		// unrecorded, and any other result throws IllegalArgumentException.
		if (result == Result.SUCCESS) {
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
