package com.melrato.quaretor.tabpage.fragment_handle;

import code.free.quaretor.Code_FreeMode;
import code.free.quaretor.Day_LockOut;

import com.melrato.ble.quaretor.EditUserLockInfo;
import com.melrato.ble.quaretor.FW_UpdateForm;
import com.melrato.ble.quaretor.GuestAccessLockInfo;
import com.melrato.ble.quaretor.LogList;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.change.form.ChangeGW_Form;
import com.melrato.change.form.ChangeNickNM_Form;
import com.melrato.change.form.Change_Form;
import com.melrato.change.form.Single_Form;
import com.melrato.keybutler.accessright.DayLightSave;
import com.melrato.quaretor.tabpage.a_DeleteableListInfo;

import quaretor.gps.TempReLock_Delay_Form;
import quaretor.melrato.quaretor.netcode.Netcode_Setting;
import quaretor.param.Illuminate_Form;
import quaretor.param.ReLock_Delay_Form;
import quaretor.param.Rem_Behavior_Form;

/**
 * Closes the lock pages when their lock is gone (its admin removed us, or another phone reclaimed
 * it). Each page's static IsDID_Available() hands the DID it last showed to
 * QuaretorMain_1.DID_Denounce, which clears the page stack once that lock has no record left.
 */
public class Fragment_Denounce {

    /**
     * Called from BLE and OTA threads, so the pages are checked on the UI handler.
     */
    public void Denounce_DID() {
        MyApp.handler_event_UI.post(new Runnable() {
            @Override
            public void run() {
                a_DeleteableListInfo.IsDID_Available();
                EditUserLockInfo.IsDID_Available();
                GuestAccessLockInfo.IsDID_Available();
                LogList.IsDID_Available();
                FW_UpdateForm.IsDID_Available();
                ChangeGW_Form.IsDID_Available();
                ChangeNickNM_Form.IsDID_Available();
                Change_Form.IsDID_Available();
                Single_Form.IsDID_Available();
                Code_FreeMode.IsDID_Available();
                Day_LockOut.IsDID_Available();
                DayLightSave.IsDID_Available();
                Illuminate_Form.IsDID_Available();
                ReLock_Delay_Form.IsDID_Available();
                Rem_Behavior_Form.IsDID_Available();
                TempReLock_Delay_Form.IsDID_Available();
                Netcode_Setting.IsDID_Available();
            }
        });
    }
}
