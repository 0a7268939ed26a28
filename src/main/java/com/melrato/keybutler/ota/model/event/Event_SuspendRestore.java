/*
 * Applies a key suspend or restore that an admin sent to this client. The message carries a
 * two-character flag followed by encrypted data. execute hands both to mCoreDB and, on success,
 * queues a result request for the admin, adds a visible local event, sends a notification and
 * refreshes the UI.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.Request_SuspendRestoreResult;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_SuspendRestore extends Event {

	@Override
	public String title() {
		return isSuspended() ? mContext
				.getString(R.string.client_key_suspended)
				+ " ("
				+ getLatestLockName().trim()
				+ ")"
				: mContext.getString(R.string.client_key_restored)
						+ " ("
						+ getLatestLockName().trim() + ")";
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController ctrl) {
		ctrl.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
		ctrl.setAdmin(sender_email, getLatestSenderName());
		ctrl.setLock(getLatestLockName());
	}

	@Override
	public void execute() {
		// SUCCESS runs the full flow and ABORT_ACTION only records the event and marks it read.
		// WRITING_FAILED leaves the event unrecorded, and any other result throws
		// IllegalArgumentException.
		Result result = mCoreDB.clientSuspendRestore(DID, getSeqNumber(),
				getRollNumber(), timestamp_in_millis, getEncryptedData(),
				isSuspended());
		if (result == Result.SUCCESS) {
			Request_SuspendRestoreResult r = new Request_SuspendRestoreResult(
					mContext, DID, sender_uuid, getRollNumber(),
					getSeqNumber(), timestamp_in_millis, isSuspended());
			mPendingRequestMaker.put(r);

			// Create local events
			mEventKeeper.add(this.id);
			// The visible entry is a separate local event that carries the roll number as text;
			// this event itself is not added.
			Event localEvent = new LocalEvent_Suspend_Restore(mContext, DID,
					isSuspended(),
					Integer.toString(getRollNumber()),
					this.lock_name);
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
	 * A message beginning "01" means suspend and any other prefix means restore. A message shorter
	 * than two characters throws from substring.
	 */
	private boolean isSuspended() {
		return message.substring(0, 2).equals("01");
	}

	/**
	 * Takes everything after the flag: for example, "01ABCD" passes "ABCD" to Bytes.toByteArray.
	 */
	private byte[] getEncryptedData() {
		return Bytes.toByteArray(message.substring(2, message.length()));
	}

}
