/*
 * An Activity that, on creation, queues an app check request and starts a background task that
 * asks UtilityApi for a netcode using the stored token. It also builds two sample BPSPropertyInfo
 * objects. The task's result code goes to onPostExecute, which does nothing with it.
 */
package com.melrato.keybutler.util.debug;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.NetcodeSettings;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

/**
 * Note: This is just test code
 */
public class Tester extends Activity {
    /**
     * Set in onCreate before NetcodeTask starts, because the task reads the token from it on its
     * background thread.
     */
    Infos mInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init members
        mInfos = Infos.singleton();

        // check app with Netcode (submit to queue)
        Request_CheckApp checkApp = new Request_CheckApp("Tester");
        PendingRequestMaker.singleton(getApplicationContext()).put(checkApp);
        // The task runs on a background thread, and onCreate does not wait for it.
        new NetcodeTask().execute();

        // sample property info objects
        BPSPropertyInfo lockPropertyInfo = new BPSPropertyInfo();
        lockPropertyInfo.table_name = "BPSLock";
        lockPropertyInfo.instance_id = "00000000000000000000000000000000";
        lockPropertyInfo.property_name = "feature_selection";
        lockPropertyInfo.require_sync_to_lock = true;
        lockPropertyInfo.modified_in_millis = new Date().getTime();

        BPSPropertyInfo clientPropertyInfo = new BPSPropertyInfo();
        clientPropertyInfo.table_name = "BPSClient";
        clientPropertyInfo.instance_id = "00000000000000000000000000000000";
        // Unlike the lock entry, the client entry also sets instance_id_2.
        clientPropertyInfo.instance_id_2 = "00000000000000000000000000000000";
        clientPropertyInfo.property_name = "state";
        clientPropertyInfo.require_sync_to_lock = true;
        clientPropertyInfo.modified_in_millis = new Date().getTime();
    }

    private class NetcodeTask extends AsyncTask<Void, Void, Result> {
        @Override
        protected Result doInBackground(Void... voids) {

            NetcodeSettings netcodeSettings = new NetcodeSettings();
            netcodeSettings.getSummary();
            ResultWithData resultWithData = UtilityApi.getNetcode(mInfos.getToken(), netcodeSettings.toApiData());

            // Only SUCCESS and REQUEST_DATA_INVALID are told apart; every result code, including
            // these, is returned.
            if(resultWithData.result == Result.SUCCESS){

                // On success the data is cast to String, so data of any other type throws
                // ClassCastException here.
                String netcode = (String)resultWithData.data;

            }
            else if(resultWithData.result == Result.REQUEST_DATA_INVALID){

            }

            return resultWithData.result;
        }

        @Override
        protected void onPostExecute(Result result) {

        }
    }

}
