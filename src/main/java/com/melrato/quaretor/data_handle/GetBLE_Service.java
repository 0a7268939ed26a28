/*
 * Enables notification on one GATT characteristic of the connected device and then writes to it
 * through BluetoothLeService. Each method looks up the service on the shared
 * BluetoothLeService.mBluetoothGatt and then the characteristic within it, returning false with
 * nothing written when either is absent, so mBluetoothGatt must be non-null before any call. The
 * variants differ in what they write: the first Transfer_byte chunk through
 * writeCharacteristic_data, every chunk of a given array without response, or the first chunk
 * alone without response. GlobalVar.IncreaseSN counts the writes in every variant except
 * BLE_Service_Without.
 */
package com.melrato.quaretor.data_handle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melrato.quaretor.BluetoothLeService;

import java.util.UUID;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class GetBLE_Service {
	/**
	 * Unlike the other variants, a failure while enabling notification is not caught here and
	 * propagates. After the write, IncreaseSN and StepSN each advance by one and are logged to
	 * ble_write.txt, IncreaseSN after its increment and StepSN before its increment.
	 */
	public static boolean BLE_Service(UUID UUID_SERVICE,UUID UUID_CHARACTER,BluetoothLeService mBluetoothLeService,boolean WriteOut) {
		BluetoothGattService SER = BluetoothLeService.mBluetoothGatt.getService(UUID_SERVICE);		
		file_stream.writeText_continue("Info", "ble_write.txt", "In BluetoothGattService Service \n", true);		
		BluetoothGattCharacteristic CHA = null;
		if(SER != null){
			CHA = SER.getCharacteristic(UUID_CHARACTER);
			if(CHA != null){
				mBluetoothLeService.setCharacteristicNotification(CHA, true);
				BluetoothLeService.writeCharacteristic_data(GlobalVar.Transfer_byte[0],false);
				GlobalVar.IncreaseSN++;		
				file_stream.writeText_continue("Info", "ble_write.txt", "GetBLE_Service:"+Integer.toString(GlobalVar.IncreaseSN)+"\n", true);		
				file_stream.writeText_continue("Info", "ble_write.txt", "Step: "+Integer.toString(GlobalVar.StepSN)+"\n", true);
				GlobalVar.StepSN ++;
				return true;	
			} else
				return false;
		} else
			return false;						
	}
	/**
	 * Writes all of SendData through writeCharac_withoutResponse and leaves IncreaseSN unchanged;
	 * a notification failure is logged and the write still happens.
	 */
	public static boolean BLE_Service_Without(UUID UUID_SERVICE,UUID UUID_CHARACTER,BluetoothLeService mBluetoothLeService,byte[][] SendData) {
		BluetoothGattService SER = BluetoothLeService.mBluetoothGatt.getService(UUID_SERVICE);				
		BluetoothGattCharacteristic CHA = null;
		if(SER != null){
			CHA = SER.getCharacteristic(UUID_CHARACTER);
			if(CHA != null){
				try {
					mBluetoothLeService.setCharacteristicNotification(CHA, true);
				} catch (Exception e) {
					new LogException(e) ;
				}				
				BluetoothLeService.writeCharac_withoutResponse(SendData);				
				return true;	
			} else
				return false;
		} else
			return false;						
	}	
	/**
	 * Sends only Transfer_byte[0] and counts it in IncreaseSN.
	 */
	public static boolean BLE_Service_Without_Single(UUID UUID_SERVICE,UUID UUID_CHARACTER,BluetoothLeService mBluetoothLeService) {
		BluetoothGattService SER = BluetoothLeService.mBluetoothGatt.getService(UUID_SERVICE);				
		BluetoothGattCharacteristic CHA = null;
		if(SER != null){
			CHA = SER.getCharacteristic(UUID_CHARACTER);
			if(CHA != null){
				try {
					mBluetoothLeService.setCharacteristicNotification(CHA, true);
				} catch (Exception e) {
					new LogException(e) ;
				}			
				BluetoothLeService.writeCharac_withoutResponse_single(GlobalVar.Transfer_byte[0]);
				GlobalVar.IncreaseSN++;
				return true;	
			} else
				return false;
		} else
			return false;						
	}	
	/**
	 * Has the same body as BLE_Service_Without_Single.
	 */
	public static boolean BLE_Service_Without_Half(UUID UUID_SERVICE,UUID UUID_CHARACTER,BluetoothLeService mBluetoothLeService) {
		BluetoothGattService SER = BluetoothLeService.mBluetoothGatt.getService(UUID_SERVICE);
		BluetoothGattCharacteristic CHA = null;
		if(SER != null){
			CHA = SER.getCharacteristic(UUID_CHARACTER);
			if(CHA != null){
				try {
					mBluetoothLeService.setCharacteristicNotification(CHA, true);
				} catch (Exception e) {
					new LogException(e) ;
				}			
				BluetoothLeService.writeCharac_withoutResponse_single(GlobalVar.Transfer_byte[0]);
				GlobalVar.IncreaseSN++;
				return true;	
			} else
				return false;
		} else
			return false;						
	}	
}
