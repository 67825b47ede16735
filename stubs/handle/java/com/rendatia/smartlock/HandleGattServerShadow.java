package com.rendatia.smartlock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Part of the stand-in handle (a device, not rebuilt here): the air between the app's GATT server
 * and the handle. Robolectric's GATT server records no notifications, so this shadow hands every
 * frame the app notifies to the stand-in handle that is connected, and remembers the server the
 * app opened so that the handle can write to it.
 */
@Implements(BluetoothGattServer.class)
public class HandleGattServerShadow extends ShadowBluetoothGattServer {
    static HandleGattServerShadow opened;

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        opened = this;
        return super.addService(service);
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, boolean confirm) {
        return deliver(device, characteristic.getValue());
    }

    @Implementation
    protected int notifyCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
        return deliver(device, value) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
    }

    private boolean deliver(BluetoothDevice device, byte[] value) {
        StandInHandle handle = StandInHandle.connected;
        if (handle == null || !handle.device.equals(device)) {
            return false;
        }
        handle.receive(value.clone());
        return true;
    }

    BluetoothGattCharacteristic characteristic(java.util.UUID service, java.util.UUID characteristic) {
        return getService(service).getCharacteristic(characteristic);
    }
}
