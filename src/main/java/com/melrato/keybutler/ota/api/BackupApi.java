/*
 * Uploads backup records and pages through backups stored on the server. upload posts a request
 * map and parses a BackupResult array, download fetches one page of at most PAGE_SIZE entries of a
 * given type and wraps the body in a Page, and getTotalCount reads the total_count field. download
 * and getTotalCount append a timestamped line to sign.txt through file_stream for each outcome,
 * which together with Base.get's own line records which path a request took.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonObject;
import com.melrato.quaretor.backup.BackupResult;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Page;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;
import com.melrato.keybutler.util.process_handle.Process_Handler;

import java.util.Date;
import java.util.Map;

import nfc.api.general_fun.file_stream;

public class BackupApi extends Base {
    public static ResultWithData<BackupResult[]> upload(String token, Map<String, Object> request) {
        String prefix= Integer.toString (new Process_Handler (android.os.Process.myTid ()).getID ())+"/"+Integer.toString (new Process_Handler (android.os.Process.myTid ()).getLevel ())+": ";
        Https.SimpleHttpResponse response = post("/api/backup/", token, request);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            BackupResult[] br = Json.toObject(response.data, BackupResult[].class);
            return new ResultWithData<>(result, br);
        } else {
            // On failure these checks refine dumpResult's mapping; UNAUTHORIZED is tested on the
            // status message before the 403 code.
            if (response == null) {
                return new ResultWithData<>(Result.CONNECTION_FAILED, null);
            }
            if (response.statusMessage.contains("UNAUTHORIZED"))
                return new ResultWithData<>(Result.BECOME_GHOST, null);

            if (response.statusCode == 403)
                return new ResultWithData<>(Result.ABORT_ACTION, null);
        }
        return new ResultWithData<>(result, null);
    }

    /**
     * Number of entries requested per page on every download call.
     */
    private static final int PAGE_SIZE = 100;

    public static ResultWithData<Page> download(String token, String false_true, int page) {
        String type = false_true.toLowerCase();
        // false_true is lower-cased and used as a path segment; for example "TRUE" with page 2
        // gives /api/backup/true/?page=2&page_size=100.
        String url = String.format("/api/backup/%s/?page=%d&page_size=%d", type, page, PAGE_SIZE);
        Https.SimpleHttpResponse response = get(url, token);
        file_stream.writeText_continue("Info1", "sign.txt", "After response, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        if (response == null) {
            file_stream.writeText_continue("Info1", "sign.txt", "response == null, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            return new ResultWithData<>(Result.CONNECTION_FAILED, null);
        }
        // A null response has already returned above, so statusCode can be read below without a
        // null check.
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            file_stream.writeText_continue("Info1", "sign.txt", "response.statusCode == success, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            return new ResultWithData<>(result, new Page(response.data));
        } else if (response.statusCode == 403) {
            file_stream.writeText_continue("Info1", "sign.txt", "response.statusCode == 403, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            return new ResultWithData<>(Result.ABORT_ACTION, null);
        }
        file_stream.writeText_continue("Info1", "sign.txt", "response.statusCode == null, " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        return new ResultWithData<>(result, null);
    }

    public static ResultWithData<Integer> getTotalCount(String token) {
        String url = "/api/backup/count/";
        Https.SimpleHttpResponse response = get(url, token);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            file_stream.writeText_continue("Info1", "sign.txt", "getTotalCount: Success" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            JsonObject json = Json.toJsonObject(response.data);
            // A missing total_count makes json.get return null and getAsInt throw, and the
            // exception propagates to the caller.
            int iCount = json.get("total_count").getAsInt();
            return new ResultWithData<>(result, new Integer(iCount));
        } else if (response != null && response.statusCode == 403) {
            file_stream.writeText_continue("Info1", "sign.txt", "getTotalCount: 403" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            return new ResultWithData<>(Result.ABORT_ACTION, null);
        }
        file_stream.writeText_continue("Info1", "sign.txt", "getTotalCount: null" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        return new ResultWithData<>(result, null);
    }
}
