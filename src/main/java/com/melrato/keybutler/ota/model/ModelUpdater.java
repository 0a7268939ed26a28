package com.melrato.keybutler.ota.model;

import android.content.Context;

import com.google.gson.JsonArray;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

/**
 * Fetches the server's firmware, model and manufacturer catalogue. getMetaData reads the
 * catalogue's timestamp; hasNewVersion compares it with the version stored on the phone;
 * getAllData downloads the catalogue itself.
 */
public class ModelUpdater {
    private final Context mContext;
    private ServerInfo mServerInfo;
    private Firmware[] mFirmwares;
    private Manufacturer[] mManufacturers;
    private Model[] mModels;

    public ModelUpdater(Context context) {
        mContext = context;
    }

    public Result getMetaData() {
        ResultWithData<ServerInfo> info = UtilityApi.getServerInfo();
        if (info.result == Result.SUCCESS)
            mServerInfo = info.data;
        return info.result;
    }

    public boolean hasNewVersion() {
        return mServerInfo != null && mServerInfo.firmware_updated > Infos.singleton(mContext).getXmlVersion();
    }

    /**
     * Firmwares come in pages, asked from 1 upward until next is null or empty. Any failed call
     * returns its result and keeps nothing.
     */
    public Result getAllData() {
        String token = Infos.singleton(mContext).getToken();
        JsonArray firmwares = new JsonArray();
        int pageNO = 1;
        while (true) {
            ResultWithData<Page> page = FirmwareApi.getFirmwares(token, pageNO);
            if (page.result != Result.SUCCESS)
                return page.result;
            firmwares.addAll(page.data.getResults());
            if (page.data.getNext() == null || page.data.getNext().length() == 0)
                break;
            pageNO++;
        }
        ResultWithData<Manufacturer[]> manufacturers = FirmwareApi.getAllManufacturers(token);
        if (manufacturers.result != Result.SUCCESS)
            return manufacturers.result;
        ResultWithData<Model[]> models = FirmwareApi.getAllModels(token);
        if (models.result != Result.SUCCESS)
            return models.result;
        mFirmwares = Json.toObject(firmwares.toString(), Firmware[].class);
        mManufacturers = manufacturers.data;
        mModels = models.data;
        return Result.SUCCESS;
    }

    /**
     * The catalogue's timestamp; stored as XmlVersion once the catalogue is written.
     */
    public int getServerTimestamp() {
        return mServerInfo == null ? 0 : mServerInfo.firmware_updated;
    }

    /**
     * "1" when the server says this app's manufacturer is terminated, "0" when not, "" before
     * getMetaData succeeded.
     */
    public String getServer_mfg_terminated() {
        if (mServerInfo == null)
            return "";
        return mServerInfo.is_that_manufacturer_terminated ? "1" : "0";
    }

    public Firmware[] getAllFirmwares() {
        return mFirmwares;
    }

    public Manufacturer getManufacturer(String code_name) {
        for (Manufacturer m : mManufacturers) {
            if (m.code_name != null && m.code_name.equals(code_name))
                return m;
        }
        return null;
    }

    public Model getModel(String code_name) {
        for (Model m : mModels) {
            if (m.code_name != null && m.code_name.equals(code_name))
                return m;
        }
        return null;
    }
}
