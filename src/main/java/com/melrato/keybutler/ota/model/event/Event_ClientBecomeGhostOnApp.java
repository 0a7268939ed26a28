/*
 * Marks the sender as a ghost client in CoreDB without any visible event. SUCCESS and ABORT_ACTION
 * mark the event handled, while WRITING_FAILED and every other result leave it unmarked without
 * throwing. title, message and setBriefing are all empty.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;

public class Event_ClientBecomeGhostOnApp extends Event {

	@Override
	public void execute() {
		
		Result r = mCoreDB.clientBecomeGhostOnApp(Bytes.toByteArray(sender_uuid));
		if (r == Result.SUCCESS) {
			
			mEventKeeper.add(id);
			trySetEventAsRead(id);
		
		} else if (r == Result.ABORT_ACTION) {
			
			mEventKeeper.add(id);
			trySetEventAsRead(id);
		
		} else if (r == Result.WRITING_FAILED) {
			
			// Retry later
		}
	}

	@Override
	public String title() {
		return "";
	}

	@Override
	public String message() {
		return "";
	}

	@Override
	public void setBriefing(BriefingController c) {
	}

}
