/*
 * Runs the periodic general job. When the login flag is "1", it clears pending sync-client
 * requests and syncs all clients through OTA_Sync, then checks the server for newer model data and
 * stores it. On API 26 and up, onCreate puts the service in the foreground. The work runs on the
 * IntentService worker thread, and any Exception is wrapped in LogException.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;

import java.util.Date;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Sync;

public class GeneralService
    extends IntentService
{
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new CreateServiceID().notification_pub);
        }
    }
    public static void start(Context context)
    {
        // The start call is made on a new thread, so start returns at once without waiting for it.
        new Thread()
        {
            @Override
            public void run()
            {
                Intent intent =new Intent(context, GeneralService.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

            }
        }.start();
    }

    public static final String TAG = "GeneralService";

    private Context mContext;
    private Infos mInfos;

    public GeneralService()
    {
        super(TAG);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.i(TAG, "onHandleIntent()");

        mInfos =Infos.singleton(mContext =getApplicationContext());
        // isGoodToGo returns true, so the login check below is the only gate.
        if(!isGoodToGo()) { return; }
        try {
            if(Infos.singleton().getLogin().equals("1")) {

                // Client sync runs before the model update, and an exception in it skips
                // updateModels for this run.
                syncAllClients();
                updateModels();
            }
        } catch (Exception e) {
            LogException logException = new LogException(e);
        }

    }

    private void syncAllClients()
    {
        PendingRequestKeeper.singleton(mContext).delete_SyncClient_Pendding();

        OTA_Sync.OTA_Sync_Client_All_Lock(mContext);
    }

    private void updateModels()
    {
        ModelUpdater updater =new ModelUpdater(mContext);
        Result metaDataResult =updater.getMetaData();
        Result getDataResult;
        ContentValues cv =new ContentValues();
        // The value from getServer_mfg_terminated is written to tbParam as EnableBeep before
        // metaDataResult is checked, so this write happens even when the metadata fetch failed.
        String tmp_mfg_terminated = updater.getServer_mfg_terminated();
        ContentValues contentValues = new ContentValues();
        contentValues.put("EnableBeep", tmp_mfg_terminated);
        Infos.singleton().W_db_Open("Update","",null, mContext, false, contentValues, "tbParam");
        // New model data is stored only when the metadata fetch, the version check and the full
        // download all succeed. Any failure leaves the current models in CoreDB as they are.
        if(metaDataResult == Result.SUCCESS)
        {
            if(updater.hasNewVersion())
            {
                getDataResult =updater.getAllData();
                if(getDataResult == Result.SUCCESS)
                {
                    file_stream.writeText_continue("Info1", "sign.txt", "GeneralService: Result.SUCCESS"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
                    CoreDB.singleton(mContext).updateModels(updater);
                }
            }
        }

    }
    private boolean isGoodToGo()
    {
        return true;
    }
}
