/*
 * Subclass of QuaretorMain_1 that keeps its context and two strings in static fields, so each
 * construction overwrites them for all instances. getInstance lazily builds one instance from the
 * current static values and returns that same object afterwards.
 */
package com.melrato.quaretor.showMsg;

import android.content.Context;

import com.melrato.quaretor.tabpage.QuaretorMain_1;

public class OperateQuaretorMain extends QuaretorMain_1 {

    private static Context mContext;
    private static OperateQuaretorMain instance = null;
    private static String DID_Str="";
    private static String getParamStr="";

    public OperateQuaretorMain(Context mContext, String DID_Str, String getParamStr) {
        // Stores the application context rather than the given one, so the static field does not
        // hold the caller's Activity. A null argument stays null.
        this.mContext = mContext == null ? null : mContext.getApplicationContext();
        this.DID_Str = DID_Str;
        this.getParamStr = getParamStr;
    }

    public static OperateQuaretorMain getInstance(Context mContext){
        if(instance == null) {
            instance = new OperateQuaretorMain(mContext, DID_Str, getParamStr);
        }
        return instance;
    }
}
