package com.rendatia.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Android host's part, for the start and the tests: a phone with Bluetooth on that can be a
 * BLE peripheral, BleService created and handed to bindService as Android does, and the user's
 * answer to the Bluetooth prompt. The app's own classes do the rest.
 */
public final class Host {
    private Host() {
    }

    /** Bluetooth on, BLE present, peripheral mode supported; the adapter's shadow for changes. */
    public static ShadowBluetoothAdapter bluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setIsMultipleAdvertisementSupported(true);
        adapter.setAddress("02:00:00:12:34:56");
        return adapter;
    }

    /** Creates BleService and hands its binder to the app's bindService calls. */
    public static BleService startService() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
        return service;
    }

    /** Starts the launcher screen and answers its Bluetooth prompt with the given result. */
    public static ActivityController<MainActivity> launch(int promptResult) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent prompt = shadowOf(controller.get()).getNextStartedActivity();
        shadowOf(controller.get()).receiveResult(prompt, promptResult, null);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The whole start: Bluetooth on, the service, the launcher screen with the prompt answered OK. */
    public static ActivityController<MainActivity> start() {
        bluetooth();
        startService();
        return launch(Activity.RESULT_OK);
    }
}
