/*
 * Reports add, update and delete outcomes for a client to the backend and fetches its credential.
 * Each call builds a URL with sequence and roll numbers, sends it with the inherited request
 * helpers, and judges the reply with dumpResult against the expected status.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

public class ClientApi extends Base {
    /**
     * location is a full URL, so getByAbsolutePath is used instead of a host-relative path; the
     * body is parsed into a Credential only on status 200, otherwise the data is null.
     */
    public static ResultWithData<Credential> getCredential(final String token, String location) {
        Https.SimpleHttpResponse resp = getByAbsolutePath(location, token);
        Result result = dumpResult(resp, 200);
        if (result == Result.SUCCESS)
            return new ResultWithData<>(result, Json.toObject(resp.data, Credential.class));
        else
            return new ResultWithData<>(result, null);
    }

    /**
     * Example: clientId 7, seqNumber 3, rollNumber 1 and isSuccess true give
     * "/api/client/7/set_active/?seq_number=3&roll_number=1"; with isSuccess false the path uses
     * set_inactive/ and ends with "&operation=" plus Operation.ADD_CLIENT_REJECTED.
     */
    public static Result reportAddClientResult(final String token, final int clientId, final int seqNumber, final int rollNumber, boolean isSuccess) {
        String path = "/api/client/" + clientId + "/";
        path += isSuccess ? "set_active/" : "set_inactive/";
        path += "?seq_number=" + seqNumber;
        path += "&roll_number=" + rollNumber;
        if (!isSuccess)
            path += "&operation=" + Operation.ADD_CLIENT_REJECTED;
        Https.SimpleHttpResponse resp = get(path, token);
        return dumpResult(resp, 200);
    }

    /**
     * location must end with "/" because "set_received/" is appended directly; accessRight goes
     * into the query as given, without encodeToUrl, and only status 204 counts as success.
     */
    public static Result reportCredentialUpdated(final String token, String location, String accessRight, final int seqNumber, final int rollNumber) {
        String path = location;
        path += "set_received/";
        path += "?seq_number=" + seqNumber;
        path += "&roll_number=" + rollNumber;
        path += "&access_right=" + accessRight;
        Https.SimpleHttpResponse resp = getByAbsolutePath(path, token);
        return dumpResult(resp, 204);
    }

    /**
     * The query starts with "?" directly after location, so the given URL must not already carry a
     * query string; success here is status 200.
     */
    public static Result reportClientDeleted(final String token, String localtion, final int seqNumber, final int rollNumber) {
        String path = localtion;
        path += "?seq_number=" + seqNumber;
        path += "&roll_number=" + rollNumber;
        path += "&operation=" + Operation.DELETE_CLIENT_RECEIVED;

        Https.SimpleHttpResponse resp = getByAbsolutePath(path, token);
        return dumpResult(resp, 200);
    }

}
