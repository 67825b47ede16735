/*
 * Drives the add-handle flow in Robolectric. Host.start brings up MainActivity with the service
 * bound and Bluetooth on, and each test opens AddHandleActivity through the "+" menu. It then
 * moves a StandInHandle in and out of range and walks the stacked steps with small helpers. The
 * helpers share the two activity controllers and the handle; plus must run before view, click or
 * text. Outcomes are read from the binder's stored handles, the latest alert dialog and the bytes
 * the handle last received.
 */
package com.rendatia.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** J2: adding a handle from MainActivity's "+", with the stand-in handle answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandleGattServerShadow.class)
public class AddHandleTest {
    /**
     * CODE is 16 hex characters, the length the verification step accepts; the 15-character
     * substring is refused below. MAC is the handle's address, reused for the duplicate check.
     */
    private static final String MAC = "a1b2c3d4e5f6", CODE = "0123456789abcdef";

    private ActivityController<MainActivity> main;
    private ActivityController<AddHandleActivity> add;
    private StandInHandle handle;

    @Before
    public void setUp() {
        // Run per test, so each test starts from MainActivity with the service bound and the
        // Bluetooth prompt answered.
        main = Host.start();
        handle = new StandInHandle(MAC);
    }

    /**
     * Runs the queued main-thread tasks without moving the clock; the timeout tests pass a
     * duration instead.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void plus() {
        // clickMenuItem is true only if the menu handled the item. The started intent is then
        // built into AddHandleActivity by hand, after MainActivity is paused and stopped as the
        // new screen covers it.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_add_handle));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        add = Robolectric.buildActivity(AddHandleActivity.class, intent).setup();
        idle();
    }

    private void toVerification() {
        plus();
        // With the handle in range Next is enabled, so the click leads to the code-entry step.
        handle.connect();
        idle();
        click(R.id.btnNext);
    }

    /** The view of the step on top (steps are added over each other). */
    private View view(int id) {
        ViewGroup steps = add.get().findViewById(R.id.fragment_container);
        // Steps are stacked, so the last child is the step on top; searching the whole activity
        // could return a same-id view from a covered step.
        return steps.getChildAt(steps.getChildCount() - 1).findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void next(int field, String text) {
        ((EditText) view(field)).setText(text);
        click(R.id.btnNext);
    }

    private String message() {
        // The latest dialog is returned even after it closed, so tests check isShowing separately.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String string(int id) {
        return add.get().getString(id);
    }

    private KeyDB.KeyDevice stored(int count) {
        // Asserts how many handles are stored, then returns the newest one.
        List<KeyDB.KeyDevice> handles = BaseActivity.myBinder.getHandleArray();
        assertEquals(count, handles.size());
        return handles.get(handles.size() - 1);
    }

    /** Back in MainActivity after the screen closed: the type picture of the first row. */
    private int rowPicture() {
        // Closing the add screen and restarting MainActivity lets it rebuild its list.
        // getCreatedFromResId gives the drawable id, which ties each type to a picture: type 1 to
        // handle_blue, type 2 to handle_gray.
        add.pause().stop().destroy();
        main.restart().resume();
        ListView list = main.get().findViewById(R.id.mainTableView);
        View row = list.getAdapter().getView(0, null, list);
        ImageView picture = row.findViewById(R.id.handleType);
        return shadowOf(picture.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void plusRegistersAManagerAndTheListShowsIt() {
        plus();
        assertFalse(view(R.id.btnNext).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        handle.connect();
        idle();
        assertTrue(view(R.id.btnNext).isEnabled());
        click(R.id.btnNext);

        // The spaces around the code are dropped: the stored passcode below equals CODE exactly.
        next(R.id.txtQRCode, " " + CODE + " ");
        // Byte 0 is the command 0x01. Bytes 1 to 8 are CODE read as hex pairs, so "89" becomes
        // -0x77 as a signed byte.
        byte[] sent = Arrays.copyOf(handle.lastReceived(0x01), 15);
        assertArrayEquals(new byte[] {1, 0x01, 0x23, 0x45, 0x67, -0x77, -0x55, -0x33, -0x11,
                -0x5f, -0x4e, -0x3d, -0x2c, -0x1b, -0x0a}, sent);
        // The handle answered during the same idle, so the connecting dialog is already closed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // "connecting"

        // On the name step Next stays disabled until a name is typed.
        assertFalse(view(R.id.btnNext).isEnabled());
        next(R.id.txtHandleName, "Front door");
        assertTrue(add.get().isFinishing());
        KeyDB.KeyDevice front = stored(1);
        assertEquals("Front door", front.name);
        assertEquals(1, front.type);
        assertEquals(CODE, front.passcode);
        assertEquals(5, front.revision);
        assertEquals(R.drawable.handle_blue, rowPicture());
    }

    @Test
    public void scanStepFollowsTheConnection() {
        // In range before the screen opens, so the scan step starts ready: Next enabled and the
        // spinner hidden.
        handle.connect();
        idle();
        plus();
        assertTrue(view(R.id.btnNext).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        handle.disconnect();
        idle();
        assertFalse(view(R.id.btnNext).isEnabled());
        assertEquals(string(R.string.scanning_for_handle), text(R.id.lblStatus));

        handle.connect();
        idle();
        click(R.id.btnNext);
        // Losing the handle on the verification step returns to the scan step.
        handle.disconnect();
        idle();
        assertEquals(string(R.string.scanning_for_handle), text(R.id.lblStatus)); // back on the scan step
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
    }

    @Test
    public void smsCodeRegistersAUserWithoutThePasscodeWord() {
        toVerification();
        ((EditText) view(R.id.txtQRCode)).setText(CODE);
        // The SMS as a phone set to German writes it
        Configuration german = new Configuration();
        // The passcode word is taken from German resources, so the prefix is stripped even when it
        // is not in the app's language.
        german.setLocale(Locale.GERMAN);
        String word = add.get().createConfigurationContext(german).getString(R.string.passcode);
        ((EditText) view(R.id.txtSMSCode)).setText(word + "1122334455667788");
        // Typing an SMS code clears the QR code field; the scan test below shows the reverse.
        assertEquals("", text(R.id.txtQRCode));
        click(R.id.btnNext);
        // Command 0x21 followed by the sixteen digits as eight bytes; "88" appears as -0x78.
        assertArrayEquals(new byte[] {0x21, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, -0x78},
                Arrays.copyOf(handle.lastReceived(0x21), 9));

        next(R.id.txtHandleName, "Back door");
        assertEquals(2, stored(1).type);
        assertEquals("1122334455667788", stored(1).passcode);
        assertEquals(R.drawable.handle_gray, rowPicture());
    }

    @Test
    public void smartKeyReplyStoresASmartKeyUser() {
        toVerification();
        // With auto-replies off, the 0x42 write below is the only reply, and it leads to type 3.
        handle.answering = false;
        next(R.id.txtSMSCode, "1122334455667788");
        handle.write((byte) 0x42, (byte) 0);
        idle();
        next(R.id.txtHandleName, "Garage");
        assertEquals(3, stored(1).type);
    }

    @Test
    public void scannedQrCodeFillsTheIdentificationCode() throws Exception {
        toVerification();
        ((EditText) view(R.id.txtSMSCode)).setText("1122");
        click(R.id.imageViewQR);
        Intent scan = shadowOf(add.get()).getNextStartedActivity();

        // The host's part: a phone with a back camera, and the display handing the preview its surface
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Built from the intent AddHandleActivity started, because Robolectric does not launch it.
        ActivityController<ScanActivity> screen = Robolectric.buildActivity(ScanActivity.class, scan);
        ScanActivity scanner = screen.setup().visible().get();
        ViewGroup content = scanner.findViewById(android.R.id.content);
        BarcodeView barcode = ((DecoratedBarcodeView) content.getChildAt(0)).getBarcodeView();
        TextureView surface = (TextureView) barcode.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        // Calling the listener does what the display would do; without it the preview never opens.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());

        // Camera frames (NV21 640x480) showing the QR code, until the library decodes one
        BitMatrix qr = new QRCodeWriter().encode("fedcba9876543210", BarcodeFormat.QR_CODE, 200, 200);
        // NV21 at 640x480 is 307200 luma bytes plus half as many chroma bytes, 460800 in all; -1
        // is 0xFF, white luma.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) -1);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // The 200x200 code sits centred, at x 220 = (640-200)/2 and y 140 = (480-200)/2;
                // dark modules get luma 0.
                frame[(140 + y) * 640 + 220 + x] = qr.get(x, y) ? 0 : (byte) -1;
            }
        }
        // The library decodes on its own thread, so this waits in real time: up to 500 rounds of
        // 20 ms, about 10 s. Each round runs main-thread tasks and feeds a frame once the preview
        // is active.
        for (int i = 0; i < 500 && !scanner.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
            if (barcode.isPreviewActive()) {
                // getCameraManager is reached by reflection to get at the camera whose preview
                // callback is invoked.
                CameraManager camera = ReflectionHelpers.callInstanceMethod(barcode.getCameraInstance(), "getCameraManager");
                shadowOf(camera.getCamera()).invokePreviewCallback(frame);
            }
        }
        assertTrue(scanner.isFinishing());
        screen.pause().stop().destroy();
        // The scan result is handed back by hand, the way the platform would deliver it.
        shadowOf(add.get()).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("fedcba9876543210", text(R.id.txtQRCode));
        assertEquals("", text(R.id.txtSMSCode));
    }

    @Test
    public void wrongLengthAndRegisteredHandleAreRefusedBeforeSending() {
        toVerification();
        // One character short: refused with a dialog.
        next(R.id.txtQRCode, CODE.substring(1));
        assertEquals(string(R.string.identification_code_should_be_16_character_long), message());

        // Registering the same MAC first makes the next attempt fail the duplicate check; neither
        // attempt sends a 0x01 write.
        BaseActivity.myBinder.dbAddKeyWithName("Front door", MAC, 1, CODE, 1, 1, 5);
        next(R.id.txtQRCode, CODE);
        assertEquals(string(R.string.this_handle_has_already_been_registered_in_this_device), message());
        assertNull(handle.lastReceived(0x01));
    }

    @Test
    public void invalidCodeReplyAndNoReplyShowTheirErrors() {
        toVerification();
        // A nonzero status gives the invalid-code error. That error still shows after 30 s, so the
        // reply stopped the timeout.
        handle.status = 1;
        next(R.id.txtQRCode, CODE);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // the reply stopped the timeout
        assertEquals(string(R.string.identification_code_is_invalid_please_try_again), message());

        handle.answering = false;
        click(R.id.btnNext);
        // 29 s then 1 s brackets the timeout at exactly 30 s.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(string(R.string.connecting), message());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(string(R.string.connection_timeout), message());
    }

    @Test
    public void handleLeavingWhileConnectingClosesTheDialogAndItsTimeout() {
        toVerification();
        handle.answering = false;
        next(R.id.txtQRCode, CODE);
        assertEquals(string(R.string.connecting), message());
        // Losing the handle closes the dialog. Thirty seconds later the newest message is still
        // "connecting", so no timeout dialog follows, and the screen is back on the scan step.
        handle.disconnect();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(string(R.string.connecting), message());
        assertEquals(string(R.string.scanning_for_handle), text(R.id.lblStatus));
    }

    @Test
    public void nameInUseIsRefused() {
        // Same name under another MAC: the new one is refused, the screen stays open, and only the
        // first stays stored.
        BaseActivity.myBinder.dbAddKeyWithName("Front door", "0a0b0c0d0e0f", 2, CODE, 1, 1, 5);
        toVerification();
        next(R.id.txtQRCode, CODE);
        next(R.id.txtHandleName, "Front door");
        assertEquals(string(R.string.this_name_is_already_in_used), message());
        assertFalse(add.get().isFinishing());
        stored(1);
    }
}
