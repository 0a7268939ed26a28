/*
 * Refreshes the stored public account of the event's sender. It fetches the account by email and
 * writes it through mCoreDB. The event is then recorded and marked read, unless the fetch fails or
 * the write reports WRITING_FAILED.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;

public class Event_UpdateAccount extends Event {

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
		if (rd.result != Result.SUCCESS)
			return;
		PublicAccount a = (PublicAccount) rd.data;

		Result result = mCoreDB.updateAccount(a);
		// Returning here leaves the event unrecorded; SUCCESS and every other result fall through
		// to recording it.
		if (result == Result.WRITING_FAILED) {
			return;
		} else if (result == Result.SUCCESS) {

		} else {
			result = Result.ABORT_ACTION;
		}

		mEventKeeper.add(this.id);
		trySetEventAsRead(this.id);
	}

}
