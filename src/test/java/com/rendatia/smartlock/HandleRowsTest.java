/*
 * Drives the swipe menu on MainActivity's handle list, and CalibrationActivity, under Robolectric.
 * setUp registers one handle of type 2 and refreshes the screen. swipe() builds a right-to-left
 * drag on row 0 from raw touch events and taps each menu item whose text matches. The calibration
 * tests connect a StandInHandle, then open CalibrationActivity either from the intent the
 * Calibrate item started or from a hand-built intent with "handle" and an optional "key" extra.
 * They press Start and advance the main-looper clock in whole seconds through the countdown and
 * the wait for the handle's answer.
 */
package com.rendatia.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** J5 (a left swipe on a user's row) and J6 (CalibrationActivity), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandleGattServerShadow.class)
public class HandleRowsTest {
    private static final String MAC = "a1b2c3d4e5f6";

    private ActivityController<MainActivity> main;
    private BleService.MyBinder binder;
    private StandInHandle handle;
    /**
     * Kept so tests can recreate or destroy the calibration screen.
     */
    private ActivityController<CalibrationActivity> calibration;
    private CalibrationActivity screen;

    @Before
    public void setUp() {
        main = Host.start();
        binder = BaseActivity.myBinder;
        // Type 2 gets a swipe menu. The manager-row test shows that a type-1 row gets none.
        binder.dbAddKeyWithName("Back door", MAC, 2, "0123456789abcdef", 1, 1, 5);
        // The same pause and resume follow each added key before a row is swiped, as in the
        // manager-row test.
        main.pause().resume();
        // Only created here. Each test connects it when a connected handle is needed.
        handle = new StandInHandle(MAC);
    }

    private static void idle(int seconds) {
        // idle(0) runs only the tasks that are already due, while larger values move the clock
        // forward by that many seconds.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Swipes the first row left and taps the menu item with this text where it shows; false if there is none. */
    private boolean swipe(String item) {
        idle(0);
        SwipeMenuListView list = main.get().findViewById(R.id.mainTableView);
        View row = list.getChildAt(0);
        // Vertical centre of row 0, used for both the drag and the taps.
        float y = (row.getTop() + row.getBottom()) / 2f;
        // A drag from x 300 to x 100 at a constant height is a left swipe, which opens the row's
        // menu.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, y, 0));
        idle(0);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text containing the given string, ignoring case, so each
        // matching menu view is tapped.
        row.findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            int[] at = new int[2];
            int[] listAt = new int[2];
            view.getLocationInWindow(at);
            list.getLocationInWindow(listAt);
            // The item's centre converted into the list's coordinates, since the taps are
            // dispatched to the list.
            float x = at[0] - listAt[0] + view.getWidth() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(0);
        // Reports whether anything matched, which tells a row with no menu apart.
        return !found.isEmpty();
    }

    private String rowName() {
        SwipeMenuListView list = main.get().findViewById(R.id.mainTableView);
        return ((TextView) list.getChildAt(0).findViewById(R.id.handleName)).getText().toString();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void openCalibration() {
        swipe("Calibrate");
        // The activity is built from the intent that the Calibrate item started from MainActivity.
        open(shadowOf(main.get()).getNextStartedActivity());
    }

    private void open(Intent intent) {
        // MainActivity is paused first, so only the calibration screen is in the resumed state.
        main.pause();
        calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup();
        screen = calibration.get();
        idle(0);
    }

    private void start() {
        screen.findViewById(R.id.btnStart).performClick();
        idle(0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void swipeRenamesCalibratesAndDeletesTheHandle() {
        swipe("Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.name);
        assertEquals("Back door", name.getText().toString());
        name.setText("Garage");
        rename.findViewById(R.id.btn_yes).performClick();
        idle(0);
        // The new name is saved in the database and shown in the row.
        assertEquals("Garage", binder.getHandleArray().get(0).name);
        assertEquals("Garage", rowName());

        swipe("Calibrate");
        Intent calibrate = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), calibrate.getComponent().getClassName());
        // The calibration intent carries the row's handle as a serialized KeyDevice under
        // "handle".
        assertEquals(MAC, ((KeyDB.KeyDevice) calibrate.getSerializableExtra("handle")).mac);

        KeyDB.UserKey key = new KeyDB.UserKey();
        key.mac = MAC;
        key.passcode = "1111222233334444";
        // A user key and a history entry for this handle are added, so the deletion can be shown
        // to remove them too.
        binder.getKeyDB().addUserKeyWithMac(key);
        binder.getKeyDB().addHistory(MAC, key.passcode, "10:00", "2024-01-01");
        swipe(main.get().getString(R.string.delete));
        assertEquals(main.get().getString(R.string.are_you_sure_you_want_to_delete_this_handle), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the handle, its keys and its history, and the empty-list image
        // appears.
        assertTrue(binder.getHandleArray().isEmpty());
        assertTrue(binder.getKeysArray(MAC).isEmpty());
        assertTrue(binder.getHistory(MAC).isEmpty());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.noHandlesImageView).getVisibility());
    }

    @Test
    public void noLeavesTheNameAndTheHandle() {
        swipe("Rename");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Garage");
        rename.findViewById(R.id.btn_no).performClick();
        idle(0);
        // btn_no closes the rename dialog, and the row keeps "Back door".
        assertFalse(rename.isShowing());
        swipe(main.get().getString(R.string.delete));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Back door", rowName());
        assertEquals(1, binder.getHandleArray().size());
    }

    @Test
    public void calibratesTheConnectedHandle() {
        handle.connect();
        idle(0);
        openCalibration();
        start();
        // Five seconds cover the countdown. The answering handle then gets a 0x27 frame, and
        // success finishes the screen.
        idle(5);
        assertNotNull(handle.lastReceived(0x27));
        assertEquals(screen.getString(R.string.success), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void countdownRunsFourToOneThenCalibrates() {
        handle.connect();
        handle.answering = false;
        idle(0);
        openCalibration();
        start();
        // The message counts down from 5 to 1. The plural string is used while n > 1, and each
        // message is formatted with n: at n = 1 the singular string is used.
        for (int n = 5; n > 0; n--) {
            int id = n > 1 ? R.string.calibration_will_start_in_seconds : R.string.calibration_will_start_in_second;
            assertEquals(String.format(screen.getString(id), n), message());
            idle(1);
        }
        // After the fifth second, the countdown gives way to the calibrating message.
        assertEquals(screen.getString(R.string.calibrating), message());
    }

    @Test
    public void noAckWithinTenSecondsTimesOutAndAllowsARetry() {
        handle.connect();
        handle.answering = false;
        idle(0);
        openCalibration();
        start();
        // The 5 s countdown plus a 10 s wait: at 14 s the message still says calibrating, and at
        // 15 s it times out.
        idle(14);
        assertEquals(screen.getString(R.string.calibrating), message());
        idle(1);
        assertEquals(screen.getString(R.string.calibration_timeout_please_try_again), message());
        answer(DialogInterface.BUTTON_POSITIVE);

        handle.answering = true;
        // On retry the handle answers with status 1, which shows "failed". Dismissing that alert
        // keeps the screen open.
        handle.status = 1;
        start();
        idle(5);
        assertEquals(screen.getString(R.string.failed), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void leavingDuringTheCountdownSendsAndShowsNothingLater() {
        handle.connect();
        idle(0);
        openCalibration();
        start();
        // Leaving two seconds into the countdown.
        idle(2);
        Dialog countdown = ShadowDialog.getLatestDialog();
        calibration.pause().stop().destroy();
        // Fifteen seconds later, no 0x27 frame has been sent and no new dialog has replaced the
        // countdown.
        idle(15);
        assertNull(handle.lastReceived(0x27));
        assertSame(countdown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void managerRowHasNoMenuAndFrameAndHintsFollowTheCase() {
        String office = "0a0b0c0d0e0f";
        binder.dbAddKeyWithName("Office", office, 1, "0123456789abcdef", 1, 1, 5);
        main.pause().resume();
        // A type-1 row shows no Rename item, so swipe reports that nothing matched.
        assertFalse(swipe("Rename"));
        // The handle object is not kept, so the test reaches it later through
        // StandInHandle.connected.
        new StandInHandle(office).connect();
        idle(0);

        KeyDB.UserKey key = new KeyDB.UserKey();
        // A type-3 key switches the screen to the smart-key picture and shows the fourth hint.
        key.type = 3;
        key.passcode = "1122334455667788";
        Intent intent = new Intent(main.get(), CalibrationActivity.class)
                .putExtra("handle", binder.getHandleArray().get(0)).putExtra("key", key);
        open(intent);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewHint4).getVisibility());
        assertEquals(R.drawable.calibration_smartkey, shadowOf(((ImageView) screen.findViewById(R.id.imageView))
                .getDrawable()).getCreatedFromResId());
        start();
        idle(5);
        byte[] frame = StandInHandle.connected.lastReceived(0x29);
        // The passcode "1122334455667788" appears in the 0x29 frame with its first byte 0x11 at
        // index 1 and its last byte 0x88 at index 8.
        assertEquals(0x11, frame[1]);
        assertEquals((byte) 0x88, frame[8]);

        // The cast selects the Serializable overload of putExtra. The null key turns the hint off
        // and makes the handle get a 0x17 frame instead.
        open(intent.putExtra("key", (KeyDB.UserKey) null));
        assertEquals(View.GONE, screen.findViewById(R.id.textViewHint4).getVisibility());
        start();
        idle(5);
        assertNotNull(StandInHandle.connected.lastReceived(0x17));
    }

    @Test
    public void recreatedScreenKeepsItsHandleAndKey() {
        handle.connect();
        idle(0);
        KeyDB.UserKey key = new KeyDB.UserKey();
        key.type = 3;
        key.passcode = "1122334455667788";
        open(new Intent(main.get(), CalibrationActivity.class)
                .putExtra("handle", binder.getHandleArray().get(0)).putExtra("key", key));
        // After recreation, the screen still has the handle and the key from its intent, so it
        // still sends the 0x29 frame.
        screen = calibration.recreate().get();
        start();
        idle(5);
        assertNotNull(handle.lastReceived(0x29));
    }

    @Test
    public void refusesWhenAnotherOrNoHandleIsConnected() {
        openCalibration();
        start();
        // With no handle connected, Start is refused; with another address connected, it is
        // refused the same way.
        assertEquals(screen.getString(R.string.please_connect_this_handle_first), message());
        new StandInHandle("ffeeddccbbaa").connect();
        idle(0);
        start();
        assertEquals(screen.getString(R.string.please_connect_this_handle_first), message());
    }
}
