/*
 * Refreshes a stored lock. It fetches the sender's public account by email and the lock's info by
 * DID with the session token, then writes both, with the roll number, through mCoreDB.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;

public class Event_UpdateLock extends Event {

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
		ResultWithData rd = AccountApi.getPublicInfo(sender_email);
		// A failed fetch here or below returns without recording, as a WRITING_FAILED write does,
		// so the event is not marked read.
		if (rd.result != Result.SUCCESS)
			return;
		PublicAccount a = (PublicAccount) rd.data;

		rd = LockApi.query(mInfos.getToken(), DID);
		if (rd.result != Result.SUCCESS)
			return;
		LockInfo l = (LockInfo) rd.data;

		Result result = mCoreDB.updateLock(l, a, getRollNumber());
		if (result == Result.WRITING_FAILED) {
			return;
		} else if (result == Result.SUCCESS) {

		} else {
			result = Result.ABORT_ACTION;
		}

		// Reached on SUCCESS and on any other write result except WRITING_FAILED.
		mEventKeeper.add(this.id);
		trySetEventAsRead(this.id);
	}

}
