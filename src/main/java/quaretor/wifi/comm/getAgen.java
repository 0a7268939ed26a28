/*
 * Refreshes a device's stored Wi-Fi time on a background thread. After a five-second wait it asks
 * WifiApi for the device's Agent using the saved token and, on success, writes the decoded
 * connect_time into the tbDeviceList row for DID_Str. Any exception, including a failed call, is
 * logged and dropped.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.api.WifiApi;
import com.melrato.keybutler.ota.model.Agent;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class getAgen {
    public static void getAgent_time(final String DID_Str, final Context mContext){
        Thread thread_get_lock = new Thread( new Runnable(){
            @Override
            public void run(){
                try{
                    Thread.sleep(5000L);
                    ResultWithData<Agent> result = WifiApi.getAgent(Infos.singleton(mContext).getToken(),DID_Str);
                    if (result.result == Result.SUCCESS) {
                        byte[] bytes = String_Byte.HextoByteArray(result.data.connect_time);
                        // Only the first four decoded bytes form the value; a connect_time shorter
                        // than eight hex digits throws and is logged.
                        long long_time = String_Byte.BytesToInt(new byte[]{bytes[0], bytes[1], bytes[2], bytes[3]});
                        int Wifi_Time = (int) long_time;
                        ContentValues cv = new ContentValues();
                        cv.put("Wifi_Time", Wifi_Time);
                        Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, mContext, false, cv, "tbDeviceList");
                    }
                }catch (Exception e){new LogException(e);}
            }
        });
        thread_get_lock.start();
    }
}
