/*
 * Turns event JSON, from the server or from a saved database row, into the matching Event subclass
 * with its runtime helpers attached. Parsing runs as a task on a shared low-priority thread pool,
 * but the caller blocks on the result, so both entry points wait until parsing ends. inflateFromDB
 * reuses inflateFromServer, then copies the row's read, backup and sent state onto the event. Both
 * return null when the user is not logged in or when parsing fails.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;
import com.melrato.keybutler.util.process_handle.Process_Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import nfc.api.general_fun.LogException;

public class EventInflater {
    /**
     * Created on the first inflateFromServer call and reused after that; its cached threads are
     * created at minimum priority.
     */
    private static ExecutorService executor;

    /**
     * Returns null without parsing unless the login flag in Infos is exactly "1"; this check uses
     * the application context, not the one passed in.
     */
    public static Event inflateFromServer(Context context, String json) {
        // Only inflate events while logged in
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1"))
            return null;

        String tID = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID()) + "/" + Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel()) + ": ";
        if (executor == null) {
            ThreadFactory factory = new ProcessPriorityThreadFactory(Thread.MIN_PRIORITY);
            executor = Executors.newCachedThreadPool(factory);
        }

        Future<Event> future = executor.submit(new Callable<Event>() {

            @Override
            public Event call() {
                Event event = null;
                // The operation field selects the subclass; a missing field or malformed JSON
                // throws inside the task and ends as a null return below.
                String operationString = Json.toJsonObject(json).get("operation").getAsString();
                Operation operation = null;
                // An operation string that names no constant is logged here and leaves operation
                // null, so the task then fails and the caller gets null.
                try {
                    operation = Operation.valueOf(operationString);
                } catch (Exception e) {
                    new LogException(e);
                }
                // Each operation maps to one subclass, and related operations can share one:
                // ADD_CLIENT_ACCEPTED and ADD_CLIENT_REJECTED both become Event_AddClientResult,
                // which reads the outcome back from operation.
                switch (operation) {
                    case ADD_CLIENT:
                        event = Json.toObject(json, Event_AddClient.class);
                        break;
                    case ADD_CLIENT_ACCEPTED:
                    case ADD_CLIENT_REJECTED:
                        event = Json.toObject(json, Event_AddClientResult.class);
                        break;
                    case ADD_LOG:
                        event = Json.toObject(json, Event_AddLog.class);
                        break;
                    case CLAIM_LOCK:
                        event = Json.toObject(json, Event_ClaimLock.class);
                        break;
                    case DELETE_CLIENT:
                        event = Json.toObject(json, Event_DeleteClient.class);
                        break;
                    case DELETE_CLIENT_RECEIVED:
                        event = Json.toObject(json, Event_DeleteClientResult.class);
                        break;
                    case FIRST_CREDENTIAL:
                        event = Json.toObject(json, Event_FirstCredential.class);
                        break;
                    case UPDATE_CREDENTIAL:
                        event = Json.toObject(json, Event_UpdateCredential.class);
                        break;
                    case UPDATE_CREDENTIAL_RECEIVED:
                        event = Json.toObject(json, Event_UpdateCredentialResult.class);
                        break;
                    case UPDATE_ACCOUNT:
                        event = Json.toObject(json, Event_UpdateAccount.class);
                        break;
                    case UPDATE_LOCK:
                        event = Json.toObject(json, Event_UpdateLock.class);
                        break;
                    case CLIENT_BECOME_GHOST_ON_SERVER:
                        event = Json.toObject(json, Event_ClientBecomeGhostOnServer.class);
                        break;
                    case CLIENT_BECOME_GHOST_ON_APP:
                        event = Json.toObject(json, Event_ClientBecomeGhostOnApp.class);
                        break;
                    case CONFIRM_CLIENT:
                        event = Json.toObject(json, Event_ConfirmClient.class);
                        break;
                    case CONFIRM_CLIENT_RESULT:
                        event = Json.toObject(json, Event_ConfirmCientResult.class);
                        break;
                    case SUSPEND_RESTORE:
                        event = Json.toObject(json, Event_SuspendRestore.class);
                        break;
                    case SUSPEND_RESTORE_RECEIVED:
                        event = Json.toObject(json, Event_SuspendRestoreResult.class);
                        break;
                    case LOCAL_CLAIM_LOCK:
                        event = Json.toObject(json, LocalEvent_ClaimLock.class);
                        break;
                    case LOCAL_AUTO_UNLOCK:
                        event = Json.toObject(json, LocalEvent_AutoUnlock.class);
                        break;
                    case LOCAL_GPS_AUTO_UNLOCK:
                        event = Json.toObject(json, LocalEvent_GPS_Unlock.class);
                        break;
                    case LOCAL_OutOfRange:
                        event = Json.toObject(json, LocalEvent_OutOfRange.class);
                        break;
                    case LOCAL_TempDenial:
                        event = Json.toObject(json, LocalEvent_TempDenial.class);
                        break;
                    case LOCAL_LowBattery:
                        event = Json.toObject(json, LocalEvent_LowBattery.class);
                        break;
                    // getType puts GATEWAY_GET_FW in the WIFI category even though a LocalEvent
                    // class is built here.
                    case GATEWAY_GET_FW:
                        event = Json.toObject(json, LocalEvent_GatewayNewFirmware.class);
                        break;
                    case LOCAL_DENOUNCE_LOCK:
                        event = Json.toObject(json, LocalEvent_DenounceLock.class);
                        break;
                    case LOCAL_CLIENT_BECOME_GHOST_ON_SERVER:
                        event = Json.toObject(json, LocalEvent_ClientBecomeGhostOnServer.class);
                        break;
                    case LOCAL_OverridePassageMode:
                        event = Json.toObject(json, LocalEvent_OverridePassgeMode.class);
                        break;
                    case WIFI_ADD_PASSWORD:
                        event = Json.toObject(json, WifiEvent_AddPassword.class);
                        break;
                    case WIFI_SEND_LOG_V2:
                        event = Json.toObject(json, WifiEvent_SendLogV2.class);
                        break;
                    case GATEWAY_PAIRED_BY_OTHERS:
                        event = Json.toObject(json, Event_GatewayPairedByOthers.class);
                        break;
                    case LOCAL_GATEWAY_PAIRED_BY_OTHERS:
                        event = Json.toObject(json, LocalEvent_GatewayPairedByOthers.class);
                        break;
                    case LOCAL_SuspendRestoreReceived:
                        event = Json.toObject(json, LocalEvent_Suspend_RestoreReceived.class);
                        break;
                    case LOCAL_SuspendRestore:
                        event = Json.toObject(json, LocalEvent_Suspend_Restore.class);
                        break;
                    case FIRMWARE_AVAILABLE:
                        event = Json.toObject(json, Event_NewFirmware.class);
                        break;
                    case NEW_APP_AVAILABLE:
                        event = Json.toObject(json, Event_NewApp.class);
                        break;
                    case WIFIGatewayOp_FWUPGResult:
                        event = Json.toObject(json, LocalEvent_GatewayFW_Done.class);
                        break;
                    case NOTIFY_FIRST_CREDENTIAL:
                        event = Json.toObject(json, Event_NOTIFY_FIRST_CREDENTIAL.class);
                        break;
                    case NOTIFY_UPDATE_CREDENTIAL:
                        event = Json.toObject(json, Event_NOTIFY_UPDATE_CREDENTIAL.class);
                        break;
                    case NOTIFY_SUSPEND_CLIENT:
                        event = Json.toObject(json, Event_NOTIFY_SUSPEND_CLIENT.class);
                        break;
                    case NOTIFY_RESTORE_CLIENT:
                        event = Json.toObject(json, Event_NOTIFY_RESTORE_CLIENT.class);
                        break;
                    case NOTIFY_DELETE_CLIENT:
                        event = Json.toObject(json, Event_NOTIFY_DELETE_CLIENT.class);
                        break;
                    case NOTIFY_ONE_TIME_USED:
                        event = Json.toObject(json, Event_NOTIFY_NOTIFY_ONE_TIME_USED.class);
                        break;
                    case ADD_ENCRYPTED_LOGS:
                        event = Json.toObject(json, Event_AddEncryptedLogs.class);
                        break;
                    // Operations without a case here, such as CHECK_APP or LOCK_QUERY, become
                    // Event_Unknown.
                    default:
                        event = Json.toObject(json, Event_Unknown.class);
                }

                // The runtime helpers are attached inside the task, so every event returned is
                // ready for execute and for display.
                event.initTransientFields(context);
                return event;
            }
        });

        // get waits for the task to finish; any exception from parsing, including one wrapped by
        // the executor, is logged and turned into a null return.
        try {
            // blocking code
            return future.get();
        } catch (Exception e) {
            new LogException(e, "inflateFromServer");
        }
        return null;
    }

    /**
     * Rebuilds a saved visible event from a cursor row, which must have the DATA, IS_READ_ON_APP
     * and BACKUP_OP columns.
     */
    public static Event inflateFromDB(Context context, Cursor cursor) {
        Event event;
        // Lowers the priority of the calling thread, and the lower priority stays on that thread
        // after this method returns.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String tID = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID()) + "/" + Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel()) + ": ";

        String eventJson = cursor.getString(cursor.getColumnIndex(VisibleEventKeeper.Column.DATA.name()));
        int is_read_on_app = cursor.getInt(cursor.getColumnIndex(VisibleEventKeeper.Column.IS_READ_ON_APP.name()));
        String backupOp = cursor.getString(cursor.getColumnIndex(VisibleEventKeeper.Column.BACKUP_OP.name()));

        // Goes through the server path, so a logged-out user gets null here as well.
        event = inflateFromServer(context, eventJson);
        if (event == null)
            return null;
        // is_Sent is true only when the per-event flag in Infos equals "1".
        event.is_Sent = Infos.singleton().getEventFlag(event.id).equals("1");
        // Only a stored 1 counts as read; 0 or any other value means unread.
        if (is_read_on_app == 1) {
            event.isReadOnApp = true;
        } else {
            event.isReadOnApp = false;
        }
        event.backupOp = backupOp;

        return event;
    }
}
