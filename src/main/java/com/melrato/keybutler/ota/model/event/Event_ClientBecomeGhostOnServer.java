/*
 * Records in CoreDB that the sending client became a ghost on the server. On success it marks the
 * event handled, shows a LocalEvent_ClientBecomeGhostOnServer built from the sender's uuid, name
 * and email, notifies and refreshes the UI. ABORT_ACTION only marks the event, WRITING_FAILED
 * leaves it unmarked, and other results throw.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_ClientBecomeGhostOnServer extends Event {

	@Override
	public void execute() {
		
		Result r = mCoreDB.clientBecomeGhostOnServer(Bytes.toByteArray(sender_uuid));
		if (r == Result.SUCCESS) {
			
			mEventKeeper.add(id);
			// The visible list receives this separate local event rather than the event itself.
			mVisibleEventKeeper.add(new LocalEvent_ClientBecomeGhostOnServer(mContext, sender_uuid, getLatestSenderName(), sender_email));
			trySetEventAsRead(id);
			sendNotification();
			refreshUIForAll(mContext);
		
		} else if (r == Result.ABORT_ACTION) {
			
			mEventKeeper.add(id);
			trySetEventAsRead(id);
		
		} else if (r == Result.WRITING_FAILED) {
			
			// Retry later
		
		} else {
			
			throw new IllegalArgumentException();
		}
	}

	@Override
	public String title() {
		return mContext.getString(R.string.client_become_ghost);
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController c) {
  	c.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
		c.setClient(sender_email, getLatestSenderName());
		c.setDetails(c.getString(R.string.client_become_ghost_content));
	}

}
