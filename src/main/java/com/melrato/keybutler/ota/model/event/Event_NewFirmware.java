/*
 * Describes a locally created notice that new firmware is available for one lock. The constructor
 * stores the admin rolling number for the DID as text. setError switches the title to the error's
 * own title, and the briefing shows the lock, DID, firmware version, message and firmware buttons.
 * Executing it does nothing.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class Event_NewFirmware extends Event {

	public Event_NewFirmware(Context c, String did, String version,
			String message, String lock) {
		initTransientFields(c);
		this.id = UUID.randomUUID().toString();
		this.operation = Operation.FIRMWARE_AVAILABLE.name();
		this.created_epoch = "" + (new Date().getTime() / 1000);
		this.DID = did;
		this.message = message;
		this.version = version;
		// Read once at construction, so later changes to the rolling number are not reflected in
		// this event.
		this.roll_number = Integer.toString(Infos.singleton()
				.getAdminRollingNO(did));
		this.lock_name = lock;
	}

	public void setError(BleErrorType e) {
		this.bleErrorType = e;
	}

	@Override
	public String title() {
		// A null error type gives the plain new-firmware title, formatted with the latest lock
		// name.
		return (bleErrorType == null) ? String.format(
				mContext.getString(R.string.New_FW_Ver),
				getLatestLockName()) : bleErrorType.title(mContext, getLatestLockName());
	}

	@Override
	public String message() {
		return getLatestLockName();
	}

	@Override
	public void setBriefing(BriefingController ctrl) {
		ctrl.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
		ctrl.setLock(getLatestLockName());
		ctrl.setDID_Str(DID);
		ctrl.setFW_Version(version);
		ctrl.setMessage(message);
		ctrl.showNewFWButtons();
	}

	@Override
	public void execute() {
	}

}
