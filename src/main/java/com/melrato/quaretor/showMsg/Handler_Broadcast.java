/*
 * Handler whose context and two strings live in static fields, so each constructor call overwrites
 * them for every instance. getInstance lazily builds one instance from the current static values
 * and returns that same object on every later call.
 */
package com.melrato.quaretor.showMsg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class Handler_Broadcast extends Handler{

	private static Context mContext;
	private static Handler_Broadcast instance = null;
	private static String DID_Str="";
	private static String getParamStr="";

	public Handler_Broadcast(Context mContext, String DID_Str, String getParamStr) {
		Handler_Broadcast.mContext = mContext;
		Handler_Broadcast.DID_Str = DID_Str;
		Handler_Broadcast.getParamStr = getParamStr;
	}

	public static Handler_Broadcast getInstance(Context mContext) {
		if (instance == null) {
			// The Context argument matters only on the first call; later calls return the existing
			// instance and ignore it.
			instance = new Handler_Broadcast(mContext, DID_Str, getParamStr);
		}
		return instance;
	}

	@Override
	public void handleMessage(Message msg) {
		int MsgStatus = msg.what;
	}
}
