/*
 * Checks MainActivity's first launch through Host. The result code given to Host.launch and the
 * adapter's multiple-advertisement support decide between starting normally and finishing.
 */
package com.rendatia.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J1: the start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandleGattServerShadow.class)
public class StartTest {
    @Test
    public void promptAcceptedStartsTheServiceAndShowsNoHandles() {
        MainActivity activity = Host.start().get();

        // The start shows as a BleService Intent sent to the application.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BleService.class.getName(), started.getComponent().getClassName());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // loading closed
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noHandlesTextView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noHandlesImageView).getVisibility());
        // With no handles stored, the empty-state text and image show and the list is invisible
        // rather than gone.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainTableView).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void promptRefusedClosesTheApp() {
        // The steps are taken one by one so a refused result can be given at launch.
        Host.bluetooth();
        Host.startService();
        assertTrue(Host.launch(Activity.RESULT_CANCELED).get().isFinishing());
    }

    @Test
    public void peripheralModeMissingShowsItsErrorAndCloses() {
        // With multiple advertisement turned off before the service starts, an error alert shows,
        // and its positive button finishes the activity.
        Host.bluetooth().setIsMultipleAdvertisementSupported(false);
        Host.startService();
        MainActivity activity = Host.launch(Activity.RESULT_OK).get();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This device does not support BLE peripheral mode",
                shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
