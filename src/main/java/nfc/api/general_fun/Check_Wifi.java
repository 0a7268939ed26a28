package nfc.api.general_fun;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Returns true when either the Wi-Fi or the mobile network is connected; a null NetworkInfo for a
 * type counts as not connected.
 */
public class Check_Wifi {
    public static boolean isWifiConnected(Context context) {
	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
	        return true;
	    } else {
	        return false;
	    }
    }
}
