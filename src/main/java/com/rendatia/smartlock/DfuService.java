package com.rendatia.smartlock;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Only directs the DFU notification to NotificationActivity. The transfer itself is done by
 * DfuBaseService.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // activity opened when the user taps the DFU notification
        return NotificationActivity.class;
    }
}
