package com.rendatia.smartlock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a smart door handle, which is a device and is not rebuilt here. Through
 * Robolectric's Bluetooth shadows (with HandleGattServerShadow installed) it connects to the GATT
 * server the app opened, writes the frames a handle writes, reads what the app notifies, and
 * answers each request with the request code + 1 and the status its caller set (0 by default).
 * It keeps the unlock frames it received and answers history requests from them. Answers are
 * posted to the main looper, as they would arrive from the air. No other rule of a real handle.
 */
public class StandInHandle {
    static StandInHandle connected;

    public final BluetoothDevice device;
    public final byte[] mac;
    public int major = 1, minor = 1, revision = 5;
    /** Status byte of every answer. */
    public int status = 0;
    /** Whether requests are answered at all. */
    public boolean answering = true;
    /** Low-battery flag sent with the unlock answer. */
    public boolean lowBattery = false;
    /** Every frame the app notified, in order. */
    public final List<byte[]> received = new ArrayList<>();
    /** Unlocks received: yy, mm, dd, hh, mm, ss, then the 8-byte code (zeros for a manager). */
    private final List<byte[]> unlocks = new ArrayList<>();
    /** The unlocks that the last history count request covered. */
    private List<byte[]> counted = new ArrayList<>();
    private final Handler air = new Handler(Looper.getMainLooper());

    /** @param mac twelve hex digits, e.g. "a1b2c3d4e5f6" */
    public StandInHandle(String mac) {
        this.mac = new byte[6];
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            this.mac[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
            address.append(i == 0 ? "" : ":").append(mac.substring(2 * i, 2 * i + 2).toUpperCase());
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toString());
    }

    /** Connects to the app's GATT server and sends the getMac frame (0xfc). */
    public void connect() {
        connected = this;
        HandleGattServerShadow.opened.notifyConnection(device);
        write((byte) 0xfc, (byte) 0, mac[0], mac[1], mac[2], mac[3], mac[4], mac[5],
                (byte) major, (byte) minor, (byte) revision);
    }

    /** Sends the handshake frame (0xaa). */
    public void handshake() {
        write((byte) 0xaa);
    }

    public void disconnect() {
        if (connected == this) {
            connected = null;
            HandleGattServerShadow.opened.notifyDisconnection(device);
        }
    }

    /** Writes one frame, padded to 20 bytes, to the app's write characteristic. */
    public void write(byte... frame) {
        BluetoothGattCharacteristic characteristic = HandleGattServerShadow.opened.characteristic(
                BLEPeripheral.SERVICE_UUID, BLEPeripheral.WRITE_UUID);
        HandleGattServerShadow.opened.notifyOnCharacteristicWriteRequest(device, 0, characteristic,
                false, true, 0, Arrays.copyOf(frame, Math.max(20, frame.length)));
    }

    /** The last frame the app notified with this command, or null. */
    public byte[] lastReceived(int command) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((received.get(i)[0] & 0xff) == command) {
                return received.get(i);
            }
        }
        return null;
    }

    void receive(byte[] frame) {
        received.add(frame);
        int command = frame[0] & 0xff;
        switch (command) {
            case 0x79: // ping
            case 0xfd: // handshake reply
            case 0xff: // enter DFU
                return;
            case 0xfe: // client disconnect
                air.post(this::disconnect);
                return;
            case 0x03: // unlocks: time, then the MAC (manager) or the code
            case 0x25:
            case 0x45:
                byte[] unlock = Arrays.copyOfRange(frame, 1, 15);
                if (command == 0x03) {
                    Arrays.fill(unlock, 6, 14, (byte) 0);
                }
                unlocks.add(unlock);
                answer(command + 1, status, lowBattery ? 1 : 0);
                return;
            case 0x09: { // history count for yymmdd from .. to
                counted = inRange(frame);
                answer(0x0a, counted.size() & 0xff, counted.size() >> 8);
                return;
            }
            case 0x0b: { // history record, 1-based, low byte first
                int index = (frame[1] & 0xff) + ((frame[2] & 0xff) << 8);
                byte[] answer = new byte[17];
                answer[0] = 0x0c;
                answer[1] = frame[1];
                answer[2] = frame[2];
                System.arraycopy(counted.get(index - 1), 0, answer, 3, 14);
                send(answer);
                return;
            }
            default:
                answer(command + 1, status);
        }
    }

    private List<byte[]> inRange(byte[] request) {
        int from = day(request, 1), to = day(request, 4);
        List<byte[]> result = new ArrayList<>();
        for (byte[] unlock : unlocks) {
            if (day(unlock, 0) >= from && day(unlock, 0) <= to) {
                result.add(unlock);
            }
        }
        return result;
    }

    private static int day(byte[] data, int at) {
        return data[at] * 10000 + data[at + 1] * 100 + data[at + 2];
    }

    private void answer(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        send(frame);
    }

    private void send(byte[] frame) {
        if (answering) {
            air.post(() -> {
                if (connected == this) {
                    write(frame);
                }
            });
        }
    }
}
