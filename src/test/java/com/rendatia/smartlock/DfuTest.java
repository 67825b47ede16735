/*
 * Drives the firmware-upgrade screen through Robolectric, starting from the app's main list and
 * ending in DfuActivity, and then checks each outcome of an upgrade. setUp registers a key and
 * connects a StandInHandle. It taps that row and then the detail screen's Upgrade button, and
 * builds DfuActivity from the intent those taps started. The helpers queue a "DfuSH" advertisement
 * in the LE scanner shadow, and deliver DfuBaseService progress and error intents through
 * LocalBroadcastManager. Dialogs are read back from Robolectric's shadows, so each helper that
 * acts idles the main looper before a test reads the latest dialog.
 */
package com.rendatia.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * J8: DfuActivity opened from KeyDetailActivity's Upgrade button (the manager's row tapped in
 * MainActivity), the stand-in handle on older firmware. The handle in DFU mode is a scan result,
 * the DFU service's start an intent, its progress the library's own local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandleGattServerShadow.class)
public class DfuTest {
    /**
     * MAC is the handle's address as the key database stores it, without colons. DFU_MAC is the
     * address the bootloader advertises from, and every event sent through send carries it.
     */
    private static final String MAC = "a1b2c3d4e5f6", DFU_MAC = "A1:B2:C3:D4:E5:F7";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInHandle handle;
    private ActivityController<DfuActivity> dfu;
    private DfuActivity screen;

    @Before
    public void setUp() {
        // Row 0 of this list is clicked further down, so the key added next has to end up as the
        // first row.
        SwipeMenuListView list = Host.start().get().findViewById(R.id.mainTableView);
        BaseActivity.myBinder.dbAddKeyWithName("Front door", MAC, 1, "0123456789abcdef", 1, 1, 4);
        handle = new StandInHandle(MAC);
        // Set before connect() so the value is already in place when the handle links up.
        handle.revision = 4;
        handle.connect();
        // Lets the connection's frames be handled before the row is tapped.
        idle();
        list.performItemClick(null, 0, 0);
        // Robolectric only records the intent MainActivity started, so the detail screen is built
        // here from that recorded intent.
        KeyDetailActivity detail = Robolectric.buildActivity(KeyDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        detail.findViewById(R.id.btnUpgrade).performClick();
        // The controller is kept so that tests can recreate the screen or destroy it.
        dfu = Robolectric.buildActivity(DfuActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = dfu.get();
        idle();
        // Drops any service started during setup, so the first getNextStartedService in a test
        // returns what the upgrade started.
        shadowOf(app).clearStartedServices();
    }

    /**
     * Runs the main-looper tasks that are already due without moving the clock, so delayed
     * timeouts stay pending until a test advances time.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void upgrade() {
        // The click is followed by an idle so that its dialog, its scan and its frame to the
        // handle are all in effect before the caller asserts.
        screen.findViewById(R.id.btnUpgrade).performClick();
        idle();
    }

    /** Presses Upgrade with this handle connected: the "prepare for upgrade" dialog. */
    private ProgressDialog upgradeDialog() {
        upgrade();
        // The cast holds only when the progress dialog was the last dialog shown. The refusal
        // alert is not a ProgressDialog, so callers use this only while this handle is connected.
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** The handle rebooted into its bootloader, advertising as "DfuSH". */
    private static void dfuModeInRange() {
        // Uses the same address that send puts into every DFU event, so the scan hit and the
        // library events refer to one device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DFU_MAC);
        // The name must match the "DfuSH" scan filter that the upgrade sets up, as the timeout
        // test reads back.
        shadowOf(device).setName("DfuSH");
        // A single advertising structure: the length byte 6 covers the AD type 0x09 (Complete
        // Local Name) plus the five name characters.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {6, 0x09, 'D', 'f', 'u', 'S', 'H'});
        // Queued before Upgrade is pressed. The first test shows that the scan then finds this
        // result, stops, and starts the DFU service.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, -50, 0));
    }

    /** A progress event or an error as DfuBaseService broadcasts them. */
    private void send(Intent event) {
        event.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_MAC);
        // DfuBaseService reports through LocalBroadcastManager, so the screen's receiver has to be
        // reached the same way. The broadcast is dispatched on the main looper, which is why an
        // idle follows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(event);
        idle();
    }

    private void progress(int value) {
        // EXTRA_DATA carries either a plain percentage or one of the library's PROGRESS_ stage
        // constants. This event is part 1 of 1.
        send(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, value)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
    }

    private static String message(ProgressDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void upgradeEntersDfuFindsTheHandleFlashesThePackagedFirmwareAndSucceeds() throws Exception {
        dfuModeInRange();
        ProgressDialog dialog = upgradeDialog();

        // The test asserts only that a 0xff frame reached the handle once Upgrade was pressed.
        assertNotNull(handle.lastReceived(0xff));
        // Finding the queued "DfuSH" result ends the scan.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());
        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(DFU_MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The DFU intent names the firmware by URI, here the app's packaged raw resource.
        Uri firmware = dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
        assertTrue(firmware.toString().endsWith("/raw/smart_handle_v1_1_5"));
        // read() returns -1 at the end of a stream, so a result of 0 or more shows that the URI
        // opens and has at least one byte.
        assertTrue(app.getContentResolver().openInputStream(firmware).read() >= 0);

        // The handle was found: the 20 s timeout no longer fires
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Once the handle has been found and the 20 s have passed, the dialog still shows its
        // first text rather than the timeout alert.
        assertEquals(screen.getString(R.string.prepare_for_upgrade), message(dialog));

        // stages and texts are paired by index. Each stage event replaces the dialog's message
        // with the string at the same position.
        int[] stages = {DfuBaseService.PROGRESS_CONNECTING, DfuBaseService.PROGRESS_ENABLING_DFU_MODE,
                DfuBaseService.PROGRESS_STARTING, DfuBaseService.PROGRESS_VALIDATING,
                DfuBaseService.PROGRESS_DISCONNECTING};
        int[] texts = {R.string.connecting, R.string.enabling_dfu_bootloader, R.string.starting_dfu,
                R.string.validating, R.string.disconnecting};
        for (int i = 0; i < stages.length; i++) {
            progress(stages[i]);
            assertEquals(screen.getString(texts[i]), message(dialog));
        }
        progress(42);
        // The percentage is appended straight after the progress string: 42 gives the progress
        // text followed by "42%".
        assertEquals(screen.getString(R.string.progress) + "42%", message(dialog));

        // Completion closes the progress dialog and opens a success alert. Its positive button
        // finishes the screen.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertFalse(dialog.isShowing());
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.success), alertMessage());
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upgradeIsRefusedUnlessThisHandleIsConnected() {
        // First case: no handle is connected at all.
        handle.disconnect();
        idle();
        upgrade();
        assertEquals(screen.getString(R.string.please_connect_this_handle_first), alertMessage());

        // Second case: a different handle is connected. It must get no 0xff frame, and no scan may
        // start.
        StandInHandle other = new StandInHandle("0a0b0c0d0e0f");
        other.connect();
        idle();
        upgrade();
        assertEquals(screen.getString(R.string.please_connect_this_handle_first), alertMessage());
        assertNull(other.lastReceived(0xff));
        // No scan callback was ever registered, so the refusal comes before any scan begins.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().isEmpty());
    }

    @Test
    public void recreatedScreenStillUpgradesItsHandle() {
        // screen is replaced so that the click reaches the new instance. The handle still gets its
        // frame, so the screen's handle survives recreation.
        screen = dfu.recreate().get();
        idle();
        upgrade();
        assertNotNull(handle.lastReceived(0xff));
    }

    @Test
    public void noDfuHandleWithin20SecondsClosesTheDialogAndSaysSo() {
        // No advertisement is queued in this test, so the scan keeps running until the timeout.
        ProgressDialog dialog = upgradeDialog();
        assertNotNull(handle.lastReceived(0xff));
        assertEquals("DfuSH", shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters().get(0).getDeviceName());
        // At 19 s the dialog is still up, and one more second closes it. This puts the timeout at
        // exactly 20 s.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertTrue(dialog.isShowing());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(screen.getString(R.string.unable_to_start_upgrade_mode_please_try_again), alertMessage());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());
    }

    @Test
    public void leavingTheScreenWhileWaitingStopsTheScanAndTheTimeout() {
        upgrade();
        // The alert that was shown before leaving is kept, so that one shown later would replace
        // it as the latest.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dfu.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // The same alert is still the latest after the 20 s pass, so no timeout alert appeared.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void beforeApi21TwoQueuedHitsStartOneUpgrade() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 20 pushes the scan onto the pre-API-21 path, which uses
        // BluetoothAdapter.LeScanCallback; getSingleLeScanCallback reads that callback back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            upgrade();
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DFU_MAC);
            shadowOf(device).setName("DfuSH");
            BluetoothAdapter.LeScanCallback callback =
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
            // Two advertisements arrive on the Bluetooth thread before the UI thread runs either.
            Thread air = new Thread(() -> {
                callback.onLeScan(device, -50, new byte[0]);
                callback.onLeScan(device, -50, new byte[0]);
            });
            air.start();
            // join makes sure both callbacks have returned before idle runs whatever they posted.
            air.join();
            idle();
        } finally {
            // Put back in finally, so a failure inside the block still restores the real SDK
            // level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Exactly one start: a first service intent exists and a second does not.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void abortedAndErrorShowTheirDialogsAndLeaveTheScreenOpen() {
        dfuModeInRange();
        ProgressDialog dialog = upgradeDialog();
        // An aborted transfer closes the progress dialog and shows the "aborted" alert. The
        // positive button closes that alert so that a second attempt can be made.
        progress(DfuBaseService.PROGRESS_ABORTED);
        assertFalse(dialog.isShowing());
        assertEquals(screen.getString(R.string.aborted), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A second Upgrade on the same screen shows a new progress dialog.
        dialog = upgradeDialog();
        // An error event carries the error code in EXTRA_DATA and its kind in EXTRA_ERROR_TYPE.
        send(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA,
                DfuBaseService.ERROR_DEVICE_DISCONNECTED).putExtra(DfuBaseService.EXTRA_ERROR_TYPE,
                DfuBaseService.ERROR_TYPE_OTHER));
        assertFalse(dialog.isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Unlike the success alert, dismissing the error alert leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void dfuNotificationOpensNotificationActivityWhichBringsBackTheApp() {
        // getNotificationTarget gives the activity class that DFU notifications open. Building it
        // shows that it starts MainActivity and finishes itself.
        Activity opened = Robolectric.buildActivity(new DfuService().getNotificationTarget()).setup().get();
        assertEquals(NotificationActivity.class, opened.getClass());
        assertEquals(MainActivity.class.getName(),
                shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opened.isFinishing());
    }
}
