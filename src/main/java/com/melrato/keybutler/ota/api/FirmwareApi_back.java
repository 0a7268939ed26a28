/*
 * Performs the same latest-firmware lookup as FirmwareApi, but uses the plain Http client without
 * a token and reads the body from content instead of data. The Context overload broadcasts the raw
 * reply before parsing it. The single-argument overload skips the broadcast. Both map status codes
 * the same way: 200 parses the body, 404 gives the NOT_FOUND record, and any other code or no
 * response gives null.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Http;

public class FirmwareApi_back extends Base {
    public static final String TAG = FirmwareApi_back.class.getSimpleName();
    private static final String PATH = getDomain() + "/api/firmware/";
    private static final String FORMAT = "?format=json";
    /**
     * Broadcasts the raw server reply and returns the latest firmware info,
     * a NOT_FOUND placeholder on 404, or null on any other failure.
     */
    public static SimpleFirmware getLatestFirmware(String model, Context mContext) {
        SimpleFirmware simpleFirmware = null;
        Intent URLIntent = new Intent("com.android.http");
        Http.ServerResponse response = Http.get(PATH + "latest/" + model + FORMAT);
        if (response != null) {
            URLIntent.putExtra("Url_info", response.content);
            URLIntent.putExtra("Url_info_status", response.statusMessage);
        } else {
            URLIntent.putExtra("Url_info", "");
        }
        // Listeners are notified even when the request failed; Url_info is then empty and
        // Url_info_status is absent.
        mContext.sendBroadcast(URLIntent);
        if (response == null) return simpleFirmware;
        if (response.statusCode == 200) {
            simpleFirmware = Json.toObject(response.content, SimpleFirmware.class);
        } else if (response.statusCode == 404) {
            simpleFirmware = firmwareNotFound(model);
        }
        return simpleFirmware;
    }

    /**
     * Same status mapping as the Context overload, but with no broadcast, so this version needs no
     * Context.
     */
    public static SimpleFirmware getLatestFirmware(String model) {
        SimpleFirmware simpleFirmware = null;
        Http.ServerResponse response = Http.get(PATH + "latest/" + model + FORMAT);
        if (response == null) return simpleFirmware;
        if (response.statusCode == 200) {
            simpleFirmware = Json.toObject(response.content, SimpleFirmware.class);
        } else if (response.statusCode == 404) {
            simpleFirmware = firmwareNotFound(model);
        }
        return simpleFirmware;
    }
    /**
     * This is its own copy of the private helper in FirmwareApi, which this class cannot reach; a
     * version of NOT_FOUND and a null file_url mark a model that has no firmware on the server.
     */
    private static SimpleFirmware firmwareNotFound(String model) {
        SimpleFirmware simpleFirmware = new SimpleFirmware();
        simpleFirmware.model = model;
        simpleFirmware.version = "NOT_FOUND";
        simpleFirmware.file_url = null;
        return simpleFirmware;
    }
}
