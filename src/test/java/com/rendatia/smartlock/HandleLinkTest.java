/*
 * Exercises the app's Bluetooth link to a handle end to end under Robolectric, with the phone as
 * the GATT server through HandleGattServerShadow. start() prepares sound, Bluetooth, BleService
 * and MainActivity, registers one key, and returns an unconnected StandInHandle. Each test then
 * connects the handle, idles the main looper, and checks what came back: frames via lastReceived,
 * KeyDB history, notifications, dialogs, and the Unlock button's visibility. Timed behaviour, such
 * as the ten-second request and the heartbeat, is checked by advancing the paused main-looper
 * clock in exact steps.
 */
package com.rendatia.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The link to a handle as the app runs it: MainActivity started and bound to BleService, the
 * stand-in handle connecting, writing its frames and answering the app's requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandleGattServerShadow.class)
public class HandleLinkTest {
    /**
     * The address without colons, as the key database and StandInHandle take it.
     */
    private static final String MAC = "a1b2c3d4e5f6";
    /**
     * Kept so tests can toggle the adapter's enabled flag and its multiple-advertisement support.
     */
    private ShadowBluetoothAdapter adapter;
    /**
     * Kept so tests can read the ringtone it plays and whether it stopped itself.
     */
    private BleService service;
    private ActivityController<MainActivity> main;
    private BleService.MyBinder binder;

    /** The app's start, with one registered handle of the given type in range. */
    private StandInHandle start(int type, boolean extraSecurity) {
        // The phone can play any sound the app opens, with the ring volume up.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The service is started before MainActivity is launched.
        adapter = Host.bluetooth();
        service = Host.startService();
        main = Host.launch(Activity.RESULT_OK);
        // BaseActivity.myBinder is static, so it is read only after launch has bound the screen to
        // the service.
        binder = BaseActivity.myBinder;
        binder.dbAddKeyWithName("Front door", MAC, type, "0123456789abcdef", 1, 1, 5);
        // The tests show the two modes of this flag. With it off, the handle's approach unlocks at
        // once; with it on, the Unlock button appears instead, and nothing is sent unless it is
        // tapped.
        binder.dbUpdateHandleExtraSecurity(extraSecurity, MAC);
        // The handle is returned unconnected, so a test can change its flags or queue records
        // before connect().
        return new StandInHandle(MAC);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static byte[] bytes(int... values) {
        // Narrows each int to a byte, so frames can be written with unsigned literals: 0xfd
        // becomes -3.
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static byte[] today() {
        // Two-digit year, then month, then day. A year ending in 07 gives 7 as the first byte,
        // matching the date bytes the handle frames carry.
        LocalDate d = LocalDate.now();
        return bytes(d.getYear() % 100, d.getMonthValue(), d.getDayOfMonth());
    }

    /** The Unlock button of the first row MainActivity shows. */
    private View unlockButton() {
        ListView list = main.get().findViewById(R.id.mainTableView);
        // getChildAt counts only laid-out rows, so index 0 is the first row on screen.
        return list.getChildAt(0).findViewById(R.id.unlock);
    }

    /** Writes a frame of exactly this length, as a handle may. */
    private static void writeRaw(StandInHandle handle, int... frame) {
        // Delivers the bytes unchanged to the server's write characteristic, bypassing
        // StandInHandle's own frames, so that truncated frames can be sent.
        HandleGattServerShadow.opened.notifyOnCharacteristicWriteRequest(handle.device, 0,
                HandleGattServerShadow.opened.characteristic(BLEPeripheral.SERVICE_UUID, BLEPeripheral.WRITE_UUID),
                false, true, 0, bytes(frame));
        idle();
    }

    private static void assertUnlock(byte[] frame, byte[] payload) {
        // Unlock frames are 20 bytes long: bytes 1 to 3 hold today's date and the payload starts
        // at byte 7. Bytes 4 to 6 are not checked.
        assertEquals(20, frame.length);
        assertArrayEquals(today(), Arrays.copyOfRange(frame, 1, 4));
        assertArrayEquals(payload, Arrays.copyOfRange(frame, 7, 7 + payload.length));
    }

    @Test
    public void managerApproachUnlocksAndPullsLastMonthIntoHistory() {
        StandInHandle handle = start(BleService.Manager, false);
        handle.connect();
        idle();

        // A manager's unlock carries the handle's own address bytes as its payload.
        assertUnlock(handle.lastReceived(0x03), handle.mac);
        assertTrue(service.ringtone.isPlaying());
        // No 0xfe frame reaches a manager's handle here, unlike the user handle in
        // unlockAckFollowsSoundBatteryAndKeepAlive.
        assertNull(handle.lastReceived(0xfe));
        assertNotNull(handle.lastReceived(0x0b));
        List<KeyDB.History> history = binder.getHistory(MAC);
        assertEquals(1, history.size());
        // The approach unlock is recorded under the name "Admin".
        assertEquals("Admin", history.get(0).name);
    }

    @Test
    public void unlockButtonSendsUnlockAndHides() {
        StandInHandle handle = start(BleService.SecUser, true);
        handle.connect();
        idle();
        // With extra security on, nothing is sent on approach until the button is tapped.
        assertNull(handle.lastReceived(0x25));
        assertEquals(View.VISIBLE, unlockButton().getVisibility());

        unlockButton().performClick();
        idle();
        assertNotNull(handle.lastReceived(0x25));
        assertEquals(View.INVISIBLE, unlockButton().getVisibility());
    }

    @Test
    public void backgroundRequestPostsNotificationThatOpensMain() throws Exception {
        StandInHandle handle = start(BleService.Manager, true);
        // Back press moves MainActivity out of the foreground before the handle connects, so the
        // request is turned into a notification.
        main.get().onBackPressed();
        handle.connect();
        idle();

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Front door is connected to your phone.", shadowOf(posted.get(0)).getContentText());
        // Firing the notification's intent starts MainActivity.
        posted.get(0).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Back in front: the next request shows the button and posts nothing.
        main.pause().resume();
        // Reconnecting makes a fresh request while the screen is resumed.
        handle.disconnect();
        handle.connect();
        idle();
        assertEquals(View.VISIBLE, unlockButton().getVisibility());
        // Zero notifications: the earlier one is gone as well.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void bluetoothOffClosesPeripheralAndOnRebuildsIt() {
        StandInHandle handle = start(BleService.Manager, false);
        // Kept so the rebuilt server can be told apart from the closed one.
        HandleGattServerShadow before = HandleGattServerShadow.opened;
        adapter.setEnabled(false);
        // Only the broadcast makes the app react, so each toggle is paired with setEnabled.
        adapterState(BluetoothAdapter.STATE_OFF);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        assertTrue(before.isClosed());
        assertEquals(0, advertiser.getAdvertisementRequestCount());

        adapter.setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        assertNotSame(before, HandleGattServerShadow.opened);
        // One advertisement request after power returns shows that the peripheral was rebuilt and
        // is advertising again, and the new server accepts the handle.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        handle.connect();
        idle();
        assertNotNull(handle.lastReceived(0x03));
    }

    @Test
    public void failedRebuildStopsService() {
        start(BleService.Manager, false);
        adapterState(BluetoothAdapter.STATE_OFF);
        // With multiple advertisement unsupported, rebuilding fails when power returns, and the
        // service stops itself. The adapter's enabled flag is never turned off in this test.
        adapter.setIsMultipleAdvertisementSupported(false);
        adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void userAndSmartKeyUnlocksCarryTheirCodeAndStrangersGetNone() {
        StandInHandle user = start(BleService.SecUser, false);
        binder.dbAddKeyWithName("Back door", "0a0b0c0d0e0f", BleService.SmartKeyUser, "8899aabbccddeeff", 1, 1, 5);
        user.connect();
        idle();
        // The key's passcode "0123456789abcdef" is sent as eight bytes 0x01 through 0xef, one byte
        // per two hex digits. A SecUser key uses the 0x25 frame.
        assertUnlock(user.lastReceived(0x25), bytes(0x01, 0x23, 0x45, 0x67, 0x89, 0xab, 0xcd, 0xef));
        user.disconnect();

        StandInHandle smartKey = new StandInHandle("0a0b0c0d0e0f");
        smartKey.connect();
        idle();
        // A SmartKeyUser key uses the 0x45 frame with its own passcode bytes.
        assertUnlock(smartKey.lastReceived(0x45), bytes(0x88, 0x99, 0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xff));
        smartKey.disconnect();

        StandInHandle stranger = new StandInHandle("112233445566");
        stranger.connect();
        // An unregistered handle gets exactly one frame, a 0xfd frame starting 0x01, 0.
        stranger.handshake();
        idle();
        assertEquals(1, stranger.received.size());
        assertArrayEquals(bytes(0xfd, 0x01, 0), Arrays.copyOf(stranger.lastReceived(0xfd), 3));
    }

    @Test
    public void extraSecurityRequestEndsAfterTenSeconds() {
        StandInHandle handle = start(BleService.Manager, true);
        handle.connect();
        // At 9.9 s the request is still open; the last 100 ms end it without sending an unlock.
        ShadowLooper.idleMainLooper(9900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, unlockButton().getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, unlockButton().getVisibility());
        assertNull(handle.lastReceived(0x03));
    }

    @Test
    public void managerHistoryCoversLastMonthAndNamesRecordsByCode() {
        StandInHandle handle = start(BleService.Manager, false);
        KeyDB.UserKey key = new KeyDB.UserKey();
        key.mac = MAC;
        key.name = "Anna";
        key.type = BleService.SecUser;
        key.passcode = "1122334455667788";
        binder.getKeyDB().addUserKeyWithMac(key);
        // Anna's phone unlocked this handle at 08:30:05 on the first day of the range.
        LocalDate from = LocalDate.now().minusMonths(1).plusDays(1);
        byte[] first = bytes(from.getYear() % 100, from.getMonthValue(), from.getDayOfMonth());
        // answering is off only while the record is queued inside the handle, and is back on
        // before connect so the handle replies to the app's requests.
        handle.answering = false;
        // The last eight bytes equal Anna's passcode, so the app names this record "Anna" through
        // its key lookup.
        handle.receive(bytes(0x25, first[0], first[1], first[2], 8, 30, 5, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88));
        handle.answering = true;
        handle.connect();
        idle();

        byte[] request = handle.lastReceived(0x09);
        // The 0x09 request gives the start date in bytes 1 to 3 and today in bytes 4 to 6.
        assertArrayEquals(first, Arrays.copyOfRange(request, 1, 4));
        assertArrayEquals(today(), Arrays.copyOfRange(request, 4, 7));
        // The 0x0b frame starts 0x0b, 2, 0 here, with two records stored.
        assertArrayEquals(bytes(0x0b, 2, 0), Arrays.copyOf(handle.lastReceived(0x0b), 3));
        List<KeyDB.History> history = binder.getHistory(MAC);
        assertEquals(2, history.size());
        assertEquals("Admin", history.get(0).name);
        assertEquals("Anna", history.get(1).name);
        assertEquals(from.toString(), history.get(1).date);
        assertEquals("08:30:05", history.get(1).time);
        // No log line may contain the passcode used to name the record.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(key.passcode));
        }
    }

    @Test
    public void unlocksAtOneTimeOnTwoDaysAreBothKept() {
        StandInHandle handle = start(BleService.Manager, false);
        handle.answering = false;
        for (int days = 2; days <= 3; days++) {
            LocalDate day = LocalDate.now().minusDays(days);
            // Two records with the same time of day on different days. Both must be stored, so
            // duplicates are told apart by date as well as by time.
            handle.receive(bytes(0x03, day.getYear() % 100, day.getMonthValue(), day.getDayOfMonth(), 18, 31, 9));
        }
        handle.answering = true;
        handle.connect();
        idle();
        // Both, then today's unlock on approach
        assertEquals(3, binder.getHistory(MAC).size());
    }

    @Test
    public void unlockAckFollowsSoundBatteryAndKeepAlive() {
        StandInHandle user = start(BleService.SecUser, false);
        binder.enableSound(false);
        user.lowBattery = true;
        main.pause(); // keep-alive off
        user.connect();
        idle();
        // With sound disabled, no ringtone is ever created.
        assertNull(service.ringtone);
        assertEquals("The battery of Front door is low. Please change it as soon as possible.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With keep-alive off, the user handle gets the 0xfe frame.
        assertNotNull(user.lastReceived(0xfe));

        // A manager's failed unlock with keep-alive on gets the ping at once.
        binder.dbAddKeyWithName("Gate", "0a0b0c0d0e0f", BleService.Manager, "", 1, 1, 5);
        binder.dbUpdateHandleExtraSecurity(false, "0a0b0c0d0e0f");
        main.resume();
        StandInHandle manager = new StandInHandle("0a0b0c0d0e0f");
        // status 1 makes this handle report a failed unlock.
        manager.status = 1;
        manager.connect();
        idle();
        assertNotNull(manager.lastReceived(0x79));
        // After a failed unlock, the manager handle gets the 0x79 ping at once and no history
        // request.
        assertNull(manager.lastReceived(0x09));
    }

    @Test
    public void heartbeatPingsWhileConnectedAndStopsOnDisconnect() {
        StandInHandle handle = start(BleService.Manager, true);
        handle.connect();
        // Two seconds of clock are enough for a 0x79 heartbeat ping.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotNull(handle.lastReceived(0x79));
        assertEquals(View.VISIBLE, unlockButton().getVisibility());

        handle.disconnect();
        idle();
        assertNull(binder.getCurrentDevice());
        assertEquals(View.INVISIBLE, unlockButton().getVisibility());
        // Duration.ZERO means no task is left on the main looper, so disconnecting cancels the
        // heartbeat.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void closedAppStillUnlocksWithoutTheScreen() {
        StandInHandle handle = start(BleService.Manager, false);
        handle.lowBattery = true;
        main.pause().stop().destroy();
        // The latest dialog is taken before connecting, to show that a low battery with no screen
        // adds no new one.
        Dialog shown = ShadowDialog.getLatestDialog();
        handle.connect();
        idle();
        assertNotNull(handle.lastReceived(0x03));
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shortFramesAreDropped() {
        StandInHandle handle = start(BleService.Manager, true);
        // Both an empty frame and a 10-byte 0xfc frame leave no device current.
        writeRaw(handle);
        writeRaw(handle, 0xfc, 0, 0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6, 1, 1);
        assertNull(binder.getCurrentDevice());

        handle.connect();
        idle();
        // A 16-byte 0x0c frame from the connected handle adds no history.
        writeRaw(handle, 0x0c, 1, 0, 24, 3, 9, 8, 30, 5, 0, 0, 0, 0, 0, 0, 0);
        assertTrue(binder.getHistory(MAC).isEmpty());
    }

    private void adapterState(int state) {
        // Sent as an app-wide broadcast. It does not change the adapter shadow, so callers set
        // enabled themselves when they need it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }
}
