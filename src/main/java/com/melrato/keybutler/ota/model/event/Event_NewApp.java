/*
 * Builds a locally created notice that a newer app version exists. The constructor fills the id,
 * operation, creation time, version and text, and the briefing shows the version, the details and
 * the new-app buttons. Executing it does nothing.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class Event_NewApp extends Event {

	public Event_NewApp(Context c, String version, String message) {
		initTransientFields(c);
		this.id = UUID.randomUUID().toString();
		this.operation = Operation.NEW_APP_AVAILABLE.name();
		// Stored as whole seconds in a string: for example, 1,234,567 ms becomes "1234".
		this.created_epoch = "" + (new Date().getTime() / 1000);
		this.version = version;
		this.message = message;
	}

	@Override
	public String title() {
		// Reads strings from the application-wide MyApp context rather than the event's own
		// context.
		return MyApp.mContext.getString(R.string.UI_NewAppAvailable_title);
	}

	@Override
	public String message() {
		return MyApp.mContext.getString(R.string.UI_NewAppAvailable_cont);
	}

	@Override
	public void setBriefing(BriefingController ctrl) {
		ctrl.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
		ctrl.setApp_Version(version);
		ctrl.setDetails(message);
		ctrl.showNewAppButtons();
	}

	@Override
	public void execute() {
	}
	public void setError(BleErrorType e) {
	}

}
