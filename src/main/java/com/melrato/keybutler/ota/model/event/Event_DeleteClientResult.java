/*
 * Records on the admin side that a client confirmed deleting its credential, keyed by lock DID,
 * the sender's uuid bytes and the sequence and roll numbers. SUCCESS marks the event handled,
 * shows it, notifies and refreshes the UI; ABORT_ACTION only marks it, WRITING_FAILED leaves it
 * unmarked, and other results throw. title puts the sender name before the key-deleted text, with
 * the lock name in brackets.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_DeleteClientResult extends Event {

  @Override
  public void execute() {
    byte[] senderUUID = Bytes.toByteArray(sender_uuid);
    Result r =
        mCoreDB.adminGotDeleteCredentialResultFromClient(DID, senderUUID, getSeqNumber(),
            getRollNumber());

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
    return getLatestSenderName() + " " + mContext.getString(R.string.key_deleted)
        + " (" + getLatestLockName() + ")";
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

}
