/*
 * Reacts to connectivity broadcasts. When the active network is connected or connecting, it starts
 * EventPollingService and a YOUNG-generation PendingRequestService run. Otherwise it only logs
 * whether the broadcast reported no connectivity.
 */
package com.melrato.keybutler.ota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.util.debug.MyLog;

public class NetworkStateReceiver
    extends BroadcastReceiver
{
    private static final String TAG ="NetworkStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        MyLog.d(TAG, "onReceive");

        Bundle extras =intent.getExtras();
        // A broadcast without extras is dropped before the network is even checked.
        if(extras == null) { return; }
        ConnectivityManager manager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork =manager.getActiveNetworkInfo();
        // isConnectedOrConnecting also accepts a network that is still coming up, so the services
        // may start before traffic can flow. Both services check the network again themselves.
        if(activeNetwork != null && activeNetwork.isConnectedOrConnecting())
        {
            MyLog.i(TAG, "Network connected ("+activeNetwork.getTypeName()+")");

            startEventPollingService(context);
            startPendingRequestService(context);
        }
        else
        {
            // With false as the default, a broadcast without EXTRA_NO_CONNECTIVITY is logged as an
            // unknown state.
            boolean noConnectivity =
                intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    Boolean.FALSE);
            if(noConnectivity)
            {
                MyLog.i(TAG, "No network");
            }
            else
            {
                MyLog.i(TAG, "Unknown state.");
            }
        }
    }

    private void startEventPollingService(Context context)
    {
        Intent intent =new Intent(context, EventPollingService.class);
        context.startService(intent);
    }

    private void startPendingRequestService(Context context)
    {
        Intent intent =new Intent(context, PendingRequestService.class);
        intent.putExtra("GENERATION", Generation.YOUNG);
        context.startService(intent);
    }
}
