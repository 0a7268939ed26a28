package com.melrato.keybutler.ota.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrato.quaretor.PureControl;
import com.melrato.ble.quaretor.MyApp;

import nfc.api.GlobalVar;

/**
 * Follows the Bluetooth adapter being switched on and off (QuaretorMain_1 registers mReceiver for
 * ACTION_STATE_CHANGED). When Bluetooth goes off, the lock session goes with it, so the session is
 * ended and the next command starts from an idle state.
 */
public class BluetoothReciever {
    public static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
                return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                if (!GlobalVar.BLE_DisConnected || PureControl.Prepare_Connect)
                    PureControl.getInstance(context).AllClear("Bluetooth off");
                MyApp.BLE_Block = false;
            }
        }
    };
}
