/*
 * Uses the parameter lists in MyApp, looked up by node index and by LockMac index, to choose an
 * unlock action byte and a locked state for a lock DID.
 */
package com.melrato.quaretor.data_handle;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;

import nfc.api.general_fun.String_Byte;

public class a_getActionCode_Unlock {
	public byte[] GetActionCode(String DID_Str){
		byte[] ActionCode={0x00};
		ParamConvert paramConvert = new ParamConvert(MyApp.mContext);
		int NodeIndex = paramConvert.getIndexByDID(DID_Str);
		if(NodeIndex>=0){
			boolean isNewDetect = MyApp.getParam.Is_BLE_manual_locking.get(NodeIndex).equals("1");
			// Only the first byte of the EndVer hex string counts, read as 0 to 255; "0A" gives
			// 10, which passes the check below.
			int End_ver_precheck = (int)String_Byte.BytesToInt(new byte[]{0x00,0x00,0x00,String_Byte.HextoByteArray(MyApp.getParam.EndVer.get(NodeIndex))[0]});
			if (End_ver_precheck<9) return ActionCode;
			ActionCode=new byte[]{0x20};
			int LockIndex = MyApp.LockMac.DID_Str.indexOf(DID_Str);
			// Only nodes with manual locking and a LockMac entry change the code: TYPE "1" gives
			// 0x10, and every other TYPE keeps 0x20.
			if(isNewDetect&&LockIndex>=0){
				if(MyApp.LockMac.TYPE.get(LockIndex).equals("1")){
					ActionCode=new byte[]{0x10};
				}else if(MyApp.LockMac.TYPE.get(LockIndex).equals("")||MyApp.LockMac.TYPE.get(LockIndex).equals("0")){
					ActionCode=new byte[]{0x20};
				}
			}
		}
		return ActionCode;
	}
	
	public boolean IsLocked_Deadbolt(String DID_Str){
		// Starts as true; only a manual-locking node whose LockMac TYPE is "1" reports false.
		boolean isLocked = true;
		ParamConvert paramConvert = new ParamConvert(MyApp.mContext);
		int NodeIndex = paramConvert.getIndexByDID(DID_Str);
		if(NodeIndex>=0){
			boolean isNewDetect = MyApp.getParam.Is_BLE_manual_locking.get(NodeIndex).equals("1");
			int LockIndex = MyApp.LockMac.DID_Str.indexOf(DID_Str);
			if(isNewDetect&&LockIndex>=0){
				if(MyApp.LockMac.TYPE.get(LockIndex).equals("1")){
					isLocked=false;
				}else if(!MyApp.LockMac.TYPE.get(LockIndex).equals("")){
					if(MyApp.LockMac.TYPE.get(LockIndex).equals("0")){
						isLocked=true;
					}
				}
			}
		}
			
		return isLocked;
	}
}
