/*
 * Posts a client's changed access right to the update endpoint and reports the outcome as a
 * string, without touching local storage. Update_Client sends DID, FID and one of the two
 * access-right forms. AddClient_V2_Post runs it on a pooled worker thread and waits for the
 * result.
 */
package com.melrato.quaretor.cloud_centric;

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

public class API_Update_Client extends Base
{
	public String Update_Client(Data_Add_Client.Add_Client_V2_Data Pass_data, String pk_key_codelock)
	{


		int expect_response = 200;
		String stoken = Infos.singleton().getToken();
		String spath = "/api/client/update/" ;
		
		Map mparams = new HashMap();
		//------Parameter DID (required)------
		mparams.put("DID",Pass_data.DID_Str);
		//------Parameter FID (required)------
        mparams.put("FID",Pass_data.FID_Str);
		//------Parameter access_right (required)------
		if(pk_key_codelock.equals("codelock"))
		{
			// Only the exact, case-sensitive value "codelock" sends the code-lock array; any other
			// non-null value sends the PK record, and a null value throws on equals.
			mparams.put("access_right", Pass_data.AR_Data_CodeLock);
		}
		else
		{

			mparams.put("access_right", Pass_data.AR_Data_PK);


        }

        String return_val = null;
        Https.SimpleHttpResponse response = post(spath, stoken, mparams);
        Result result = dumpResult(response, expect_response);

        if(response == null)
        {
            return_val = "";
        }
        else
        {
            if(result == Result.SUCCESS )
            {
                return_val = "Success";
            }
            else if(response.statusMessage.contains("NOT FOUND"))
            {
                // Unlike the suspend call, this returns the whole status message rather than a
                // fixed NOT FOUND string.
                return_val = response.statusMessage;
            }
            else
            {
                return_val = response.data;
            }
        }


		return return_val;

	}

	//#####################################################################################
	public static String AddClient_V2_Post(final Data_Add_Client.Add_Client_V2_Data Pass_data, final String pass_pk_codelock)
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
				API_Update_Client Mapi = new API_Update_Client();
				Return_value = Mapi.Update_Client(Pass_data, pass_pk_codelock);
				return Return_value;
			}
		});
		// Shutting down after submit lets the queued task run to completion while the pool takes
		// no new work and its thread can end.
		executor.shutdown();

		try {
			return Api_Result.get();

		} catch (Exception e)
		{
			// Any exception from get is logged and the method returns an empty string, the same as
			// a null response.
			LogException Throw_Log = new LogException(e);
		}

		return "";
	}
}
