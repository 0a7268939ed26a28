/*
 * Wraps the firmware server endpoints. getLatestFirmware builds an absolute URL from the
 * domain-based PATH and calls Https.get with the token stored in Infos. The listing methods
 * instead pass a relative path and a caller-supplied id to the inherited get helper. They all
 * follow one pattern: the inherited dumpResult is given the expected success status, the body is
 * parsed into model objects only when it reports SUCCESS, and any other result is returned paired
 * with null data.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.model.GatewayFirmware;
import com.melrato.keybutler.ota.model.Manufacturer;
import com.melrato.keybutler.ota.model.Model;
import com.melrato.keybutler.ota.model.Page;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

public class FirmwareApi extends Base {
    /**
     * Computed once when the class loads, so the domain that getDomain returns at that moment
     * stays fixed for every later call.
     */
    private final static String PATH = getDomain() + "/api/firmware/";
    private static final String FORMAT = "?format=json";
    public static final String TAG = FirmwareApi.class.getSimpleName();

    /**
     * Broadcasts the raw server reply and returns the latest firmware info,
     * a NOT_FOUND placeholder on 404, or null on any other failure.
     */
    public static SimpleFirmware getLatestFirmware(String model, String filename, Context mContext) {
        SimpleFirmware simpleFirmware = null;
        // The broadcast goes out before the status is examined, so listeners get it on every call,
        // even with no response; in that case Url_info is an empty string and no status extra is
        // set.
        Intent URLIntent = new Intent("com.android.http");
        Https.SimpleHttpResponse response = Https.get(PATH + "latest/" + model + FORMAT, Infos.singleton().getToken());
        if (response != null) {
            URLIntent.putExtra("Url_info", response.data);
            URLIntent.putExtra("Url_info_status", response.statusMessage);
        } else {
            URLIntent.putExtra("Url_info", "");
        }
        mContext.sendBroadcast(URLIntent);
        // A missing response yields null rather than the NOT_FOUND record, so callers can tell a
        // failed connection apart from a model the server reported as 404.
        if (response == null) return simpleFirmware;
        if (response.statusCode == 200) {
            simpleFirmware = Json.toObject(response.data, SimpleFirmware.class);
        } else if (response.statusCode == 404) {
            simpleFirmware = firmwareNotFound(model);
        }
        return simpleFirmware;
    }

    /**
     * Marks a model with no firmware on the server: version holds the literal NOT_FOUND and
     * file_url is null, so there is nothing to download.
     */
    private static SimpleFirmware firmwareNotFound(String model) {
        SimpleFirmware simpleFirmware = new SimpleFirmware();
        simpleFirmware.model = model;
        simpleFirmware.version = "NOT_FOUND";
        simpleFirmware.file_url = null;
        return simpleFirmware;
    }

    public static ResultWithData<Page> getFirmwares(String id, int page) {
        // The page size is fixed at 30; for example, page 2 requests
        // /api/firmware_v2/?page=2&page_size=30, and on success the Page is built directly from
        // the raw body.
        Https.SimpleHttpResponse response = get(String.format("/api/firmware_v2/?page=%d&page_size=%d",
                page, 30), id);
        Result result = dumpResult(response, 200);
        return result == Result.SUCCESS ? new ResultWithData<>(result, new Page(response.data)) : new ResultWithData<>(result, null);
    }


    public static ResultWithData<GatewayFirmware[]> getAll_GatewayXml(String id) {
        Https.SimpleHttpResponse response = get("/api/gateway_firmware/", id);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            GatewayFirmware[] GatewayFirmwares = Json.toObject(response.data, GatewayFirmware[].class);
            return new ResultWithData<>(result, GatewayFirmwares);
        } else {
            return new ResultWithData<>(result, null);
        }
    }
    public static ResultWithData<Manufacturer[]> getAllManufacturers(String id) {
        Https.SimpleHttpResponse response = get("/api/manufacturer/", id);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            Manufacturer[] manufacturers = Json.toObject(response.data, Manufacturer[].class);
            return new ResultWithData<>(result, manufacturers);
        } else {
            return new ResultWithData<>(result, null);
        }
    }
    public static ResultWithData<Model[]> getAllModels(String id) {
        Https.SimpleHttpResponse response = get("/api/model/", id);
        Result result = dumpResult(response, 200);
        if (result == Result.SUCCESS) {
            Model[] models = Json.toObject(response.data, Model[].class);
            return new ResultWithData<>(result, models);
        } else {
            return new ResultWithData<>(result, null);
        }
    }
}
