/*
 * Deletes this device's credential for lock DID at the event's sequence and roll numbers. On
 * success it queues a Request_DeleteClientResult addressed to action_url, marks the event handled,
 * keeps it visible, notifies and refreshes the UI. ABORT_ACTION only marks the event,
 * WRITING_FAILED leaves it unmarked, and other results throw.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.Request_DeleteClientResult;
import com.melrato.keybutler.util.Dates;

public class Event_DeleteClient extends Event {

  @Override
  public void execute() {
    Result r = mCoreDB.clientDeleteCredential(DID, getSeqNumber(), getRollNumber());

    if (r == Result.SUCCESS) {
      // The reply is queued only after the local delete succeeded, and it carries the same
      // sequence and roll numbers passed to clientDeleteCredential.
      Request_DeleteClientResult req = new Request_DeleteClientResult(mContext, action_url, getSeqNumber(), getRollNumber());
      mPendingRequestMaker.put(req);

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
    return mContext.getString(R.string.client_key_deleted) + " ("
        + getLatestLockName() + ")";
  }

  @Override
  public String message() {
    return clientTileAndName();
  }

  @Override
  public void setBriefing(BriefingController c) {
    c.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm:ss"));
    c.setAdmin(sender_email, getLatestSenderName());
    c.setLock(getLatestLockName());
  }

}
