/*
 * Fallback event whose title and message are the localized "unknown" string; it shows no briefing
 * and executing it does nothing.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;

public class Event_Unknown extends Event {

	@Override
	public String title() {
		return mContext.getString(R.string.unknown);
	}

	@Override
	public String message() {
		return mContext.getString(R.string.unknown);
	}

	@Override
	public void setBriefing(BriefingController ctrl) {
	}

	@Override
	public void execute() {
	}
}
