/*
 * Defines plain holder types for device, lock, client and gateway data, where each field is its
 * own ArrayList rather than a list of records. It also defines a small user-info record and a
 * change-listener interface. The wrapper keeps the listener given to its constructor. setData has
 * no effect, and getData returns a new UserInfoData whose fields are all null. There is no
 * synchronization anywhere, so any code that shares these lists must keep them aligned itself.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class UserInfoWrapper {
	/**
	 * Pairs device IDs with suspend values as two separate lists. Entries belong together only
	 * when both lists are filled and removed in the same order.
	 */
	public static class Client_Suspend{
	    public  ArrayList<String> DID_Str = new ArrayList<String>();
	    public  ArrayList<String> Suspend = new ArrayList<String>();
	    
	}
	
	/**
	 * One lock entry spreads across eleven lists. Adding or removing an entry means changing every
	 * list at the same index, or later lookups by index will mix up entries.
	 */
	public static class LockDeleteList {
	    public  ArrayList<String> LockData = new ArrayList<String>();
	    public  ArrayList<String> Admin_Client = new ArrayList<String>();
	    public  ArrayList<String> NO = new ArrayList<String>();
	    public  ArrayList<String> sync_indicator = new ArrayList<String>();
	    public  ArrayList<String> ModalType = new ArrayList<String>();
	    public  ArrayList<String> ModalType_client = new ArrayList<String>();
	    public  ArrayList<String> AccessSync = new ArrayList<String>();
	    public  ArrayList<String> Lock_Type = new ArrayList<String>();
	    public  ArrayList<String> Wifi_Type = new ArrayList<String>();
	    public  ArrayList<String> unRead = new ArrayList<String>();
	    public  ArrayList<String> UnlockStatus = new ArrayList<String>();
	}

	/**
	 * Holds per-client rows as parallel String lists. Values that read as numbers or flags are
	 * still stored as strings.
	 */
	public static class ClientDeleteList {
	    public  ArrayList<String> Delete_List = new ArrayList<String>();
	    public  ArrayList<String> NO = new ArrayList<String>();
	    public  ArrayList<String> ClientType = new ArrayList<String>();
	    public  ArrayList<String> ModalType = new ArrayList<String>();
	    public  ArrayList<String> NowDeleted = new ArrayList<String>();
	    public  ArrayList<String> AccessSync = new ArrayList<String>();
	    public  ArrayList<String> unRead = new ArrayList<String>();
	    public  ArrayList<String> ClientStatus = new ArrayList<String>();
	    public  ArrayList<String> DID_Model = new ArrayList<String>();
	    public  ArrayList<String> ClientSuspend = new ArrayList<String>();
	}
	
	/**
	 * GatewayMiss is the only Integer list here; the other lists hold strings for the same gateway
	 * position.
	 */
	public static class nowGateway {
	    public  ArrayList<String> DID_Str = new ArrayList<String>();
	    public  ArrayList<String> MAC_Addr = new ArrayList<String>();
	    public  ArrayList<String> GatewayID = new ArrayList<String>();
	    public  ArrayList<Integer> GatewayMiss = new ArrayList<Integer>();
	}
	
	/**
	 * Per-lock state kept as aligned columns. Setting finds a position in DID_Str and reuses it in
	 * GPS_Unlock_SetDB, so inserts and removals must move every list together. GPS_Unlock holds
	 * Integers, while GPS_Unlock_SetDB holds the String form written to the database.
	 */
	public static class nowLock {
	    public  ArrayList<String> DID_Str = new ArrayList<String>();
	    public  ArrayList<String> MAC_Addr = new ArrayList<String>();
	    public  ArrayList<String> OriginalMAC_Addr = new ArrayList<String>();
	    public  ArrayList<String> TYPE = new ArrayList<String>();
	    public  ArrayList<Integer> TimeCount = new ArrayList<Integer>();
		public  ArrayList<Integer> UpdateStatus = new ArrayList<Integer>();
	    public  ArrayList<Integer> GPS_Unlock = new ArrayList<Integer>();
	    public  ArrayList<String> GPS_Unlock_SetDB = new ArrayList<String>();
	    public  ArrayList<Integer> LastGetTime = new ArrayList<Integer>();
	    public  ArrayList<String> GatewayLockStatus = new ArrayList<String>();
	    public  ArrayList<String> Autounlock_Flag = new ArrayList<String>();
	    public 	ArrayList<Integer> Autounlock_Rssi_Distance = new ArrayList<Integer>();
	    public  ArrayList<Integer> AdminSync = new ArrayList<Integer>();
	    public  ArrayList<String> LockNM = new ArrayList<String>();
	}
	
	/**
	 * Fields are package-private and start as null; nothing in this class fills them.
	 */
	public static class UserInfoData {
		String nickName;
		String eMail;
		String tel;
	}

	public interface DataChangeListener {
		public void onDataChanged();
	}

	private DataChangeListener mListener;

	/**
	 * Only the listener is kept; base and context are accepted but not stored.
	 */
	public UserInfoWrapper(View base, Context context, DataChangeListener listener) {
		mListener = listener;
	}

	public void setData(UserInfoData data) {
	}

	public UserInfoData getData() {
		return new UserInfoData();
	}
}
