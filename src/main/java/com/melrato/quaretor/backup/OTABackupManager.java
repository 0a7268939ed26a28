/*
 * Moves events between the local VisibleEventKeeper and the server backup. signIn loads downloaded
 * BPS, OTA and WIFI events into the keeper. An upload round on one instance runs in order:
 * addBackupItems takes up to MAX_COOUNT create-or-update events and up to MAX_COOUNT delete
 * events, numbers them and queues them on a BackupUploader. After the upload, handleBackupResult
 * looks each result number up in those same two lists and applies the successful ones to the
 * keeper without backing them up again. Those two lists are the only state an instance keeps
 * between the calls.
 */
package com.melrato.quaretor.backup;

import android.os.Looper;

import com.melrato.quaretor.backup.model.BPSEvent;
import com.melrato.quaretor.backup.model.OTAEvent;
import com.melrato.quaretor.backup.model.WIFIEvent;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.process_handle.Process_Handler;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

public class OTABackupManager {

    /**
     * Cap per category for each round, so at most 5 create-or-update events and 5 delete events go
     * out in one upload.
     */
    private static final int MAX_COOUNT = 5;

    // Empty until addBackupItems reads them, so a read that fails leaves nothing to match.
    private List<Event> mCreateOrUpdatableEvents = Collections.emptyList();
    private List<Event> mDeletableEvents = Collections.emptyList();

    // sign-in

    public static void signIn(BackupDownloader downloader) {
        VisibleEventKeeper keeper = keeper();

        // Each event is converted on its own; one whose conversion throws is logged and skipped so
        // the rest still load, and a null result is dropped.
        for (BPSEvent bpsEvent : downloader.bpsEvents) {
            try {
                Event event = bpsEvent.toEvent();
                if (event != null) {
                    keeper.add_withoutBackup_noGatewayFW(event);
                }
            } catch (Exception e) {
                LogException mLogException = new LogException(e);
            }
        }

        for (OTAEvent otaEvent : downloader.otaEvents) {
            try {
                Event event = otaEvent.toEvent();
                if (event != null) {
                    keeper.add_withoutBackup_noGatewayFW(event);
                }
            } catch (Exception e) {
                LogException mLogException = new LogException(e);
            }
        }

        for (WIFIEvent wifiEvent : downloader.wifiEvents) {
            try {
                Event event = wifiEvent.toEvent();
                if (event != null) {
                    keeper.add_withoutBackup_noGatewayFW(event);
                }
            } catch (Exception e) {
                LogException mLogException = new LogException(e);
            }
        }
    }

    // update is enable

    public static void enableBackup() {
        keeper().enableBackup();
    }

    public static void disableBackup() {
        keeper().disableBackup();
    }

    // utils

    public static int remainingBackupItemCount() {
        // Each list is capped at MAX_COOUNT, so this returns at most 10 even when more events are
        // waiting in the keeper.
        return 0 + getCreateOrUpdatableEvents().size() + getDeletableEvents().size();
    }

    public static int remainingPendingRequestCount() {
        return PendingRequestHandler.singleton().getRequestsCount();
    }

    /**
     * Must run before uploader.execute and before handleBackupResult on the same instance, since
     * results are matched against the lists stored here.
     */
    public void addBackupItems(BackupUploader uploader) {
        String debug_Process = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID())+"/"+Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel())+": ";
        try{
            Infos mInfo = Infos.singleton();
            // create or update
            new LogShow().Log_Show_Warm("OTA_Backup_before","mCreateOr");
            mCreateOrUpdatableEvents = getCreateOrUpdatableEvents();
            new LogShow().Log_Show_Warm("OTA_Backup_after","mCreateOr");
            for (Event event : mCreateOrUpdatableEvents) {
                // The number from getBackupNO_Add is stored on the event and sent with its item,
                // which is how handleBackupResult finds the event again.
                event.backupNum = mInfo.getBackupNO_Add();
                new LogShow().Log_Show_Warm("OTA_CreateOr",Integer.toString(event.backupNum));
                uploader.createOrUpdate(event.toCreateOrUpdatable(), event.backupNum);
            }
            // delete
            mDeletableEvents = getDeletableEvents();
            for (Event event : mDeletableEvents) {
                event.backupNum = mInfo.getBackupNO_Add();
                new LogShow().Log_Show_Warm("OTA_Deletable",Integer.toString(event.backupNum));
                uploader.delete(event.toDeletable(), event.backupNum);
            }

        }catch (Throwable e){
            new LogException(e);
        }


    }

    public void handleBackupResult(ResultWithData<BackupResult[]> uploadResult) {
        String debug_Process = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID())+"/"+Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel())+": ";
        if(Thread.currentThread()== Looper.getMainLooper().getThread()) {
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: handleBackupResult" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }else{
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: handleBackupResult" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        }
        // exception occurred, do nothing
        if (uploadResult.result != Result.SUCCESS) return;
        // on success, update or delete the event in VisibleEventKeeper without backup
        for (BackupResult result : uploadResult.data) {
            // Results whose number matches no event from this round are skipped, as are results
            // carrying an exception, leaving the keeper unchanged for them.
            Event event = getEventByBackupNum(result.num);

            if (event == null) continue;
            if (result.exception != null) continue;
            // The create-or-update list is checked first; an event found in neither list is left
            // alone but is still logged below.
            if (mCreateOrUpdatableEvents.contains(event)) {
                keeper().updateWithoutBackup(event);
            } else if (mDeletableEvents.contains(event)) {
                keeper().deleteWithoutBackup(event);
            }
            new LogShow().Log_Show_Warm("OTA_Result",Integer.toString(event.backupNum)+", "+Integer.toString(result.num));
            if(Thread.currentThread()== Looper.getMainLooper().getThread())
                file_stream.writeText_continue("Info1", "Thread.txt","Main: handleBackupResult_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n",true);
            else
                file_stream.writeText_continue("Info1", "Thread.txt","Sub: handleBackupResult_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n",true);
        }

    }

    // utils

    private static VisibleEventKeeper keeper() {
        return VisibleEventKeeper.singleton();
    }

    private static List<Event> getCreateOrUpdatableEvents() {
        String debug_Process = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID())+"/"+Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel())+": ";
        // The keeper is asked for at most MAX_COOUNT and the copy trims anything longer, so the
        // list never holds more than 5.
        Event[] events = keeper().getAllCreateOrUpdatable(MAX_COOUNT);
        if (events.length >= MAX_COOUNT) {
            events = Arrays.copyOfRange(events, 0, MAX_COOUNT);
        }
        if(Thread.currentThread()== Looper.getMainLooper().getThread())
            file_stream.writeText_continue("Info1","Thread.txt","Main: getCreateOrUpdatableEvents_end"+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        else
            file_stream.writeText_continue("Info1","Thread.txt","Sub: getCreateOrUpdatableEvents_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        // Arrays.asList gives a fixed-size list backed by the array, so callers can read it and
        // call contains but cannot add or remove.
        return Arrays.asList(events);
    }

    private static List<Event> getDeletableEvents() {
        String debug_Process = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID())+"/"+Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel())+": ";
        Event[] events = keeper().getAllDeletable(MAX_COOUNT);
        if (events.length > MAX_COOUNT) {
            events = Arrays.copyOfRange(events, 0, MAX_COOUNT);
        }
        if(Thread.currentThread()== Looper.getMainLooper().getThread())
            file_stream.writeText_continue("Info1","Thread.txt","Main: getDeletableEvents_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        else
            file_stream.writeText_continue("Info1","Thread.txt","Sub: getDeletableEvents_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        return Arrays.asList(events);
    }

    /**
     * Searches create-or-update events before delete events and returns the first match, or null;
     * if a number appears in both lists, the create-or-update event wins.
     */
    private Event getEventByBackupNum(int backupNum) {
        String debug_Process = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID())+"/"+Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel())+": ";
        if(Thread.currentThread()== Looper.getMainLooper().getThread())
            file_stream.writeText_continue("Info1","Thread.txt","Main: getEventByBackupNum" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        else
            file_stream.writeText_continue("Info1","Thread.txt","Sub: getEventByBackupNum" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        for (Event e : mCreateOrUpdatableEvents) {
            if (e.backupNum == backupNum) return e;
        }
        for (Event e : mDeletableEvents) {
            if (e.backupNum == backupNum) return e;
        }
        if(Thread.currentThread()== Looper.getMainLooper().getThread())
            file_stream.writeText_continue("Info1","Thread.txt","Main: getEventByBackupNum_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        else
            file_stream.writeText_continue("Info1","Thread.txt","Sub: getEventByBackupNum_end" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        return null;
    }

}
