/*
 * Rebuilds a stored request from its JSON by picking the concrete class from the operation. It
 * then restores the transient context and storage fields that the JSON does not carry. An
 * operation with no case here throws IllegalArgumentException, so any new request type must be
 * added to this switch before it can be reloaded.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Json;

public class RequestInflater {

    public static Request inflate(Context context, Operation operation, String json) {

        Request request;

        // The operation argument alone selects the class, so it must be the operation that the
        // JSON was saved from.
        switch (operation) {
            case UPDATE_ACCOUNT:
                request = Json.toObject(json, Request_UpdateAccount.class);
                break;
            case UPDATE_LOCK:
                request = Json.toObject(json, Request_UpdateLock.class);
                break;
            case ADD_CLIENT:
                request = Json.toObject(json, Request_AddClient.class);
                break;
            case DELETE_CLIENT:
                request = Json.toObject(json, Request_DeleteClient.class);
                break;
            // REJECTED falls through to ACCEPTED: both outcomes share Request_AddClientResult,
            // which tells them apart by its stored operation.
            case ADD_CLIENT_REJECTED:  ;
            case ADD_CLIENT_ACCEPTED:
                request = Json.toObject(json, Request_AddClientResult.class);
                break;
            case ADD_LOG:
                request = Json.toObject(json, Request_AddLog.class);
                break;
            case ADD_ENCRYPTED_LOGS:
                request = Json.toObject(json, Request_AddEncryptedLogs.class);
                break;
            case SYNC_CLIENTS:
                request = Json.toObject(json, Request_SyncClients.class);
                break;
            case DELETE_CLIENT_RECEIVED:
                request = Json.toObject(json, Request_DeleteClientResult.class);
                break;
            case CLAIM_LOCK:
                request = Json.toObject(json, Request_ClaimLock.class);
                break;
            case CONFIRM_CLIENT:
                request = Json.toObject(json, Request_ConfirmClient.class);
                break;
            // Only the credential-update acknowledgement maps here; UPDATE_CREDENTIAL has its own
            // class just below.
            case UPDATE_CREDENTIAL_RECEIVED: ;
                request = Json.toObject(json, Request_UpdateCredentialResult.class);
                break;
            case UPDATE_CREDENTIAL:
                request = Json.toObject(json, Request_UpdateCredential.class);
                break;
            case FIRST_CREDENTIAL:
                request = Json.toObject(json, Request_FirstCredential.class);
                break;
            case CHECK_APP:
                request = Json.toObject(json, Request_CheckApp.class);
                break;
            case SUSPEND_RESTORE:
                request = Json.toObject(json, Request_SuspendRestore.class);
                break;
            case SUSPEND_RESTORE_RECEIVED:
                request = Json.toObject(json, Request_SuspendRestoreResult.class);
                break;
            case LOCK_QUERY:
                request = Json.toObject(json, Request_QueryLock.class);
                break;
            default:
                // Any operation not listed above, for example one with no request class, ends
                // here.
                throw new IllegalArgumentException();
        }

        // Deserialized requests have no context or storage handles until this call, and execute()
        // reads mInfos and mCoreDB through them.
        request.initTransientFields(context);
        return request;
    }
}
