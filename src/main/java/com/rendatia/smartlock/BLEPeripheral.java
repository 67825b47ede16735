/*
 * Runs the phone as a BLE peripheral for one handle. init opens a GATT server with one primary
 * service that holds a write characteristic and a notify characteristic, and it must return 0
 * before startAdvertise, which uses the advertiser init stores. The server callback keeps the
 * single tracked device in mConnectedDevice. It passes each written value to the WriteCallback and
 * each connection change to the ConnectionCallback. sendData notifies the tracked device and
 * stamps lastDataSentTimestamp, and close stops advertising and shuts the server, so init has to
 * run again before reuse.
 */
package com.rendatia.smartlock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.UUID;

/**
 * The phone as a BLE peripheral: it advertises one GATT service, the handle connects to it,
 * writes its frames to WRITE_UUID and gets the app's frames as notifications on NOTIFY_UUID.
 */
public class BLEPeripheral {
    private static final String TAG = "BLEPeripheral";

    /**
     * The handle finds the service and both characteristics by these exact values, so changing any
     * of them breaks the link with the handle.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6e3a1c52-8f47-4b0d-9a21-3c5d7e9f1b04");
    public static final UUID WRITE_UUID = UUID.fromString("6e3a1c53-8f47-4b0d-9a21-3c5d7e9f1b04");
    public static final UUID NOTIFY_UUID = UUID.fromString("6e3a1c54-8f47-4b0d-9a21-3c5d7e9f1b04");
    // Client Characteristic Configuration, where the handle switches notifications on.
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Time of the last frame sent, in 500 ms units (System.currentTimeMillis() / 500).
     */
    public long lastDataSentTimestamp = 0;

    /**
     * Null until init gets past its adapter checks; startAdvertise and close both use it.
     */
    private BluetoothLeAdvertiser mAdvertiser;
    private BluetoothGattServer mGattServer;
    /**
     * One instance serves every notification; sendData overwrites its value each time.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Only one device is tracked. A new connection replaces it, and any disconnect clears it,
     * whichever device the disconnect came from.
     */
    private BluetoothDevice mConnectedDevice;
    private ConnectionCallback mConnectionCallback;
    private WriteCallback mWriteCallback;

    /**
     * Called from the GATT server's callback thread, not the UI thread.
     */
    public interface ConnectionCallback {
        /**
         * state as BluetoothProfile: 0 disconnected, 2 connected.
         */
        void onConnectionStateChange(BluetoothDevice device, int state);
    }

    /**
     * Gets the raw value of every characteristic write, in whatever order the writes arrive; the
     * characteristic and offset are not passed on.
     */
    public interface WriteCallback {
        void onWrite(byte[] data);
    }

    /**
     * Returns 0, or -1 without a Bluetooth adapter, -2 without BLE, -3 when the adapter cannot
     * advertise, -4 when the GATT server cannot be opened.
     */
    public int init(Context context) {
        // Both a missing BluetoothManager and a missing adapter end in -1.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null) {
            return -1;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return -2;
        }
        // Without multiple-advertisement support the phone cannot advertise as a peripheral, so
        // nothing after this is set up.
        if (!adapter.isMultipleAdvertisementSupported()) {
            return -3;
        }
        // Returns null while Bluetooth is off, which gives the same -3.
        mAdvertiser = adapter.getBluetoothLeAdvertiser();
        if (mAdvertiser == null) {
            return -3;
        }
        // gattServerCallback is a field initializer, so it already exists when init runs.
        mGattServer = bluetoothManager.openGattServer(context, gattServerCallback);
        if (mGattServer == null) {
            return -4;
        }

        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Accepts writes both with and without response; the callback answers only when
        // responseNeeded is set.
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mNotifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Without this descriptor the handle has nowhere to switch notifications on.
        mNotifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(mNotifyCharacteristic);
        // addService completes asynchronously; init returns 0 without waiting for the service to
        // be added.
        mGattServer.addService(service);
        return 0;
    }

    public void setConnectionCallback(ConnectionCallback callback) {
        mConnectionCallback = callback;
    }

    public void setWriteCallBack(WriteCallback callback) {
        mWriteCallback = callback;
    }

    public void startAdvertise() {
        // A timeout of 0 keeps advertising until close stops it.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        // The 128-bit service UUID leaves no room for the device name in the 31-byte packet.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(SERVICE_UUID))
                .build();
        // The result arrives in advertiseCallback, where a failure is only logged and no retry is
        // made.
        mAdvertiser.startAdvertising(settings, data, advertiseCallback);
    }

    /**
     * Notifies the connected handle. A null frame or no connected handle sends nothing.
     */
    public void sendData(byte[] data) {
        // mGattServer is null when init failed before opening the server; then nothing is sent and
        // the timestamp is left alone.
        if (data == null || mConnectedDevice == null || mGattServer == null) {
            return;
        }
        mNotifyCharacteristic.setValue(data);
        // The false flag sends a notification, which the handle does not acknowledge, instead of
        // an indication.
        mGattServer.notifyCharacteristicChanged(mConnectedDevice, mNotifyCharacteristic, false);
        // Integer division gives 500 ms steps, so 1250 ms gives 2 and 1499 ms also gives 2.
        lastDataSentTimestamp = System.currentTimeMillis() / 500;
    }

    public void close() {
        if (mAdvertiser != null) {
            // Throws IllegalStateException once the adapter is off, which is when BleService
            // closes this.
            try {
                mAdvertiser.stopAdvertising(advertiseCallback);
            } catch (IllegalStateException e) {
                Log.d(TAG, "stopAdvertising: " + e.getMessage());
            }
        }
        if (mGattServer != null) {
            mGattServer.close();
        }
        // No ConnectionCallback fires here, so listeners are not told of this disconnect.
        mConnectedDevice = null;
    }

    public static String getAddress() {
        return BluetoothAdapter.getDefaultAdapter().getAddress();
    }

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, "Advertising started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "Advertising failed: " + errorCode);
        }
    };

    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: " + newState);
            // Connecting and disconnecting states leave the tracked device unchanged but are still
            // forwarded below.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectedDevice = device;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectedDevice = null;
            }
            if (mConnectionCallback != null) {
                mConnectionCallback.onConnectionStateChange(device, newState);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            if (responseNeeded) {
                // The response goes out before the value is handed on, with offset 0 and no value.
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
            if (mWriteCallback != null) {
                mWriteCallback.onWrite(value);
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {
            // The handle switching notifications on; it waits for this answer.
            descriptor.setValue(value);
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }
    };
}
