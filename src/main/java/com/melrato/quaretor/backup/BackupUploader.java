/*
 * Queues backup operations and sends them to the server in one upload. Each queued item carries an
 * operation name, a caller-chosen backup number, the object's simple class name and the object
 * itself, and the server's results refer back to items by that number. execute may first start the
 * pending request service, then posts the whole queue with a format version and the stop-on-error
 * flag, and returns the server's per-item results. The queue survives execute until clearItems
 * replaces it.
 */
package com.melrato.quaretor.backup;

import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.BackupApi;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nfc.api.general_fun.file_stream;

public class BackupUploader {

    /**
     * Sent as "version" in every upload request.
     */
    private static final int VERSION = 1;

    private Context mContext;

    /**
     * execute never empties this; uploading twice without clearItems sends the same items again.
     */
    public List<Item> mItems;

    // stop uploading when first exceptions occur
    private boolean mStopIfError;

    // make pending requests be handled also
    private boolean mWithPendingRequest;

    // constructor

    public BackupUploader(Context context, boolean stopIfError, boolean withPendingRequest) {
        mContext = context;
        mStopIfError = stopIfError;
        mWithPendingRequest = withPendingRequest;
        mItems = new ArrayList<>();
    }

    // add item in mItems

    public void create(Creatable creatable, int backupNum) {
        // OTABackupManager matches upload results back to events by backupNum, so it should not
        // repeat within one upload.
        GeneralItem item = toGeneralItem(creatable, backupNum, "create");
        mItems.add(item);
    }

    public void update(Updatable updatable, int backupNum) {
        GeneralItem item = toGeneralItem(updatable, backupNum, "update");
        mItems.add(item);
    }

    public void createOrUpdate(CreateOrUpdatable createOrUpdatable, int backupNum) {
        GeneralItem item = toGeneralItem(createOrUpdatable, backupNum, "createOrUpdate");
        mItems.add(item);
    }

    public void delete(Deletable deletable, int backupNum) {
        GeneralItem item = toGeneralItem(deletable, backupNum, "delete");
        mItems.add(item);
    }

    /**
     * Added as is, rather than wrapped by toGeneralItem like the other operations.
     */
    public void createLock(LockItem lockItem) {
        mItems.add(lockItem);
    }

    // upload

    public ResultWithData<BackupResult[]> execute() {
        // Runs only when asked and only if requests are waiting; MyApp.mContext is used when no
        // context was given.
        if (mWithPendingRequest) {
            if (OTABackupManager.remainingPendingRequestCount() > 0) {
                if (mContext == null) {
                    mContext = MyApp.mContext;
                }
                PendingRequestService.start(mContext);
            }
        }
        return BackupApi.upload(Infos.singleton(mContext).getToken(), toRequestData());
    }

    // utils

    public void clearItems() {
        mItems = new ArrayList<>();
    }

    private Map<String, Object> toRequestData() {
        Map<String, Object> data = new HashMap<>();
        data.put("items", mItems);
        data.put("version", VERSION);
        data.put("stop_if_error", mStopIfError);
        return data;
    }

    private GeneralItem toGeneralItem(Object obj, int backupNum, String opType) {
        GeneralItem item = new GeneralItem();
        item.op = opType;
        item.num = backupNum;
        // Uses the runtime simple name, so a subclass instance is sent under the subclass's name.
        item.class_name = obj.getClass().getSimpleName();
        item.fields = obj;

        file_stream.writeText_continue("Info1", "UpLoad.txt",opType+", "+item.class_name+", "+item.fields.toString()+", "+Integer.toString(item.num)+"\n",true);

        return item;
    }

}
