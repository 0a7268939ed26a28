/*
 * Reads the client's yes/no reply to a confirmation request from message and stores it through
 * CoreDB against lock DID, the sender and the sequence number. SUCCESS or ABORT_ACTION mark the
 * event handled, and any other result leaves it unmarked.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.TriBoolean;

public class Event_ConfirmCientResult extends Event {

  @Override
  public void execute() {
    TriBoolean isClient = TriBoolean.valueOf(message);
    // TRUE and FALSE map to the two reply kinds; any other TriBoolean becomes
    // ConfirmClientResult.OTHER.
    ConfirmClientResult result =
        isClient == TriBoolean.TRUE ? ConfirmClientResult.CLIENT_REPLY_THAT_HE_IS_CLIENT
            : isClient == TriBoolean.FALSE ? ConfirmClientResult.CLIENT_REPLY_THAT_HE_IS_NOT_CLIENT
                : ConfirmClientResult.OTHER;

    Result r = mCoreDB.adminGotConfirmClientResult(DID, sender_uuid, getSeqNumber(), result);

    if (r == Result.SUCCESS) {

      mEventKeeper.add(id);
      trySetEventAsRead(id);

    } else if (r == Result.ABORT_ACTION) {

      mEventKeeper.add(id);
      trySetEventAsRead(id);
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
