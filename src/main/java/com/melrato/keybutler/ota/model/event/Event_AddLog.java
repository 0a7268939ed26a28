/*
 * Fetches a log record from the server path in action_url and stores it through
 * CoreDB.adminUpdateLog. On success it marks the event handled; for log versions "0" and "1" it
 * also shows unlock logs as visible notifications, or turns event code 27 into a
 * WifiEvent_SendLogV2. The stored log then drives the title, the briefing and getSortingDate.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.api.LogApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.LogEvent;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

import java.util.Date;

public class Event_AddLog extends Event {

  public Log log;

  @Override
  public void execute() {
    // A failed fetch returns with the event unmarked and log left as it was.
    ResultWithData rd = LogApi.getLogByPath(mInfos.getToken(), action_url);
    if (rd.result != Result.SUCCESS) {
      return;
    } else {
      log = (Log) rd.data;
    }

    rd = mCoreDB.adminUpdateLog(DID, Bytes.toByteArray(sender_uuid),
        log._ID,
        log.EVENT_CODE,
        log.TIME_STAMP,
        log.LOG_SERIAL_NUMBER,
        log.version,
        log.battery_status,
        getRollNumber(),
        log.DID_FID_SN,
        log.additional_data);

    if (rd.result == Result.SUCCESS) {
      // log is replaced by the record CoreDB returns, not the one fetched from the server.
      log = (Log) rd.data;
      // TIME_STAMP must be decimal milliseconds, and created_epoch keeps whole seconds, so "5500"
      // gives "5".
      long msec = Long.parseLong(log.TIME_STAMP);
      created_epoch = (msec / 1000) + "";
      mEventKeeper.add(id);
      trySetEventAsRead(id);

      if (log.version.equals("1") || log.version.equals("0")) {
        if (log.isUnlock()) {
          mVisibleEventKeeper.add(this);
          sendNotification();
          refreshUIForAll(mContext);
        } else if (log.EVENT_CODE.equals("27")) {
          LogEvent event = LogEvent.getByNumber(27);
          new WifiEvent_SendLogV2(
              MyApp.mContext,
              DID,
              "",
              Infos.singleton().getLockNameByDID(DID),
              getLatestSenderName(),
              msec,
              event)
              .saveAndRefreshUI();
        }
      }

    } else if (rd.result == Result.ABORT_ACTION) {
      mEventKeeper.add(id);
      trySetEventAsRead(id);
    } else if (rd.result == Result.WRITING_FAILED) {
      // Retry later
    } else {
      mEventKeeper.add(id);
      trySetEventAsRead(id);
      // Unexpected results are marked handled before the throw, so the exception does not leave
      // the event unmarked.
      throw new IllegalArgumentException();
    }
  }

  @Override
  public String title() {
    // The sender name and a space are prefixed only when the name is non-null and non-empty.
    if (getLatestSenderName() == null || (getLatestSenderName().equals(""))) {
      return String.format(mContext.getString(R.string.xxx_is_unlocked), getLatestLockName());
    } else {
      return getLatestSenderName() + " "
          + String.format(mContext.getString(R.string.xxx_is_unlocked), getLatestLockName());
    }
  }

  @Override
  public String message() {
    return clientTileAndName();
  }

  @Override
  public void setBriefing(BriefingController c) {
    c.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
    c.setClient(sender_email, getLatestSenderName());
    c.setLock(getLatestLockName());
  }

	@Override
	public Date getSortingDate() {
		// Before execute has stored a log, sorting falls back to the base event's date.
		if (log == null)
			return super.getSortingDate();
		else
			return log.getDate();
	}

}
