/*
 * Acknowledges a client-confirmation event by marking it handled and read, with no storage,
 * notification or display text.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.controller.BriefingController;

public class Event_ConfirmClient extends Event {

  @Override
  public void execute() {
    mEventKeeper.add(id);
    trySetEventAsRead(id);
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
