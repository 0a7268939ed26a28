/*
 * Handles the admin side of a suspend or restore. The client's report goes to mCoreDB with its
 * sequence and roll numbers. On success the code adds a visible local event naming the client,
 * sends a notification and refreshes the UI. The title puts the sender name first, then the
 * suspended or restored text and the lock.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Dates;

public class Event_SuspendRestoreResult extends Event {

	@Override
	public String title() {
		return isSuspended() ? getLatestSenderName() + " "
				+ mContext.getString(R.string.client_key_suspended) + " ("
				+ getLatestLockName() + ")" : getLatestSenderName() + " "
				+ mContext.getString(R.string.client_key_restored) + " ("
				+ getLatestLockName() + ")";
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController ctrl) {
		ctrl.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
		ctrl.setAdmin(sender_email, getLatestSenderName());
		ctrl.setLock(lock_name);
	}

	@Override
	public void execute() {
		// SUCCESS runs the full flow and ABORT_ACTION only records the event and marks it read.
		// WRITING_FAILED returns without recording, and any other result throws
		// IllegalArgumentException.
		Result result = mCoreDB.adminGotSuspendRestoreResult(DID, sender_uuid,
				getSeqNumber(), getRollNumber(), timestamp_in_millis,
				isSuspended());
		if (result == Result.SUCCESS) {
			mEventKeeper.add(this.id);
			Event localEvent = new LocalEvent_Suspend_RestoreReceived(mContext,
					DID, isSuspended(), Integer.toString(getRollNumber()),
					sender_uuid, getLatestSenderName(), sender_email,
					lock_name);
			mVisibleEventKeeper.add(localEvent);
			trySetEventAsRead(this.id);
			localEvent.sendNotification();
			refreshUIForAll(mContext);
		} else if (result == Result.ABORT_ACTION) {
			mEventKeeper.add(this.id);
			trySetEventAsRead(this.id);
		} else if (result == Result.WRITING_FAILED) {
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Only the two-character prefix is read here; "01" means suspended.
	 */
	private boolean isSuspended() {
		return message.substring(0, 2).equals("01");
	}

}
