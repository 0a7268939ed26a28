/*
 * Resets the shared connection, scanning, transfer and log-download state held in static fields of
 * GlobalVar, MyApp, PureControl, BLE_UpdateData and BluetoothLeService. Constructing the object is
 * the whole action, and it does so only when GlobalVar.BLE_DisConnected is set.
 */
package com.melrato.quaretor;

import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.quaretor.MyApp;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;

public class ClearGlobal_Var {
    public ClearGlobal_Var(){

        // While still connected, nothing is changed, so live session state survives the call.
        if(!GlobalVar.BLE_DisConnected)
            return;

        GlobalVar.GoScan=0;
        PureControl.FW_DisconnectCount=0;
        PureControl.FW_Disconnect=false;
        GlobalVar.ble_State="";
        GlobalVar.RunAutoEvent=false;
        GlobalVar.NewClient="";
        GlobalVar.ErrorStatus="";
        GlobalVar.EverRun=false;
        MyApp.BLE_Block=false;
        MyApp.mDeviceAddress="";
        GlobalVar.Sync_GetFW=false;
        try {
            MyApp.mScanning=true;
        }catch (Exception ex){
            new LogException(ex,"ClearGlobal_Var()");
        }
        GlobalVar.Re_Connecting="";
        GlobalVar.Comm_Block=false;
        GlobalVar.Resend_CountQty=0;
        BluetoothLeService.NowState=BluetoothLeService.STATE_DISCONNECTED;
        PureControl.StartMonitor=false;
        GlobalVar.IncreaseSN=0;
        GlobalVar.Transfer_byte=null;
        GlobalVar.Get_byte=null;

        BLE_UpdateData.GetLogQty=0;
        BLE_UpdateData.stepGetLogQty=0;
        BLE_UpdateData.Total_Log_Qty=0;
        GlobalVar.StepSN=0;
        // Unlike the fields cleared above, PackDone and goFlow end set to true.
        GlobalVar.PackDone=true;

        GlobalVar.goFlow=true;
    }
}
