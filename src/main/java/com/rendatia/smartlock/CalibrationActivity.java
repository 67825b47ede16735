/*
 * Runs a calibration of one selected lock handle through a bound BleService. The activity binds
 * the service, registers itself as its delegate and shows a fragment whose start button first
 * checks, by MAC, that the service's current device is the selected handle. Starting runs a
 * five-second countdown on a Handler that updates one shared dialog each second, then sends a
 * smart key, admin or user calibration command and arms a ten-second timeout. The service's
 * calibrationResult callback cancels pending runnables and posts a message to the activity's
 * handler, which shows success (closing the screen on OK) or failure. The binder, device, key,
 * dialog, handler and context are static so the static runnables and fragment can reach them, and
 * onCreate overwrites them each time.
 */
package com.rendatia.smartlock;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class CalibrationActivity extends BaseActivity implements BleService.Delegate {

    private static final boolean MOCK_SERIAL = true;

    private static final boolean MOCK_REGISTER_MANAGER_SUCCESS = false;
    private static final boolean MOCK_REGISTER_USER_SUCCESS = false;
    private static final boolean MOCK_SMS_CODE = false;

    private static final boolean MOCK_SKIP_SCAN_HANDLE_FRAGMENT = false;
    private static final boolean MOCK_SKIP_PAIR_HANDLE_FRAGMENT = false;

    /**
     * Message code shared by calibrationResult, which sends it, and MyHandler, which acts on it.
     */
    private static final int CALIBRATION_RESULT = 0;
    /**
     * Seconds left before the command is sent: the start button sets it to 5 and each countdown
     * tick lowers it by one.
     */
    private static int calibrationCountDown = 0;

    /**
     * Created anew on each start press; the countdown, timeout, result path and onDestroy all
     * clear its whole queue.
     */
    private static Handler connectTimerHandler = null;
    /**
     * The one dialog the code keeps a handle to; each new dialog replaces this reference, so later
     * dismiss calls reach only the latest one.
     */
    private static AlertDialog alertView = null;
    /**
     * Set in onCreate so the static runnables can load strings and build dialogs.
     */
    private static Context context;

    static int type = 0;
    static String passcode = "";

    /**
     * Set when the service connects and read by the static fragment, countdown and connection
     * check.
     */
    private static BleService.MyBinder myBinder;
    /**
     * Both come from the "handle" and "key" extras on first launch, or from saved state after
     * recreation.
     */
    private static KeyDB.KeyDevice selectedDevice;
    private static KeyDB.UserKey key;


    private TextView toolbarTitle;

    /**
     * These two flags are copied into the binder on connect, resume and pause.
     */
    private boolean isKeepAlive = false;
    private boolean isAllowDoorUnlock = false;

    /**
     * One tick per second; with the count at 5 the dialog reads 5, then 4, 3, 2, 1 (the last with
     * the singular string), and the tick that reaches 0 sends the command.
     */
    private static Runnable calibrationStartCountDown = new Runnable() {
        @Override
        public void run() {
            calibrationCountDown--;
            if (calibrationCountDown > 0) {
                if (calibrationCountDown > 1) {
                    alertView.setMessage(String.format(context.getString(R.string.calibration_will_start_in_seconds), calibrationCountDown));
                }
                else {
                    alertView.setMessage(String.format(context.getString(R.string.calibration_will_start_in_second), calibrationCountDown));
                }
                // Clearing the queue before re-posting keeps exactly one tick pending on this
                // handler.
                connectTimerHandler.removeCallbacksAndMessages(null);
                connectTimerHandler.postDelayed(calibrationStartCountDown, 1000);
            }
            else {
                alertView.setMessage(context.getString(R.string.calibrating));
                connectTimerHandler.removeCallbacksAndMessages(null);
                // The timeout is posted before the command goes out, so a result arriving at any
                // point can cancel it.
                connectTimerHandler.postDelayed(calibrationTimeout, 10*1000);

                if (key != null && key.type == BleService.SmartKeyUser) {
                    // A smart key takes precedence over the device type. When key is null,
                    // selectedDevice must be set or this line throws.
                    myBinder.bleSmartKeyCalibration(key.passcode);
                }
                else if (selectedDevice.type == BleService.Manager) {
                    myBinder.bleAdminCalibration();
                }
                else {
                    myBinder.bleUserCalibration();
                }
            }
        }
    };

    /**
     * Fires when no result came within ten seconds of sending the command; it closes the countdown
     * dialog before showing the error.
     */
    private static Runnable calibrationTimeout = new Runnable() {
        @Override
        public void run() {
            if (alertView != null) {
                alertView.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.error);
            builder.setMessage(R.string.calibration_timeout_please_try_again);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // Stored in the shared field so a late calibrationDone dismisses this error dialog.
            alertView = builder.create();
            alertView.show();
        }
    };


    /**
     * Delegate callback from BleService; it does no dialog work itself but hands the result to
     * myHandler as a message.
     */
    @Override
    public void calibrationResult(boolean result) {
        Log.d("CalibrationActivity", "calibrationResult, result=" + (result ? "true" : "false"));
        // The handler exists only after a start press, so a result arriving earlier would
        // otherwise meet a null field.
        if (connectTimerHandler != null) {
            connectTimerHandler.removeCallbacksAndMessages(null);
        }
        Message msg = new Message();
        msg.what = CALIBRATION_RESULT;
        // The boolean is boxed here and unboxed in MyHandler.handleMessage.
        msg.obj = result;
        myHandler.sendMessage(msg);
    }

    /**
     * Reads the static key to choose steps and image, so it depends on onCreate having set key
     * before the fragment's view is created.
     */
    public static class CalibrationFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            getActivity().setTitle(R.string.title_activity_calibration);
            View rootView = inflater.inflate(R.layout.fragment_calibration, container, false);

            TextView textViewHint_1 = (TextView) rootView.findViewById(R.id.textViewHint1);
            TextView textViewHint_2 = (TextView) rootView.findViewById(R.id.textViewHint2);
            TextView textViewHint_3 = (TextView) rootView.findViewById(R.id.textViewHint3);
            TextView textViewHint_4 = (TextView) rootView.findViewById(R.id.textViewHint4);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

            // A smart key gets four steps with the smart key image. Every other case gets two
            // steps, with hints 3 and 4 hidden.
            if (key != null && key.type == BleService.SmartKeyUser) {
                // Margins of 10 for the first line and 70 for wrapped lines let continuation lines
                // of each numbered step sit further right than its first line.
                textViewHint_1.setText(createIndentedText(getString(R.string._1_press_once_the_power_button_on_the_smart_handle_and_wait_till_purple_led_flashes), 10, 70));
                textViewHint_2.setText(createIndentedText(getString(R.string._2_please_place_your_smart_key_in_the_position_where_you_want_to_calibrate), 10, 70));
                textViewHint_3.setText(createIndentedText(getString(R.string._3_press_once_the_power_button_on_the_smart_key), 10, 70));
                textViewHint_4.setText(createIndentedText(getString(R.string._4_click_the_button_below_to_start_calibration), 10, 70));
                textViewHint_3.setVisibility(View.VISIBLE);
                textViewHint_4.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.calibration_smartkey);
            }
            else {
                textViewHint_1.setText(createIndentedText(getString(R.string._1_please_place_your_phone_in_the_position_where_you_want_to_calibrate), 10, 70));
                textViewHint_2.setText(createIndentedText(getString(R.string._2_click_the_button_below_to_start_calibration), 10, 70));
                textViewHint_3.setVisibility(View.GONE);
                textViewHint_4.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.calibration);
            }

            Button btnStart = (Button) rootView.findViewById(R.id.btnStart);

            btnStart.setEnabled(true);
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calibration starts only while the service is connected to this very handle;
                    // otherwise an error dialog asks to connect first.
                    if (checkConnectThisHandle()) {
                        calibrationCountDown = 5;
                        if (alertView != null) {
                            alertView.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("");

                        builder.setMessage(String.format(getString(R.string.calibration_will_start_in_seconds), calibrationCountDown));
                        alertView = builder.create();
                        // Not cancelable, so the countdown dialog closes only through dismiss
                        // calls from the timeout or the result path.
                        alertView.setCancelable(false);
                        alertView.show();

                        connectTimerHandler = new Handler();
                        // The first tick runs after one second, matching the 5 already shown in
                        // the dialog.
                        connectTimerHandler.postDelayed(calibrationStartCountDown, 1000);
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.please_connect_this_handle_first);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        alertView = builder.create();
                        alertView.show();
                    }
                }
            });

            return rootView;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Pushes the current flags because onResume may have run before binding finished and
            // skipped the binder update.
            myBinder = (BleService.MyBinder) service;
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;
            // Registering as delegate is what routes calibrationResult to this activity.
            myBinder.setDelegate(CalibrationActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_calibration);
        // Keeps the latest activity as the static context used by the runnables and
        // calibrationDone.
        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);

        // Keys "handle" and "key" must match those written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                selectedDevice = (KeyDB.KeyDevice) bundle.get("handle");
                key = (KeyDB.UserKey) bundle.get("key");
            }
        }
        else {
            selectedDevice = (KeyDB.KeyDevice) savedInstanceState.getSerializable("handle");
            key = (KeyDB.UserKey) savedInstanceState.getSerializable("key");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction= fragmentManager.beginTransaction();
        Fragment fragment = new CalibrationFragment();
        // Replaces rather than adds, so recreation leaves one fragment in the container.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();

        Intent bindIntent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    }

    // Activity lifecycle

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("handle", selectedDevice);
        outState.putSerializable("key", key);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume sets both flags true; pause clears only keep-alive and leaves door unlock
        // allowed.
        isAllowDoorUnlock = true;
        isKeepAlive = true;

        if (myBinder != null) {
            // Registers again as delegate and copies the flags when the binder already exists.
            myBinder.setDelegate(this);
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;
        }

        BaseActivity.passwordProtect(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        isAllowDoorUnlock = true;
        isKeepAlive = false;

        if (myBinder != null) {
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A countdown or timeout still pending would send the frame or show its dialog on this
        // destroyed screen.
        if (connectTimerHandler != null) {
            // Clears the pending countdown tick or timeout before the service is unbound.
            connectTimerHandler.removeCallbacksAndMessages(null);
        }

        if (connection != null) {
            unbindService(connection);
        }
    }

    /**
     * Runs on myHandler's thread; it dismisses whatever shared dialog is showing and cancels
     * pending ticks before showing the outcome.
     */
    private void calibrationDone(boolean result) {
        if (alertView != null) {
            alertView.dismiss();
        }
        if (connectTimerHandler != null) {
            connectTimerHandler.removeCallbacksAndMessages(null);
        }
        if (result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_calibration);
            builder.setMessage(R.string.success);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Only success closes the screen; failure leaves it open so the user can start
                    // again.
                    finish();
                }
            });
            alertView = builder.create();
            alertView.show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_calibration);
            builder.setMessage(R.string.failed);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertView = builder.create();
            alertView.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    /**
     * Built during field initialization on the thread creating the activity, so handleMessage and
     * calibrationDone run there.
     */
    private Handler myHandler = new MyHandler(this);
    /**
     * Static with an explicit activity field; it calls back into the one activity it was built
     * for.
     */
    private static class MyHandler extends Handler {
        private final CalibrationActivity activity;

        MyHandler(CalibrationActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CALIBRATION_RESULT: {
                    boolean result = (Boolean)msg.obj;
                    activity.calibrationDone(result);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * True only when the service has a current device whose MAC equals the selected one ignoring
     * case, e.g. "AA:BB" matches "aa:bb"; no current device gives false.
     */
    private static boolean checkConnectThisHandle() {
        KeyDB.KeyDevice currentDevice = myBinder.getCurrentDevice();
        if (currentDevice != null && currentDevice.mac.equalsIgnoreCase(selectedDevice.mac)) {
            return true;
        }
        return false;
    }

    /**
     * Builds a two-button dialog where both buttons only close it.
     */
    public void alertView(String title, String message, String positionButton, String negativeButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positionButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //nothing
                    }
                });

        builder.setNegativeButton(negativeButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //nothing
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies one leading margin span over the whole text, from 0 to its length, with flags 0.
     */
    static SpannableString createIndentedText(String text, int marginFirstLine, int marginNextLines) {
        SpannableString result = new SpannableString(text);
        result.setSpan(new LeadingMarginSpan.Standard(marginFirstLine, marginNextLines),
                0, text.length(),
                0);
        return result;
    }
}
