/*
 * Runs the BLE pairing exchange. PairingFlow parses the device's pairing response using the name
 * and DIN typed into MyApp's pairing fields and the stored user name. It then either reports a
 * wrong DIN, or queues the pair-finish packet and moves ActMode to PairingFinish. PairingFinish
 * parses the device's reply to that packet.
 */
package com.melrato.quaretor.data_handle.ble_protocal;

import android.content.Context;

import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.data_handle.Pairing_data;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;

public class ble_pairing {

    public ble_pairing() {
    }

    public String PairingFlow(String prestr, String DID_Str, ParseAdvertise.Advertise_Str mPairing_AD,
                              Context context, byte[] Pairing_ResponseIN) {
        String DID_Key = Infos.singleton().getUserName();
        String pre_data = Pairing_data.blePairingRespose(Pairing_ResponseIN,
                MyApp.pairing_nm.getText().toString(), MyApp.pairing_din.getText().toString(), DID_Key,
                prestr, DID_Str, context, mPairing_AD);
        // Index 2 equal to 07 with indexes 3 and 4 both 01 is handled as a wrong DIN. The response
        // has already been parsed above, and an empty string is returned instead of the parsed
        // data.
        if (Pairing_ResponseIN[3] == 0x01 && Pairing_ResponseIN[4] == 0x01
                && Pairing_ResponseIN[2] == 0x07) {
            GlobalVar.ErrorStatus = "WrongDIN";
            BLE_UpdateData.GoUpdate_Msg();
            BLE_UpdateData.ClearReturnStatus();
            return "";
        }
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(
                Pairing_data.Pair_Finish(true, true, pre_data) );
        GlobalVar.ActMode = "PairingFinish";
        return pre_data;
    }

    public void PairingFinish(String prestr, byte[] Pairing_ResponseIN, Context context){
        Pairing_data.blePairFinishParse(Pairing_ResponseIN, prestr, context);
    }
}
