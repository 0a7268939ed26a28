/*
 * Turns a gateway-paired-by-others notice into a LocalEvent_GatewayPairedByOthers and saves it
 * with a UI refresh. The local event uses roll_number as the admin name and the gateway name
 * looked up by gateway_id. The event id is added to the keeper, but trySetEventAsRead is not
 * called.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.storage.Infos;

public class Event_GatewayPairedByOthers extends Event {

  @Override
  public void execute() {
    String adminName = roll_number;
    mEventKeeper.add(id);

    String gatewayName = Infos.singleton().getGatewayNM(gateway_id);
    LocalEvent_GatewayPairedByOthers localEvent =
        new LocalEvent_GatewayPairedByOthers(mContext, gateway_id, gatewayName, adminName);
    localEvent.saveAndRefreshUI();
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
