/*
 * Keeps one GATT link to a lock at a time, with the link and write state held statically so
 * PureControl and the write helpers can reach it without the bound instance. After a connect,
 * services are discovered and notifications are turned on. PureControl's SessionStart runs once
 * the descriptor write completes, or at once when there is no descriptor. Android allows one GATT
 * write in flight, so a multi-packet send writes one packet and sends the next from
 * onCharacteristicWrite, taking packets from mQueue first and otherwise from
 * GlobalVar.Transfer_byte after the packet last written. A lost link is closed here before
 * PureControl.LinkDown is told.
 */
package com.melrato.quaretor;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.quaretor.MyApp;

import java.util.LinkedList;
import java.util.UUID;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;

/**
 * Holds the GATT connection to one lock. PureControl binds it and asks it to connect; each
 * notification of the lock goes to BLE_UpdateData.UpdateBLE_Status, and the packets of a frame
 * after the first are written here, one per write callback.
 */
public class BluetoothLeService extends Service {
    /**
     * NowState takes these values: CONNECTING from connect, CONNECTED once the link is up, and
     * DISCONNECTED from close. PureControl disconnects gracefully only while the state is
     * CONNECTED.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /** True while no session is open: a new scan command may start. */
    public static boolean SessionDone = true;
    public static int NowState = STATE_DISCONNECTED;

    public static UUID UUID_Pair_Service = UUID.fromString(SampleGattAttributes.Pairing_Service);
    public static UUID UUID_Pair_Characteristic = UUID.fromString(SampleGattAttributes.Pairing_Characteristic);
    public static UUID UUID_Manual_Service = UUID.fromString(SampleGattAttributes.Manual_Service);
    public static UUID UUID_f0_Service = UUID.fromString(SampleGattAttributes.f0_Service);
    /**
     * The Client Characteristic Configuration descriptor, written to switch the lock's
     * notifications and matched in onDescriptorWrite.
     */
    private static UUID UUID_CCC = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    /**
     * Public and static so PureControl can test and disconnect the link. It is null while no link
     * is open, and callbacks from any other gatt are ignored.
     */
    public static BluetoothGatt mBluetoothGatt;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    /**
     * The last notification state asked for on this link. connect resets it to false so the first
     * enable writes the descriptor.
     */
    private static boolean mNotifyOn;
    // Packets written without waiting for a frame's reply (writeCharac_withoutResponse)
    private static LinkedList<byte[]> mQueue = new LinkedList<byte[]>();
    // Index in GlobalVar.Transfer_byte of the packet that follows the last one written, or -1
    private static int mNextPacket = -1;
    /**
     * The write type of the last write, reused for each following packet of the frame so they all
     * go out the same way.
     */
    private static int mWriteType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

    /**
     * Binding is in-process, and getService is package-private, so PureControl in this package
     * gets the instance directly.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The link is dropped once clients unbind, so a later bind starts with no gatt.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        if (mBluetoothManager == null)
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null)
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Returns false on a device without a Bluetooth adapter, and connect then refuses every
        // address.
        return mBluetoothAdapter != null;
    }

    /** Opens a GATT connection to the lock at this full Bluetooth address. */
    public boolean connect(String address, boolean autoConnect) {
        if (mBluetoothAdapter == null || address == null)
            return false;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothDeviceAddress = address;
        // Per-link state is reset before connectGatt so leftover packets from an earlier link are
        // not written on this one.
        mNotifyOn = false;
        mQueue.clear();
        mNextPacket = -1;
        // Set before the attempt so PureControl sees a connection in progress.
        NowState = STATE_CONNECTING;
        GlobalVar.ble_State = "Connecting";
        mBluetoothGatt = device.connectGatt(this, autoConnect, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    /** Drops the connection at once; its callbacks are no longer taken. */
    public static void close() {
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before disconnecting, so later callbacks from this gatt fail the
        // identity check and are dropped.
        mBluetoothGatt = null;
        NowState = STATE_DISCONNECTED;
        mQueue.clear();
        mNextPacket = -1;
        if (gatt != null) {
            try {
                gatt.disconnect();
                // Errors are only logged, because the state above is already reset.
                gatt.close();
            } catch (Exception e) {
                new LogException(e, "BluetoothLeService.close");
            }
        }
    }

    /**
     * Turns the lock's notifications on or off. The descriptor is written only when the state
     * changes, so that a call before each frame does not hold up the frame's first write.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null || characteristic == null)
            return;
        // Local routing of notifications is set on every call; only the remote descriptor write is
        // skipped when the state is unchanged.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (mNotifyOn == enabled)
            return;
        mNotifyOn = enabled;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCC);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Completion arrives in onDescriptorWrite, which starts the session when notifications
            // are being enabled.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /** Writes one packet, waiting for the lock's write response when NoResponse is false. */
    public static boolean writeCharacteristic_data(byte[] data, boolean NoResponse) {
        // A new single write drops any packets still queued from writeCharac_withoutResponse.
        mQueue.clear();
        return write(data, NoResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, true);
    }

    /** Writes all these packets in turn, without response, and none of GlobalVar.Transfer_byte after them. */
    public static boolean writeCharac_withoutResponse(byte[][] data) {
        mQueue.clear();
        if (data == null || data.length == 0)
            return false;
        // Packets after the first are queued, and onCharacteristicWrite sends them one by one, so
        // array order is send order.
        for (int i = 1; i < data.length; i++)
            mQueue.add(data[i]);
        // followFrame is false, so no Transfer_byte packet follows once the queue is empty.
        return write(data[0], BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, false);
    }

    public static boolean writeCharac_withoutResponse_single(byte[] data) {
        mQueue.clear();
        // Although this is a no-response write, followFrame is true: if this array is one of
        // Transfer_byte's packets, the rest of the frame follows it, also without response.
        return write(data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, true);
    }

    private static boolean write(byte[] data, int writeType, boolean followFrame) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || data == null)
            return false;
        // Service and characteristic are looked up on every write, so on a link without the
        // pairing characteristic every write returns false.
        BluetoothGattService service = gatt.getService(UUID_Pair_Service);
        if (service == null)
            return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_Pair_Characteristic);
        if (characteristic == null)
            return false;
        mWriteType = writeType;
        // Reset first so that a packet outside the frame ends the chain.
        mNextPacket = -1;
        if (followFrame && GlobalVar.Transfer_byte != null) {
            for (int i = 0; i < GlobalVar.Transfer_byte.length; i++) {
                // The match is by reference, not content, so only the very arrays held in
                // Transfer_byte continue the frame. With three packets, writing Transfer_byte[0]
                // sets mNextPacket to 1, and the callbacks then send [1] and [2]. After [2] it is
                // 3, equal to the length, so sending stops.
                if (GlobalVar.Transfer_byte[i] == data) {
                    mNextPacket = i + 1;
                    break;
                }
            }
        }
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        // True only means the write was started; onCharacteristicWrite reports its outcome.
        return gatt.writeCharacteristic(characteristic);
    }

    /** Hands one notification of the lock to the reply handler. */
    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        MyApp.BLE_State = "broadcastUpdate";
        try {
            BLE_UpdateData.UpdateBLE_Status(characteristic, mBluetoothGatt, mBluetoothDeviceAddress,
                    GlobalVar.New_ble_Comm, mBluetoothAdapter, PureControl.mMacID, this,
                    PureControl.mAdvertise_Str, this);
        } catch (Exception e) {
            // Any exception while handling a reply ends the whole session and shows message 49,
            // rather than leaving the session half open.
            new LogException(e, "UpdateBLE_Status");
            PureControl.getInstance(this).AllClear("UpdateBLE_Status");
            BLE_UpdateData.Show_Msg(49);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A callback from a gatt that is no longer current, such as one replaced by a new
            // connect, is closed so its client is released.
            if (gatt != mBluetoothGatt) {
                gatt.close();
                return;
            }
            LogShow.Log_Show("BluetoothLeService", "status " + status + ", state " + newState);
            // Services are discovered only on a successful connect; notifications and the session
            // follow from onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                NowState = STATE_CONNECTED;
                GlobalVar.ble_State = "Connected";
                GlobalVar.BLE_DisConnected = false;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                GlobalVar.ble_State = "Disconnected";
                close();
                PureControl.LinkDown(status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt)
                return;
            BluetoothGattService service = gatt.getService(UUID_Pair_Service);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID_Pair_Characteristic);
            // A lock without the pairing characteristic cannot take frames, so the session is
            // ended and message 49 is shown.
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                PureControl.getInstance(BluetoothLeService.this).AllClear("No lock service");
                BLE_UpdateData.Show_Msg(49);
                return;
            }
            setCharacteristicNotification(characteristic, true);
            // Without a descriptor to write the session starts now; else once it is written
            if (characteristic.getDescriptor(UUID_CCC) == null)
                PureControl.getInstance(BluetoothLeService.this).SessionStart();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only a write that enabled notifications starts the session; a disabling write
            // completes without effect.
            if (gatt == mBluetoothGatt && UUID_CCC.equals(descriptor.getUuid()) && mNotifyOn)
                PureControl.getInstance(BluetoothLeService.this).SessionStart();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt != mBluetoothGatt || status != BluetoothGatt.GATT_SUCCESS)
                return;
            // Queued packets are sent before the frame chain, and a failed write returns above and
            // stops both.
            if (!mQueue.isEmpty()) {
                write(mQueue.poll(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, false);
            } else if (mNextPacket > 0 && GlobalVar.Transfer_byte != null && mNextPacket < GlobalVar.Transfer_byte.length) {
                // IncreaseSN becomes the 1-based number of the packet about to be written, for
                // example 2 when Transfer_byte[1] is sent.
                GlobalVar.IncreaseSN = mNextPacket + 1;
                write(GlobalVar.Transfer_byte[mNextPacket], mWriteType, true);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt == mBluetoothGatt)
                broadcastUpdate(characteristic);
        }
    };
}
