/*
 * Maps the WiFi and gateway operation names used by the server onto constants. fromServerOp
 * returns the first constant whose serverOp equals the argument, and returns null for an unknown
 * name or null.
 */
package com.melrato.keybutler.ota.model;

public enum WIFIOperation {

    ReqmoteUnlock("WIFIOperation_RemoteUnlockV2"),
    CancelRemoteUnlock("WIFIOperation_CancelRemoteUnlock"),
    GatewayAddLock("WIFIGatewayOp_AddLock"),
    GatewayDeleteLock("WIFIGatewayOp_DeleteLock"),
    GatewayInitiateFWUPG("WIFIGatewayOp_InitiateFWUPG"),
    /**
     * Operation uses the code "BPSOperation_GatewayFWUPGResult" for its FW upgrade result, so the
     * same event is looked up by a different string in each enum.
     */
    GatewayFWUPGResult("WIFIGatewayOp_FWUPGResult");


    public String serverOp;

    private WIFIOperation(String serverOp) {
        this.serverOp = serverOp;
    }

    public static WIFIOperation fromServerOp(String serverOp) {
        for (WIFIOperation o : WIFIOperation.values()) {
            if (o.serverOp.equals(serverOp)) {
                return o;
            }
        }
        return null;
    }
}
