/*
 * Restores backed-up records from the server into the public arrays below and reports through
 * Callback. execute first asks for the total record count, then uses reflection to find every
 * array field whose element type is a BackupModel, and for each one downloads all pages requested
 * by that element's simple class name. Pages are joined into one JSON array, converted to the
 * field's array type and stored on this object, while progress is measured across all classes
 * against the single total. A failed call or exception ends the run with onFail; onSuccess passes
 * this object so the caller can read the arrays.
 */
package com.melrato.quaretor.backup;

import android.content.Context;

import com.google.gson.JsonArray;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSAutoUnlock;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSEvent;
import com.melrato.quaretor.backup.model.BPSLatestRollSeq;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.quaretor.backup.model.BPSLog;
import com.melrato.quaretor.backup.model.BPSParameter;
import com.melrato.quaretor.backup.model.BPSPropertyInfo;
import com.melrato.quaretor.backup.model.BPSTempKey;
import com.melrato.quaretor.backup.model.OTAEvent;
import com.melrato.quaretor.backup.model.WIFIEvent;
import com.melrato.quaretor.backup.model.WIFIGateway;
import com.melrato.quaretor.backup.model.WIFIInfo;
import com.melrato.quaretor.backup.model.WIFIRequest;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.BackupApi;
import com.melrato.keybutler.ota.model.Page;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nfc.api.general_fun.file_stream;

public class BackupDownloader {

    /**
     * Filled by execute through reflection; each element type's simple name is the class name sent
     * to BackupApi.download, so renaming a model class changes what is requested.
     */
    public BPSAccount[] accounts;
    public BPSAdmin[] admins;
    public BPSAutoUnlock[] autoUnlocks;
    public BPSClient[] clients;
    public BPSLatestRollSeq[] rollSeqs;
    public BPSLock[] locks;
    public BPSParameter[] params;
    public BPSTempKey[] tempKeys;
    public BPSPropertyInfo[] propertyInfos;
    public WIFIGateway[] wifiGateways;
    public WIFIInfo[] wifiInfos;
    public WIFIRequest[] wifiRequests;
    public BPSLog[] logs;
    public BPSEvent[] bpsEvents;
    public WIFIEvent[] wifiEvents;
    public OTAEvent[] otaEvents;

    private Context mContext;
    private Callback mCallback;

    public BackupDownloader(Callback callback,Context context) {
        mCallback = callback;
        mContext = context;
    }

    /**
     * Blocking: every network call and every callback runs on the calling thread, and the run ends
     * with onSuccess or onFail.
     */
    public void execute() {
        try {
            Infos infos = Infos.singleton(mContext);
            // read counts
            ResultWithData<Integer> countResult = BackupApi.getTotalCount(infos.getToken());
            if (countResult.result != Result.SUCCESS) {
                // debug
                file_stream.writeText_continue("Info1", "sign.txt", "countResult.result: fail " +MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                // end of debug
                mCallback.onFail(countResult.toString());
                return;
            }
            // Denominator for progress over all classes together, not per class.
            int totalCount = countResult.data;
            int downloadedCount = 0;
            // debug
            file_stream.writeText_continue("Info1", "sign.txt", "total count: " + totalCount +MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
            // end of debug
            // get classes
            List<Field> fields = getAllBackupFields();
            // download each class
            for (Field field : fields) {
                // init field
                String className = field.getType().getComponentType().getSimpleName();
                // debug
                file_stream.writeText_continue("Info1", "sign.txt", "className: " + className +MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                // end of debug
                JsonArray arr = new JsonArray();
                // download all pages
                int pageNum = 1;
                // Pages are numbered from 1 and fetched until a page's next link is null or empty.
                while (true) {
                    // debug
                    file_stream.writeText_continue("Info1", "sign.txt", "pageNum: " + pageNum +MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                    // end of debug
                    ResultWithData<Page> downloadResult = BackupApi.download(infos.getToken(), className, pageNum);
                    if (downloadResult.result != Result.SUCCESS) {
                        // debug
                        file_stream.writeText_continue("Info1", "sign.txt", "mCallback.onFail: " + downloadResult.toString() +MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                        // end of debug
                        mCallback.onFail(downloadResult.toString());
                        // Arrays already assigned for earlier classes stay set on this object;
                        // nothing is rolled back.
                        return;
                    }
                    Page page = downloadResult.data;
                    JsonArray pageArr = page.getResults();
                    arr.addAll(pageArr);
                    // update downloaded count and mCallback
                    downloadedCount += pageArr.size();
                    // With a total of zero this reports 100 and stops after the first page of each
                    // class, which also avoids dividing by zero.
                    if (totalCount == 0) {
                        mCallback.onProgressUpdated(100);
                        break;
                    }
                    // Cumulative over all classes: with a total of 250, pages of 100 and 100 give
                    // 200 * 100 / 250 = 80; the cap holds the value at 100 if the server returns
                    // more rows than it counted.
                    int progress = downloadedCount * 100 / totalCount;
                    mCallback.onProgressUpdated(progress > 100 ? 100 : progress);
                    // debug
                    file_stream.writeText_continue("Info1", "sign.txt", "pageNum: last, " +MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                    // end of debug
                    if (page.getNext() == null || page.getNext().length() == 0) {
                        break;
                    }
                    pageNum += 1;
                }
                // debug
                file_stream.writeText_continue("Info1", "sign.txt", "className: last, " +MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
                // end of debug
                // assign into fields
                field.set(this, Json.toObject(arr.toString(), field.getType()));
            }
            mCallback.onSuccess(this);
        } catch (Exception e) {
            // debug
            file_stream.writeText_continue("Info1", "sign.txt", "execute() Exception: " + e.toString() +MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
            // end of debug
            mCallback.onFail(e.toString());
        }
    }

    /**
     * Keeps only array fields whose element type is BackupModel or a subclass, which skips
     * mContext and mCallback; a new backup class is added by declaring another such array on this
     * class.
     */
    private ArrayList<Field> getAllBackupFields() {
        ArrayList<Field> fields = new ArrayList<>();
        for (Field field : getClass().getDeclaredFields()) {
            final Class<?> fieldType = field.getType();
            if (!fieldType.isArray()) {
                continue;
            }
            final Class<?> componentType = fieldType.getComponentType();
            if (BackupModel.class.isAssignableFrom(componentType)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Callbacks fire on the thread that called execute; progress values stay between 0 and 100.
     */
    public interface Callback {

        void onSuccess(BackupDownloader downloader);

        void onFail(String errorMessage);

        void onProgressUpdated(int percentage);

    }

}
