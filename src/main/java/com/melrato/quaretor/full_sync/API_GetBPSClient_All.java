/*
 * Fetches one page of backed-up client records for a lock from the backup endpoint and checks each
 * record against the local client table. The static entry method runs the fetch on a low-priority
 * worker thread and blocks until it returns the HTTP status message, or "" if the task threw. When
 * a page holds exactly 100 results, the worker requests the next page through that same entry
 * method. Pages are therefore fetched one after another, and each worker waits for all later pages
 * to finish.
 */
package com.melrato.quaretor.full_sync;

import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.general_fun.LogException;

public class API_GetBPSClient_All extends Base {
    /**
     * nowPageNO holds the page this instance last requested; codelock_kic holds what
     * IsCodeLock_KIC returned for the lock.
     */
    String nowPageNO;
    String codelock_kic;

    private String Get_BPSClient_All(String DID_Str, String QtyNO, String nowPageNO) {
        this.nowPageNO = nowPageNO;
        new ParamConvert(MyApp.mContext).getIndexByDID(DID_Str);
        codelock_kic = new ParamConvert(MyApp.mContext).IsCodeLock_KIC(DID_Str);
        String token = Infos.singleton().getToken();
        // account__type is fixed to 1. For example, DID_Str "A1", QtyNO "100" and page "1" give
        // ?lock__DID=A1&page=1&page_size=100&account__type=1.
        String path = "/api/backup/bpsclient/?lock__DID=" + DID_Str + "&page=" + nowPageNO + "&page_size=" + QtyNO + "&account__type=" + 1;
        Https.SimpleHttpResponse response = get(path, token);
        // dumpResult is given 200 as the expected status; the body is parsed only when it reports
        // SUCCESS.
        Result result = dumpResult(response, 200);
        Infos.singleton().getSN_Str_Client(DID_Str, "");
        if (result == Result.SUCCESS) {
            // Any exception in this block ends in the empty catch, including a missing "results"
            // field or a failure in a later page; the status message is still returned.
            try {
                String tmp = response.data;
                JsonObject jb = Json.toJsonObject(tmp);
                JsonArray JA = null;
                if (jb != null) JA = jb.get("results").getAsJsonArray();
                Infos.singleton().getCommSN(DID_Str);
                Infos.singleton().getClientSeqNObyFID(DID_Str, "");
                Infos.singleton().getAR_TimeStamp_Admin(DID_Str, "");
                CompareData(JA, DID_Str);

                // a full page means there may be more results on the next page
                if (JA.size() == 100) {
                    // Later pages always use page_size 100, whatever QtyNO was first given. For
                    // example, a full page "3" leads to a request for page "4".
                    String QNO = "100";
                    String PNO = Integer.toString(Integer.parseInt(nowPageNO) + 1);
                    GetBPSClient_All_V2_Post(DID_Str, QNO, PNO);
                }
            } catch (Exception ignored) {
            }
        }
        return response.statusMessage;
    }

    /**
     * Submits the page fetch to a cached pool whose threads are made by
     * ProcessPriorityThreadFactory at Thread.MIN_PRIORITY, then waits on Future.get. An
     * interruption or task exception is logged and "" is returned.
     */
    public static String GetBPSClient_All_V2_Post(final String DID_Str, final String QtyNO, final String PageNO) {
        ExecutorService mExecutorService = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(Thread.MIN_PRIORITY));
        Future<String> mFuture = mExecutorService.submit(new Callable<String>() {
            @Override
            public String call() {
                return new API_GetBPSClient_All().Get_BPSClient_All(DID_Str, QtyNO, PageNO);
            }
        });
        try {
            return mFuture.get();
        } catch (Exception e) {
            new LogException(e);
        }
        return "";
    }

    /**
     * Looks up each result in tbClientList by DID_Str and auto_FID; a null or empty array returns
     * at once.
     */
    private void CompareData(JsonArray JA, String DID_Str) {
        if (JA == null || JA.size() <= 0) return;
        for (int idx = 0; idx < JA.size(); idx++) {
            JsonObject jb = JA.get(idx).getAsJsonObject();
            // Gson's toString gives JSON text, so a string value keeps its quotes, for example
            // "\"12\"". Booleans come out bare as true or false, which the equals("true") checks
            // below rely on.
            String DID_FID_SN = jb.get("DID_FID_SN").toString();
            String dec_access_right = jb.get("dec_access_right").toString();
            String AutoFID = jb.get("auto_FID").toString();
            String state = jb.get("state").toString();
            boolean is_suspended = jb.get("is_suspended").toString().equals("true");
            boolean is_registered = jb.get("is_registered").toString().equals("true");
            String DID_TID_key = jb.get("DID_TID_Key").toString();
            String enc_access_right = jb.get("enc_access_right").toString();
            String enc_suspend_value = jb.get("enc_suspend_value").toString();
            String type = jb.get("type").toString();

            String CMD = "select SN_Str, FID_Str, ClientStatus, SuspendFlag from tbClientList " +
                    " where DID_Str=? and FID_Str= ?";
            // AutoFID is bound exactly as toString produced it.
            Cursor cur = Infos.singleton().W_db_Open("Run", CMD, new String[]{DID_Str, (AutoFID)}, MyApp.mContext, true, null, "");
            // ClientStatus is read only when a row matches and its stored SN differs from
            // DID_FID_SN.
            if (cur.moveToFirst() && !DID_FID_SN.equals(cur.getString(0))) {
                cur.getString(2);
            }
            // The cursor is closed on each pass, so at most one is open at a time.
            cur.close();
        }

    }


}
