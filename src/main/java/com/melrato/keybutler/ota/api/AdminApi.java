/*
 * Handles client and credential calls: registering a client email for a DID, sending first or
 * updated credentials as an OTA request, alerting the server that a client is inactive, listing
 * clients and syncing a lock's client list. Every method builds its request, passes the caller's
 * token to Base's get or post and turns the response into a Result. Several treat a specific 409
 * conflict message as SUCCESS, so repeating an operation that the server already recorded still
 * reports success.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.ClientSyncingResult;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

public class AdminApi extends Base {

    // User calls this API to register a new system in admin perspective.
    public static Result createClient(String token, String DID, String clientEmail) {
        Map<String, Object> request = new HashMap<>();
        request.put("DID", DID);
        request.put("account", clientEmail);
        Https.SimpleHttpResponse response = post("/api/client/", token, request);
        if (response == null) {
            return Result.CONNECTION_FAILED;
        }
        // 201, 200 and a 409 whose body says the client has already been added all count as
        // SUCCESS; everything else, including a null response, is CONNECTION_FAILED.
        if (response.statusCode == 201) {
            return Result.SUCCESS;
        } else if (response.statusCode == 409) {
            if (response.data != null && response.data.contains("has already been added")) {
                return Result.SUCCESS;
            }
        } else if (response.statusCode == 200) {
            return Result.SUCCESS;
        }
        return Result.CONNECTION_FAILED;
    }

    /**
     * Copies every credential field into the request, sends client_type as a decimal string and
     * tags the call FIRST_CREDENTIAL or UPDATE_CREDENTIAL by firstSend. The order of checks
     * matters: a 409 saying the OTA already exists is SUCCESS, 400 is ABORT_ACTION, and all other
     * responses go to dumpResult expecting 201.
     */
    public static Result sendCrendential(String token, Credential c, String toEmail, boolean firstSend) {
        Map<String, Object> request = new HashMap<>();
        request.put("DID", c.DID);
        request.put("S2_DID_TID_Key", c.S2_DID_TID_Key);
        request.put("DID_TID_SN", c.DID_TID_SN);
        request.put("rolling_number", c.rolling_number);
        request.put("seq_number", c.seq_number);
        request.put("enc_access_right", c.enc_access_right);
        request.put("enc_access_right_v2", c.enc_access_right_v2);
        request.put("dec_access_right", c.dec_access_right);
        request.put("message", c.message);
        request.put("version", c.version);
        request.put("client_email", toEmail);
        request.put("client_type", Integer.toString(c.client_type));

        if (firstSend) {
            request.put("operation", Operation.FIRST_CREDENTIAL.name());
        } else {
            request.put("operation", Operation.UPDATE_CREDENTIAL.name());
        }

        Https.SimpleHttpResponse response = post("/api/ota/", token, request);
        if (response == null) {
            return Result.CONNECTION_FAILED;
        }
        if (response.statusCode == 409 && response.data != null && response.data.contains("OTA already exists")) {
            return Result.SUCCESS;
        }
        if (response.statusCode == 400) return Result.ABORT_ACTION;
        return dumpResult(response, 201);
    }

    public static Result deleteClient(String token, String clientEmail, int seqNumber, int rollNumber) {
        // Despite the name it only issues a GET to the client's alert_inactive path; the email is
        // placed into the path as given, and the sequence and roll numbers go into the query
        // string.
        String url = "/api/client/" + clientEmail + "/alert_inactive/";
        url += "?seq_number=" + seqNumber;
        url += "&roll_number=" + rollNumber;
        return dumpResult(get(url, token), 200);
    }

    public static ResultWithData<Client[]> getAllClients(String token) {
        Https.SimpleHttpResponse response = get("/api/client/", token);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            // Parses the body as a bare JSON array of clients.
            Client[] clients = Json.toObject(response.data, Client[].class);
            return new ResultWithData<>(result, clients);
        }
        return new ResultWithData<Client[]>(result, null);
    }

    public static ResultWithData<Client[]> getClientsByLock(String token, String lockEmail) {
        // Filters by the lock__DID query parameter with the encoded lockEmail; parsing matches
        // getAllClients.
        Https.SimpleHttpResponse response = get("/api/client/?lock__DID=" + encodeToUrl(lockEmail), token);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            Client[] clients = Json.toObject(response.data, Client[].class);
            return new ResultWithData<>(result, clients);
        }
        return new ResultWithData<Client[]>(result, null);
    }

    /**
     * Builds the JSON body as a string with the lock DID and a uuids array of the given emails; a
     * null clientEmails sends an empty array. A null response returns null itself rather than a
     * ResultWithData, so callers must check for null. A 403 maps to ABORT_ACTION before dumpResult
     * is applied with 200 expected.
     */
    public static ResultWithData<ClientSyncingResult> sync(String token, String lockEmail, String[] clientEmails) {
        Https.SimpleHttpResponse response;
        JsonObject request = new JsonObject();
        JsonArray emails = new JsonArray();
        if (clientEmails != null) {
            for (String email : clientEmails) {
                JsonPrimitive str = new JsonPrimitive(email);
                emails.add(str);
            }
        }
        request.addProperty("DID", lockEmail);
        request.add("uuids", emails);

        response = post("/api/client/sync/", token, request.toString());

        if (response == null) return null;
        if (response.statusCode == 403)
            return new ResultWithData<ClientSyncingResult>(Result.ABORT_ACTION, null);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS)
            return new ResultWithData<>(result, Json.toObject(response.data, ClientSyncingResult.class));
        return new ResultWithData<>(result, null);
    }

    public static boolean WriteLog_Server(String sPackageName, String sType) {
        // Returns true without making any request.
        return true;
    }
}
