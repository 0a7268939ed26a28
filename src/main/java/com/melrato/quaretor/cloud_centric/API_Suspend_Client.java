/*
 * Sends a suspend or restore request for one client, identified by DID and FID, and mirrors the
 * outcome into the local tbClientList row. Suspend_Client posts the form with the stored token
 * through the inherited post, maps the reply to a short string and updates the database.
 * SuspendClient_V2_Post runs it on a pooled worker thread and waits for its result.
 */
package com.melrato.quaretor.cloud_centric;

import android.content.ContentValues;

import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;

public class API_Suspend_Client extends Base
{
    public String Suspend_Client(String DID_Str, String FID_Str, boolean IsSuspend)
    {

        int expect_response = 200;
        String stoken = Infos.singleton().getToken();
        // The flag only picks the endpoint; both requests send the same parameters.
        String spath = (IsSuspend? "/api/client/suspend/" : "/api/client/restore/");

        Map mparams = new HashMap();
        //------Parameter DID (required)------
        mparams.put("DID",DID_Str);
        //------Parameter FID (required)------
        mparams.put("FID",FID_Str);

        String return_val = null;

        Https.SimpleHttpResponse response = post(spath, stoken, mparams);
        if ( response==null)
        {
            LogShow.Log_Show("Auth Check","After SimpleHttpResponse : null");
        }
        else
        {
            LogShow.Log_Show("Auth Check","After SimpleHttpResponse :" + response.statusMessage);
        }

        // Called before the null check below, so it also receives a null response.
        Result result = dumpResult(response, expect_response);

        if(response == null)
        {
            // No reply yields an empty string, the same value the wrapper returns on an exception.
            return_val = "";
        }
        else if(result == Result.SUCCESS ||response.data.contains("The client is already")||response.statusMessage.contains("CONFLICT"))
        {
            //Update Suspend
            ContentValues Client_LockUnlock_cv =new ContentValues();
            if(!IsSuspend)
            {
                Client_LockUnlock_cv.put("SuspendFlag","0");
            }
            else
            {
                Client_LockUnlock_cv.put("SuspendFlag","1");
            }
            // A reply saying the client is already restored overrides the requested state: a
            // suspend answered with that text has its flag of 1 set back to 0.
            if(response.data.contains("The client is already restored"))
            {
                Client_LockUnlock_cv.put("SuspendFlag", "0");
            }
            // Marks the row as in step with the server; the update matches the row on both DID and
            // FID.
            Client_LockUnlock_cv.put("SuspendSync", "1");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str},
                    AccessRightActivity.fa, false, Client_LockUnlock_cv, "tbClientList");


            return_val = "Success";
        }
        else if( response.statusMessage.contains("NOT FOUND"))
        {
            //Delete
            ContentValues Client_LockUnlock_cv =new ContentValues();
            // The server no longer knows the client, so the row is marked D rather than deleted.
            Client_LockUnlock_cv.put("ClientStatus","D");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str},
                    AccessRightActivity.fa, false, Client_LockUnlock_cv, "tbClientList");

            return_val = "NOT FOUND";
        }
        else
        {
            // Any other failure returns the raw response body.
            return_val = response.data;
        }
        return return_val;
    }
    //#####################################################################################
    public static String SuspendClient_V2_Post(final String DID_Str, final String FID_Str, final boolean IsSuspend)
    {


        ThreadFactory namedThreadFactory = new ProcessPriorityThreadFactory(
                1
        );

        ExecutorService executor = Executors.newCachedThreadPool(namedThreadFactory);

        Future<String> Api_Result = executor.submit(new Callable<String>() {

            @Override
            public String call()
            {
                String Return_value;
                API_Suspend_Client Mapi = new API_Suspend_Client();
                Return_value = Mapi.Suspend_Client(DID_Str, FID_Str, IsSuspend);
                return Return_value;
            }
        });

        try {
            // get blocks the calling thread until the request finishes, so the caller still waits;
            // only the work runs on the pooled thread.
            return Api_Result.get();

        } catch (Exception e)
        {
            // Interruption or a failure inside the task is only logged, and the method falls
            // through to return an empty string.
            LogException Throw_Log = new LogException(e);
        }

        return "";
    }

}
