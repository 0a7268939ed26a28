/*
 * Records through CoreDB that a lock was reclaimed by another admin. On success it marks the event
 * handled, keeps it visible, notifies and refreshes the UI; ABORT_ACTION is marked without
 * notifying, WRITING_FAILED is left unmarked, and any other result throws. title, message and
 * setBriefing add the lock name only when one is known.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Checker;
import com.melrato.keybutler.util.Dates;

public class Event_ClaimLock extends Event {

  @Override
  public void execute() {
    Result r = mCoreDB.adminsLockReclaimedByOthers(DID, roll_number);

    if (r == Result.SUCCESS) {
      mEventKeeper.add(id);
      mVisibleEventKeeper.add(this);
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
    // The emptiness check reads the raw lock_name field, while the suffix uses getLatestLockName.
    if (lock_name == null || lock_name.equals("")) {
      return mContext.getString(R.string.lock_reclaimed_by_others);
    } else {
      return mContext.getString(R.string.lock_reclaimed_by_others) + " (" + getLatestLockName()
          + ")";
    }
  }

  @Override
  public String message() {
    if (Checker.isNotNullOrEmpty(getLatestLockName())) {
      return mContext.getString(R.string.lock_name) + ": " + getLatestLockName();
    } else {
      return "";
    }
  }

  @Override
  public void setBriefing(BriefingController c) {
    c.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
    c.setDetails(c.getString(R.string.lock_reclaimed_by_others_content));
    // The lock row is set only when a lock name exists.
    if (Checker.isNotNullOrEmpty(getLatestLockName())) {
      c.setLock(getLatestLockName());
    }
  }

}
