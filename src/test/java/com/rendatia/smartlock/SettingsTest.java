/*
 * Exercises SettingActivity as MainActivity opens it from the toolbar, together with the password
 * dialogs shown both there and over MainActivity when it comes back to the front. Settings are
 * built from the Intent that MainActivity started for a result, and returnResult hands that result
 * back, so MainActivity's reaction, such as finishing or recreating, can be checked. Digits are
 * typed one character at a time, and buttons are clicked only when enabled. The stored password is
 * read through BaseActivity's static getPassword, and the latest dialog is compared by identity to
 * show that no new one appeared.
 */
package com.rendatia.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J9 settings and J10 the password lock, opened from MainActivity's navigation icon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandleGattServerShadow.class)
public class SettingsTest {
    /**
     * MainActivity outlives the settings screen so the settings result can be handed back to it.
     */
    private ActivityController<MainActivity> main;
    /**
     * Holds the Intent MainActivity started settings with; returnResult sends the result back
     * under that same Intent.
     */
    private ShadowActivity.IntentForResult opened;
    private SettingActivity settings;

    @Before
    public void setUp() {
        // The flag is static, so it is set false before each test instead of carrying over from an
        // earlier one.
        BaseActivity.isPasswordPassed = false;
        main = Host.start();
    }

    private void openSettings() {
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        // The navigation icon is found as the toolbar's ImageButton child rather than by id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        opened = shadowOf(main.get()).getNextStartedActivityForResult();
        // Settings get the very Intent MainActivity started, so any extras they read match the
        // app's.
        settings = Robolectric.buildActivity(SettingActivity.class, opened.intent).setup().get();
    }

    /** Hands the settings result back to MainActivity, as Android does when settings finish. */
    private void returnResult() {
        // The result is handed back only once settings are finishing, as Android would deliver it.
        assertTrue(settings.isFinishing());
        shadowOf(main.get()).receiveResult(opened.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        // Idles so MainActivity's reaction to the result, such as a recreate, has run.
        ShadowLooper.idleMainLooper();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types digits one key at a time. */
    private static void type(Dialog dialog, int id, String digits) {
        EditText field = dialog.findViewById(id);
        for (char c : digits.toCharArray()) {
            // Appending one character at a time fires the field's text listeners after each digit,
            // which is what enables buttons or checks a full entry.
            field.append(String.valueOf(c));
        }
    }

    /** A user's tap: only on an enabled button. */
    private static void click(Dialog dialog, int id) {
        // A disabled button fails the test here rather than being clicked.
        assertTrue(dialog.findViewById(id).isEnabled());
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Switch passwordSwitch() {
        return settings.findViewById(R.id.switchPassword);
    }

    @Test
    public void settingsStoreSoundAndPasswordAndExitClosesTheApp() {
        openSettings();
        assertEquals(SettingActivity.class.getName(), opened.intent.getComponent().getClassName());
        Switch sound = settings.findViewById(R.id.switchSound);
        // Sound starts on, and one tap turns it off in the binder.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(BaseActivity.myBinder.isSoundOn());

        passwordSwitch().performClick();
        // Two matching four-digit entries store the password and enable the change-password row.
        type(dialog(), R.id.password1, "1234");
        type(dialog(), R.id.password2, "1234");
        click(dialog(), R.id.btn_yes);
        assertEquals("1234", BaseActivity.getPassword());
        assertTrue(settings.findViewById(R.id.relativeLayoutChangePassword).isEnabled());

        // Exit finishes settings, and the result it leaves makes MainActivity finish too.
        settings.findViewById(R.id.relativeLayoutExit).performClick();
        returnResult();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void newPasswordNeedsTwoSameFourDigitEntriesAndCancelLeavesItOff() {
        openSettings();
        passwordSwitch().performClick();
        Dialog dialog = dialog();
        // Three digits in each field, then 1234 against 1235: Yes stays disabled both times.
        type(dialog, R.id.password1, "123");
        type(dialog, R.id.password2, "123");
        assertFalse(dialog.findViewById(R.id.btn_yes).isEnabled());
        type(dialog, R.id.password1, "4");
        type(dialog, R.id.password2, "5");
        assertFalse(dialog.findViewById(R.id.btn_yes).isEnabled());
        // Cancel turns the switch back off, stores nothing and closes the dialog.
        click(dialog, R.id.btn_no);
        assertFalse(passwordSwitch().isChecked());
        assertEquals("", BaseActivity.getPassword());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wrongPasswordClearsAndSaysSoCancelLeavesItOnRightOneRemovesIt() {
        BaseActivity.setPassword("1234");
        // Marked as passed so MainActivity opens without the password cover.
        BaseActivity.isPasswordPassed = true;
        openSettings();
        passwordSwitch().performClick();
        Dialog dialog = dialog();
        // A wrong entry keeps the same dialog, empties the field and shows incorrect_password in
        // the hint.
        type(dialog, R.id.password, "9999");
        click(dialog, R.id.btn_yes);
        assertSame(dialog, dialog());
        assertEquals("", ((EditText) dialog.findViewById(R.id.password)).getText().toString());
        assertEquals(settings.getString(R.string.incorrect_password),
                ((TextView) dialog.findViewById(R.id.hint)).getText().toString());
        // Cancelling here leaves the switch on and keeps the password.
        click(dialog, R.id.btn_no);
        assertTrue(passwordSwitch().isChecked());
        assertEquals("1234", BaseActivity.getPassword());

        passwordSwitch().performClick();
        type(dialog(), R.id.password, "1234");
        click(dialog(), R.id.btn_yes);
        // The right password removes it: the switch is off, the change row is disabled and greyed,
        // and tapping it shows no new dialog.
        assertEquals("", BaseActivity.getPassword());
        assertFalse(passwordSwitch().isChecked());
        assertFalse(settings.findViewById(R.id.relativeLayoutChangePassword).isEnabled());
        TextView change = settings.findViewById(R.id.tvChangePassword);
        assertEquals(settings.getResources().getColor(R.color.theme_gray), change.getCurrentTextColor());
        Dialog last = dialog();
        change.performClick();
        assertSame(last, dialog());
    }

    @Test
    public void changePasswordAsksTheOldOneThenTheNewOne() {
        BaseActivity.setPassword("1234");
        BaseActivity.isPasswordPassed = true;
        openSettings();
        settings.findViewById(R.id.tvChangePassword).performClick();
        // The old password comes first, then two matching new ones in the next dialog.
        type(dialog(), R.id.password, "1234");
        click(dialog(), R.id.btn_yes);
        type(dialog(), R.id.password1, "5678");
        type(dialog(), R.id.password2, "5678");
        click(dialog(), R.id.btn_yes);
        assertEquals("5678", BaseActivity.getPassword());
        assertTrue(passwordSwitch().isChecked());
        settings.findViewById(R.id.tvChangePassword).performClick();
        type(dialog(), R.id.password, "5678");
        click(dialog(), R.id.btn_yes);
        click(dialog(), R.id.btn_no); // the new one cancelled: password and switch stay
        assertEquals("5678", BaseActivity.getPassword());
        // With a password set, the switch asks for the current one through DialogPassword.
        passwordSwitch().performClick();
        assertTrue(dialog() instanceof DialogPassword && dialog().isShowing());
    }

    @Test
    public void afterBackThePasswordCoversTheAppUntilTypedThenNotAgain() {
        BaseActivity.setPassword("1234");
        // Back, then a full stop-restart cycle, brings MainActivity to the front, where it must
        // show DialogPasswordProtect.
        main.get().onBackPressed();
        main.pause().stop().restart().start().resume();
        Dialog cover = dialog();
        assertTrue(cover instanceof DialogPasswordProtect && cover.isShowing());
        // Four wrong digits are checked without any button: the cover stays, the field empties and
        // the hint says so, while the right four dismiss it.
        type(cover, R.id.password, "1111");
        assertTrue(cover.isShowing());
        assertEquals("", ((EditText) cover.findViewById(R.id.password)).getText().toString());
        assertEquals(main.get().getString(R.string.incorrect_password),
                ((TextView) cover.findViewById(R.id.hint)).getText().toString());
        type(cover, R.id.password, "1234");
        assertFalse(cover.isShowing());

        // Once passed, opening settings brings up no cover again.
        openSettings();
        assertSame(cover, dialog());
    }

    @Test
    public void passwordSwitchDialogsIgnoreBack() {
        openSettings();
        passwordSwitch().performClick();
        // Back on the new-password dialog leaves it showing; the same holds for DialogPassword
        // once a password exists.
        dialog().onBackPressed();
        assertTrue(dialog() instanceof DialogNewPassword && dialog().isShowing());
        type(dialog(), R.id.password1, "1234");
        type(dialog(), R.id.password2, "1234");
        click(dialog(), R.id.btn_yes);
        passwordSwitch().performClick();
        dialog().onBackPressed();
        assertTrue(dialog() instanceof DialogPassword && dialog().isShowing());
    }

    @Test
    public void homeAndBackAtTheCoverKeepsOneCover() {
        BaseActivity.setPassword("1234");
        main.get().onBackPressed();
        main.pause().stop().restart().start().resume();
        Dialog cover = dialog();
        // A second trip to the background while the cover shows must not stack another cover.
        main.pause().stop().restart().start().resume();
        assertSame(cover, dialog());
        type(cover, R.id.password, "1234");
        assertFalse(cover.isShowing());
    }

    @Test
    public void chosenLanguageRecreatesMainActivityAndSurvivesARestart() {
        openSettings();
        settings.findViewById(R.id.tvLanguage).performClick();
        ListView list = dialog().findViewById(R.id.list);
        // Eleven languages are offered, and position 10 is chosen.
        assertEquals(11, list.getAdapter().getCount());
        MainActivity before = main.get();
        list.performItemClick(null, 10, 0); // Türkçe
        // Returning the result recreates MainActivity, so the old instance is destroyed and the
        // new one uses tr.
        returnResult();
        assertTrue(before.isDestroyed());
        assertEquals("tr", main.get().getResources().getConfiguration().locale.getLanguage());

        main.pause().stop().destroy();
        RuntimeEnvironment.setQualifiers("en-rUS"); // a new process starts in the phone's language
        // Launched again with RESULT_OK, the app still uses tr, so the choice was stored rather
        // than only held in memory.
        MainActivity again = Host.launch(Activity.RESULT_OK).get();
        assertEquals("tr", again.getResources().getConfiguration().locale.getLanguage());
    }
}
