/*
 * Asks the server whether a newer app build exists for the installed version, then hands a
 * successful result and the caller's stated source to the core database. Each run first appends a
 * line with that source and the current time to a text log.
 */
package com.melrato.keybutler.ota.model.request;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.APK;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.AppInfos;

import java.util.Date;

import nfc.api.general_fun.file_stream;

public class Request_CheckApp extends Request {
    private String ComeFrom = "";
    public Request_CheckApp( String ComeFrom) {
        super(Operation.CHECK_APP);
        // Uses the application-wide context because no context is passed in.
        initTransientFields(MyApp.mContext);
        this.ComeFrom = ComeFrom;
    }

    @Override
    public Result execute() {
        super.execute();
        file_stream.writeText_continue("Info1","CheckApp.txt","Where: "+ComeFrom+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n",true);
        String appVersionName = AppInfos.getAppVersionName(mContext);
        // an "n" in the version name marks a nightly build
        boolean nightly = appVersionName.contains("n");
        // After every "n" is removed, the version name must begin with three dot-separated
        // integers. For example "1.4.12n" becomes "1.4.12", giving major 1, minor 4 and build 12.
        // Fewer parts throw ArrayIndexOutOfBoundsException, and non-digit parts throw
        // NumberFormatException.
        appVersionName = appVersionName.replace("n","");
        String[] versionInfos = appVersionName.split("\\.");
        int major = Integer.parseInt(versionInfos[0]);
        int minor = Integer.parseInt(versionInfos[1]);
        int build = Integer.parseInt(versionInfos[2]);
        ResultWithData<APK> result = UtilityApi.checkApp(major, minor, build, nightly);
        // On failure the server's result is returned as is, and the database is not consulted.
        if (result.result != Result.SUCCESS) {
            return result.result;
        }
        return mCoreDB.checkApp(result.data, ComeFrom);
    }
}
