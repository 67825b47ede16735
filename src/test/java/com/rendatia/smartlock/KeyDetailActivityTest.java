/*
 * Drives KeyDetailActivity through the same taps a user makes from MainActivity's handle list,
 * while a StandInHandle, reached through HandleGattServerShadow, receives the app's frames and
 * answers them. Each test calls open() first. It connects the handle, taps the first row and
 * builds the detail screen from the Intent that MainActivity started. The helpers then click views
 * or dialog buttons and idle the main looper, so posted work and the handle's answers have landed
 * before the asserts. Frames sent are checked through handle.lastReceived by their first byte,
 * stored results through the binder's database calls, and the screen through its key, history and
 * switch views.
 */
package com.rendatia.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.Locale;

/**
 * KeyDetailActivity opened as the app opens it: a tap on the manager's row in MainActivity, with
 * the stand-in handle connected and answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandleGattServerShadow.class)
public class KeyDetailActivityTest {
    /**
     * The handle record seeded in setUp and the StandInHandle share this address, so the row the
     * app lists and the device that connects match.
     */
    private static final String MAC = "a1b2c3d4e5f6";
    // Key action items, in the order the screen lists them
    private static final int CHANGE_TIMES = 0, DELETE = 1, HIDE = 2, PAIR = 4, CALIBRATE_KEY = 5;

    /**
     * MainActivity stays alive for the whole test; rowTap reads its list and the Intent its row
     * click started.
     */
    private ActivityController<MainActivity> main;
    /**
     * Taken from BaseActivity's static field once MainActivity has started; tests use it both to
     * read the database and to read the pairing flag.
     */
    private BleService.MyBinder binder;
    private StandInHandle handle;
    /**
     * Kept so tests can recreate or destroy the detail screen; screen is reassigned after each
     * recreate because the old instance is gone.
     */
    private ActivityController<KeyDetailActivity> detail;
    private KeyDetailActivity screen;

    @Before
    public void setUp() {
        main = Host.start();
        binder = BaseActivity.myBinder;
        // Seeds one handle with the shared address before anything is opened, so the main list has
        // exactly this row at position 0 for rowTap.
        binder.dbAddKeyWithName("Front door", MAC, 1, "0123456789abcdef", 1, 1, 5);
        // Created after the row exists but not connected yet; rowTap connects it.
        handle = new StandInHandle(MAC);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper; without it, work the app posts after a click
        // or a frame would not yet have run when the asserts look.
        ShadowLooper.idleMainLooper();
    }

    private Intent rowTap() {
        // Connects first and lets MainActivity process it, so the screen opened afterwards sees a
        // connected handle.
        handle.connect();
        idle();
        SwipeMenuListView list = main.get().findViewById(R.id.mainTableView);
        // Position 0 is the single handle seeded in setUp.
        list.performItemClick(null, 0, 0);
        // Returns the Intent MainActivity started for the click, so the detail screen gets the
        // same extras the app itself passes.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private void open() {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the work it posts, such as requests to the handle, finish.
        detail = Robolectric.buildActivity(KeyDetailActivity.class, rowTap()).setup();
        screen = detail.get();
        idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static void clickDialog(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Fills DialogCreateKey with a name and presses Yes. */
    private void addKey(int button, String name) {
        click(button);
        // The create dialog is the latest one shown after the button click; Yes is pressed with
        // its time windows left as they open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        clickDialog(dialog, R.id.btn_yes);
    }

    private LinearLayout keys() {
        return screen.findViewById(R.id.keysList);
    }

    private void keyAction(int row, int item) {
        // Tapping a key row opens an AlertDialog list of actions; the item index is one of the
        // constants above.
        keys().getChildAt(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static String alertMessage() {
        // Reads the newest AlertDialog's message, which is how success, failure and connect
        // prompts are checked.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Frames sent to the handle, heartbeat pings left out. */
    private int requests() {
        int count = 0;
        for (byte[] frame : handle.received) {
            // Frames whose first byte is 0x79 add nothing, so the count moves only when the app
            // sends something else.
            count += frame[0] == 0x79 ? 0 : 1;
        }
        return count;
    }

    private String text(int id) {
        return screen.getString(id);
    }

    @Test
    public void addUserKeySendsEveryWindowStoresItAndSendsItsCodeBySms() {
        open();
        click(R.id.btnAddUserKey);
        DialogCreateKey create = (DialogCreateKey) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.name)).setText("Ann");
        // Sets the second window to 1200-1300 besides the first; the stored key keeps 1200 in
        // from[1], and byte 15 of the 0x15 frame is expected to be 2 with these two windows in
        // use.
        create.getClockFrom()[1] = 1200;
        create.getClockTo()[1] = 1300;
        clickDialog(create, R.id.btn_yes);

        // Both a 0x0d and a 0x15 frame must have reached the handle.
        assertNotNull(handle.lastReceived(0x0d));
        assertEquals(2, handle.lastReceived(0x15)[15]);
        KeyDB.UserKey key = binder.getKeysArray(MAC, 2).get(0);
        assertEquals(1200, key.from[1]);
        assertEquals(1, keys().getChildCount());

        // The dialog shown after the key is stored offers to send the code; Yes starts an
        // ACTION_SENDTO Intent whose sms_body is the passcode label followed by the key's
        // passcode.
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(text(R.string.passcode) + key.passcode, sms.getStringExtra("sms_body"));
        // The new key also adds one user entry for the handle.
        assertEquals(1, binder.getUserArray(MAC).size());
        // Every line logged during the test is checked, and none may carry the passcode.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(key.passcode));
        }
    }

    @Test
    public void smartKeyIsAddedPairedAndCalibrated() {
        open();
        // Adding the smart key sends a 0x0f frame; it is read back with 3 as getKeysArray's second
        // argument, where user keys use 2.
        addKey(R.id.btnAddSmartKey, "Fob");
        assertNotNull(handle.lastReceived(0x0f));
        KeyDB.UserKey key = binder.getKeysArray(MAC, 3).get(0);
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_no);

        // Done by hand instead of through keyAction so the flag can be checked before idling:
        // pairing stays marked as running until the handle's answer is processed.
        keys().getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PAIR);
        assertTrue(binder.isPairingSmartKey);
        idle();
        assertFalse(binder.isPairingSmartKey);
        // After the answer a success alert shows and a 0x13 frame has been sent.
        assertEquals(text(R.string.success), alertMessage());
        assertNotNull(handle.lastReceived(0x13));

        keyAction(0, CALIBRATE_KEY);
        // Key calibration opens CalibrationActivity carrying the key, matched here by passcode.
        Intent calibrate = shadowOf(screen).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), calibrate.getComponent().getClassName());
        assertEquals(key.passcode, ((KeyDB.UserKey) calibrate.getSerializableExtra("key")).passcode);
    }

    @Test
    public void keyTimesChangeAndKeysAreDeletedOrHidden() {
        open();
        addKey(R.id.btnAddUserKey, "Ann");
        // Ann answers Yes to the code message and Bob answers No; rows 0 and 1 are then Ann and
        // Bob.
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        addKey(R.id.btnAddUserKey, "Bob");
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_no);

        keyAction(0, CHANGE_TIMES);
        DialogModifyKey modify = (DialogModifyKey) ShadowDialog.getLatestDialog();
        // Moving only the first window's start to 800 leaves one window, so byte 15 of the 0x15
        // frame is 1 and the row reads 08:00-23:59, its end still 23:59.
        modify.getClockFrom()[0] = 800;
        clickDialog(modify, R.id.btn_yes);
        assertEquals(1, handle.lastReceived(0x15)[15]);
        assertEquals(800, binder.getKeysArray(MAC, 2).get(0).from[0]);
        assertEquals("08:00-23:59", ((TextView) keys().getChildAt(0).findViewById(R.id.keyTimes)).getText().toString());

        // Deleting Bob's row sends a 0x23 frame and removes the row.
        keyAction(1, DELETE);
        assertNotNull(handle.lastReceived(0x23));
        assertEquals(1, keys().getChildCount());

        // Ann's code was sent, so hiding keeps her for the history's names
        keyAction(0, HIDE);
        assertEquals(0, keys().getChildCount());
        assertEquals("Ann", binder.getUserArray(MAC).get(0).name);
    }

    @Test
    public void smartKeyDeleteSendsTheSmartKeyDelete() {
        open();
        addKey(R.id.btnAddSmartKey, "Fob");
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_no);
        // A smart key's delete goes out as 0x43, where a user key's uses 0x23.
        keyAction(0, DELETE);
        assertNotNull(handle.lastReceived(0x43));
        assertEquals(0, keys().getChildCount());
    }

    @Test
    public void windowsWithAGapGoToTheHandleAsStoredAndListed() {
        open();
        click(R.id.btnAddUserKey);
        DialogCreateKey create = (DialogCreateKey) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.name)).setText("Ann");
        // Only the third window is set and the second is left empty. The frame carries 12 at byte
        // 1 for 1200, and the key stores 1200 in from[1], so the gap is closed both on the handle
        // and in the database.
        create.getClockFrom()[2] = 1200;
        create.getClockTo()[2] = 1300;
        clickDialog(create, R.id.btn_yes);
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_no);
        byte[] window = handle.lastReceived(0x15);
        assertEquals(2, window[15]);
        assertEquals(12, window[1]);
        assertEquals(1200, binder.getKeysArray(MAC, 2).get(0).from[1]);

        keyAction(0, CHANGE_TIMES);
        DialogModifyKey modify = (DialogModifyKey) ShadowDialog.getLatestDialog();
        // -1 clears the second window and the third becomes 1400-1500. It is sent with 14 at byte
        // 1 and listed after the untouched 00:00-23:59 first window.
        modify.getClockFrom()[1] = -1;
        modify.getClockTo()[1] = -1;
        modify.getClockFrom()[2] = 1400;
        modify.getClockTo()[2] = 1500;
        clickDialog(modify, R.id.btn_yes);
        assertEquals(14, handle.lastReceived(0x15)[1]);
        assertEquals("00:00-23:59, 14:00-15:00",
                ((TextView) keys().getChildAt(0).findViewById(R.id.keyTimes)).getText().toString());
    }

    @Test
    public void timePickerOpenWhenTheScreenIsRecreatedClosesWithIt() {
        open();
        addKey(R.id.btnAddUserKey, "Ann");
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_no);
        keyAction(0, CHANGE_TIMES);
        // to1 in the modify dialog opens the time picker; recreating the activity must not bring
        // it back under the tag timePicker.
        clickDialog(ShadowDialog.getLatestDialog(), R.id.to1);
        screen = detail.recreate().get();
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("timePicker"));

        click(R.id.btnAddUserKey);
        // The same check for from2 in the create dialog.
        clickDialog(ShadowDialog.getLatestDialog(), R.id.from2);
        screen = detail.recreate().get();
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("timePicker"));
    }

    @Test
    public void addKeyOkAfterTheHandleLeftAsksToConnectIt() {
        open();
        click(R.id.btnAddUserKey);
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.name)).setText("Ann");
        // The handle leaves while the create dialog is already open, so the check happens on Yes
        // and nothing is stored.
        handle.disconnect();
        idle();
        clickDialog(create, R.id.btn_yes);
        assertEquals(text(R.string.please_connect_this_handle_first), alertMessage());
        assertTrue(binder.getKeysArray(MAC, 2).isEmpty());
    }

    @Test
    public void pairingWithoutAnAnswerEndsWithTheConnectionOrTheScreen() {
        open();
        addKey(R.id.btnAddSmartKey, "Fob");
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_no);
        // With answering off the handle never replies, so pairing stays marked as running until
        // something else ends it.
        handle.answering = false;
        keyAction(0, PAIR);
        assertTrue(binder.isPairingSmartKey);
        // Losing the connection clears the flag.
        handle.disconnect();
        idle();
        assertFalse(binder.isPairingSmartKey);

        handle.connect();
        idle();
        // A second pairing, after reconnecting, is ended by destroying the screen.
        keyAction(0, PAIR);
        detail.pause().stop().destroy();
        assertFalse(binder.isPairingSmartKey);
    }

    @Test
    public void historyForChosenDatesIsListedInArabic() {
        open();
        // Arabic becomes the default locale only after the screen is open, so the history is
        // listed under it.
        Locale.setDefault(new Locale("ar"));
        LocalDate today = LocalDate.now();
        handle.answering = false;
        // One record dated today, with the year as two digits (year mod 100), is passed to the
        // handle while answering is off; answering is back on before the download so the request
        // gets its reply.
        handle.receive(new byte[] {0x03, (byte) (today.getYear() % 100), (byte) today.getMonthValue(),
                (byte) today.getDayOfMonth(), 8, 30, 5});
        handle.answering = true;
        click(R.id.btnDownloadHistory);
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.historyList)).getChildCount());
    }

    @Test
    public void failedAcksShowAnErrorAndChangeNothing() {
        open();
        addKey(R.id.btnAddUserKey, "Ann");
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_no);

        // From here every answer carries status 1, so each action shows R.string.failed and
        // changes nothing: the row stays, Bob is not stored, and the normal switch stays off with
        // 0 stored.
        handle.status = 1;
        keyAction(0, DELETE);
        assertEquals(text(R.string.failed), alertMessage());
        assertEquals(1, keys().getChildCount());

        addKey(R.id.btnAddUserKey, "Bob");
        assertEquals(text(R.string.failed), alertMessage());
        assertEquals(1, binder.getKeysArray(MAC, 2).size());

        click(R.id.switchNormalHandle);
        assertEquals(text(R.string.failed), alertMessage());
        assertFalse(((Switch) screen.findViewById(R.id.switchNormalHandle)).isChecked());
        assertEquals(0, binder.getHandleArray().get(0).normal);
    }

    @Test
    public void duplicateOrReservedNameOrOtherHandleSendsNothing() {
        open();
        addKey(R.id.btnAddUserKey, "Ann");
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_no);
        // Frames are counted after Ann is added; neither the repeated name nor the reserved admin
        // may add to the count.
        int sent = requests();

        addKey(R.id.btnAddUserKey, "Ann");
        assertEquals(text(R.string.this_name_is_already_in_used), alertMessage());
        addKey(R.id.btnAddSmartKey, "admin");
        assertEquals(text(R.string.admin_is_a_reserved_name), alertMessage());
        assertEquals(sent, requests());

        // Once disconnected, the add button asks to connect before any dialog opens.
        handle.disconnect();
        idle();
        click(R.id.btnAddUserKey);
        assertEquals(text(R.string.please_connect_this_handle_first), alertMessage());
    }

    @Test
    public void normalHandleIsStoredOnTheHandlesAck() {
        open();
        // The 0x11 frame carries 1 at byte 1; once the handle acks it, the switch is on and normal
        // is stored as 1.
        click(R.id.switchNormalHandle);
        assertEquals(1, handle.lastReceived(0x11)[1]);
        assertTrue(((Switch) screen.findViewById(R.id.switchNormalHandle)).isChecked());
        assertEquals(1, binder.getHandleArray().get(0).normal);
    }

    @Test
    public void withoutExtraSecurityTheHandleUnlocksAndHistoryIsListed() {
        open();
        // Turning extra security off stores 0 for this handle.
        click(R.id.switchExtraSecurity);
        assertEquals(0, binder.getKeyDB().getHandleExtraSecurityWithMac(MAC));

        // Reconnected, the handle now unlocks at once; the manager's history follows
        handle.disconnect();
        handle.connect();
        idle();
        // After reconnecting, a 0x03 frame is sent without any tap.
        assertNotNull(handle.lastReceived(0x03));

        click(R.id.btnDownloadHistory);
        clickDialog(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        // The download sends 0x09 and lists one record named Admin.
        assertNotNull(handle.lastReceived(0x09));
        LinearLayout history = screen.findViewById(R.id.historyList);
        assertEquals(1, history.getChildCount());
        assertEquals("Admin", ((TextView) history.getChildAt(0).findViewById(R.id.historyName)).getText().toString());

        // Stored history is shown when the screen opens again
        KeyDetailActivity again = Robolectric.buildActivity(KeyDetailActivity.class, screen.getIntent()).setup().get();
        idle();
        assertEquals(1, ((LinearLayout) again.findViewById(R.id.historyList)).getChildCount());
    }

    @Test
    public void olderFirmwareOffersTheUpgrade() {
        // Set before open, so the value is in place when the screen first talks to the handle; the
        // upgrade button then starts DfuActivity with this handle.
        handle.revision = 4;
        open();
        click(R.id.btnUpgrade);
        Intent dfu = shadowOf(screen).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals(MAC, ((KeyDB.KeyDevice) dfu.getSerializableExtra("handle")).mac);
    }

    @Test
    public void handleIsRenamedCalibratedAndDeleted() {
        open();
        // With the handle's revision left as set in setUp, the upgrade button is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.btnUpgrade).getVisibility());

        click(R.id.btnRename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Back door");
        clickDialog(rename, R.id.btn_yes);
        assertEquals("Back door", binder.getHandleArray().get(0).name);

        click(R.id.btnCalibrate);
        Intent calibrate = shadowOf(screen).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), calibrate.getComponent().getClassName());
        // Handle calibration passes no key, unlike key calibration.
        assertNull(calibrate.getSerializableExtra("key"));

        click(R.id.btnDelete);
        // The confirmation's positive button removes the only handle and closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(binder.getHandleArray().isEmpty());
        assertTrue(screen.isFinishing());
    }
}
