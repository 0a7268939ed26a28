package com.melrato.keybutler.util.network;

import android.content.Context;

import nfc.api.general_fun.Check_Wifi;

/**
 * The services' network check. Check_Wifi already answers it (Wi-Fi or mobile data connected).
 */
public class NetworkInfos {
    public static boolean hasNetwork(Context context) {
        return Check_Wifi.isWifiConnected(context);
    }
}
