/*
 * Builds the BPSAutoUnlock settings for one tbDeviceList row, combining the row's switch and RSSI
 * distance with the constraint flag, lock location and GPS distance that Infos keeps for the same
 * DID.
 */
package quaretor.server.backup;

import android.content.Context;

import com.melrato.quaretor.backup.model.BPSAutoUnlock;
import com.melrato.keybutler.ota.storage.Infos;

public class CreateAutoUnlock {

    private static Context mContext;

    public CreateAutoUnlock(Context mContext) {
        this.mContext = mContext;
    }

    public BPSAutoUnlock makeAutoUnlock(Convert_collect.CollectList compare, int count, int requested_index) {
        boolean is_onSW = false;
        // A null AutoUnlock, or any value other than "1", leaves the feature off.
        if (compare.tbDeviceList.get(count).AutoUnlock != null)
            is_onSW = (compare.tbDeviceList.get(count).AutoUnlock.equals("1")) ? true : false;
        String APP_DID = compare.tbDeviceList.get(count).DID_Str;
        BPSAutoUnlock auto = new BPSAutoUnlock();
        auto.auto_DID = APP_DID;
        auto.is_on = is_onSW;
        auto.is_vibrate = false;
         if (Infos.singleton().IsEnableConstraint(APP_DID))
            auto.mode = 2;
         else
            auto.mode = 1;
        // The stored distance is negated, so 70 becomes -70.
        auto.threshold = (compare.tbDeviceList.get(count).Rssi_Distance * (-1));
        double[] get_locate = Infos.singleton().getLockLocate(APP_DID);
        // Location triggering is used only when at least two coordinates exist and the latitude is
        // non-zero; otherwise the radius is left blank.
        if (get_locate.length > 1 && get_locate[0] != 0) {  // 經緯度
            auto.latitude = Double.toString(get_locate[0]);
            auto.longitude = Double.toString(get_locate[1]);
            auto.trigger_by_location = true;
            auto.radius = Integer.toString(Infos.singleton().getGPS_Distance(APP_DID));
        } else {
            auto.trigger_by_location = false;
            auto.radius = "";
        }
        return auto;
    }
}
