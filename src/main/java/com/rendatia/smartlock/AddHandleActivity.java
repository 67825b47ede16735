/*
 * Guides the user through adding a lock handle in three steps, shown as fragments stacked in one
 * container: a scan step that waits for the bound BleService to report a connected device, a
 * verification step that takes a 16-character identification code or an SMS code, and a naming
 * step that stores the key. BleService reports back through the Delegate callbacks, and each
 * callback posts a message to MyHandler so the UI changes run on the main looper. The activity and
 * its static nested fragments share static state: the binder, the current device, one dialog slot,
 * the timeout handler, and the registration type and passcode. A registration result must set
 * type, and the verification step must set passcode, before the naming step saves the key.
 */
package com.rendatia.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AddHandleActivity extends BaseActivity implements BleService.Delegate {
    /**
     * Message codes for MyHandler's switch. Each Delegate callback posts exactly one of them.
     */
    private static final int DEVICE_CONNECTED = 0;
    private static final int DEVICE_DISCONNECTED = 1;
    private static final int REGISTER_MANAGER_RESULT = 2;
    private static final int REGISTER_USER_RESULT = 3;
    private static final int REGISTER_SMARTKEY_RESULT = 4;
    private static final boolean MOCK_SKIP_SCAN_HANDLE_FRAGMENT = false;
    private static final boolean MOCK_SKIP_PAIR_HANDLE_FRAGMENT = false;
    private static final boolean MOCK_REGISTER_MANAGER_SUCCESS = false;
    private static final boolean MOCK_REGISTER_USER_SUCCESS = false;
    private static final boolean MOCK_SMS_CODE = false;
    private static final boolean MOCK_SERIAL = false;

    /**
     * Static so the static nested fragments can call the service. It stays null until
     * onServiceConnected assigns it.
     */
    private static BleService.MyBinder myBinder;
    /**
     * The device the service reports as current. It is re-read from the binder on every connect
     * and disconnect callback, and the fragments take its mac, major, minor and revision when
     * registering and saving.
     */
    private static KeyDB.KeyDevice _currentDevice;
    /**
     * One dialog slot shared by the activity and the fragments. Each new dialog overwrites it, so
     * a later dismiss closes whichever dialog was shown last, for example the "connecting" dialog
     * when a result arrives.
     */
    private static AlertDialog alertView;
    /**
     * Created during field initialisation on the main thread, so its messages are handled on the
     * main looper.
     */
    private Handler myHandler = new MyHandler(this);
    private TextView toolbarTitle;

    /**
     * Replaced on each registration attempt by the verification step and holds the 30-second
     * timeout. Result callbacks, disconnects and onDestroy clear it, so the timeout error cannot
     * appear after the flow has moved on.
     */
    private static Handler connectTimerHandler;

    /**
     * Set while the activity is in the foreground and copied into the binder. It is also kept here
     * because onResume can run before binding completes, and onServiceConnected then copies the
     * value across.
     */
    private boolean isKeepAlive = false;

    // service, delegate
    @Override
    public void didConnectDevice(KeyDB.KeyDevice device) {
        // Takes the current device from the binder rather than from the callback argument.
        _currentDevice = myBinder.getCurrentDevice();
        // Hands the work to the main-thread handler because the fragment views are changed in
        // response.
        myHandler.sendEmptyMessage(DEVICE_CONNECTED);
    }

    @Override
    public void didDisconnectDevice(KeyDB.KeyDevice device) {
        _currentDevice = myBinder.getCurrentDevice();
        myHandler.sendEmptyMessage(DEVICE_DISCONNECTED);
    }

    @Override
    public void didRegisterManager(boolean result){
        Log.d("AddHandleActivity", "didRegisterManager, result=" + (result ? "true" : "false"));
        // Cancels the pending timeout before the result is handled, so the "connection timeout"
        // dialog cannot replace the result dialog.
        if(connectTimerHandler !=null)
            connectTimerHandler.removeCallbacksAndMessages(null);
        Message msg = new Message();
        msg.what = REGISTER_MANAGER_RESULT;
        // The boolean is autoboxed here, and MyHandler unboxes it again.
        msg.obj = result;
        myHandler.sendMessage(msg);
    }

    @Override
    public void didRegisterUser(boolean result){
        Log.d("AddHandleActivity", "didRegisterUser, result=" + (result ? "true" : "false"));
        if(connectTimerHandler !=null)
            connectTimerHandler.removeCallbacksAndMessages(null);
        Message msg = new Message();
        msg.what = REGISTER_USER_RESULT;
        msg.obj = result;
        myHandler.sendMessage(msg);
    }


    @Override
    public void didRegisterSmartKey(boolean result){
        Log.d("AddHandleActivity", "didRegisterSmartKey, result=" + (result ? "true" : "false"));
        if(connectTimerHandler !=null)
            connectTimerHandler.removeCallbacksAndMessages(null);
        Message msg = new Message();
        msg.what = REGISTER_SMARTKEY_RESULT;
        msg.obj = result;
        myHandler.sendMessage(msg);
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_add_handle);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The reference is kept so deviceConnected and deviceDisconnected can toggle this step's
        // Next button even while a later step covers it.
        scanHandleFragment = new ScanHandleFragment();

        // Uses replace without a back stack entry, so this step forms the bottom of the stack. The
        // later steps are added on top with entries, so back returns to it.
        fragmentTransaction.replace(R.id.fragment_container, scanHandleFragment);
        fragmentTransaction.commit();

        Intent intent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The delegate is only set once
        // onServiceConnected runs.
        bindService(intent, connection, Activity.BIND_AUTO_CREATE);
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myBinder = (BleService.MyBinder) service;

            // Copies the flag that onResume may already have set before binding finished.
            myBinder.isKeepAlive = isKeepAlive;
            myBinder.setDelegate(AddHandleActivity.this);

            // If a device is already connected when binding completes, the same message a connect
            // callback would post is sent now, so the scan step enables Next without waiting for a
            // callback.
            _currentDevice = myBinder.getCurrentDevice();
            if (_currentDevice != null) {
                myHandler.sendEmptyMessage(DEVICE_CONNECTED);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registers this activity as the delegate again each time it returns to the foreground.
        // The null check covers the first resume, which can run before binding completes.
        isKeepAlive = true;
        if (myBinder != null) {
            myBinder.setDelegate(this);
            myBinder.isKeepAlive = isKeepAlive;
        }
        BaseActivity.passwordProtect(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the service the activity is no longer in the foreground.
        isKeepAlive = false;
        if (myBinder != null) {
            myBinder.isKeepAlive = isKeepAlive;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Without this, a pending timeout would still run after the activity is destroyed.
        if(connectTimerHandler !=null)
            connectTimerHandler.removeCallbacksAndMessages(null);

        if (connection != null) {
            unbindService(connection);
        }
    }

    ScanHandleFragment scanHandleFragment;
    /**
     * Enables Next through the saved scan fragment. It then updates the status views only when the
     * scan step is the fragment on top, hiding the spinner and showing the "detected" text in
     * black. If a later step is on top, only the button changes.
     */
    private void deviceConnected() {
        if(scanHandleFragment !=null){
            scanHandleFragment.enableBtnNext(true);
        }

        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (contentFragment instanceof ScanHandleFragment) {
            Button btnNext = (Button) contentFragment.getView().findViewById(R.id.btnNext);
            btnNext.setEnabled(true);

            ProgressBar progressBar = (ProgressBar) contentFragment.getView().findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);

            TextView lblStatus = (TextView) contentFragment.getView().findViewById(R.id.lblStatus);
            lblStatus.setText(R.string.handle_detected_press_next_to_continue);
            lblStatus.setTextColor(Color.BLACK);
        }
    }

    /**
     * Reverts the scan step to its scanning state. When the naming step is on top, neither
     * fragment branch below applies, so only the saved scan fragment's button is disabled.
     */
    private void deviceDisconnected() {
        // No result can come now: the timeout and the "connecting" dialog go, as on a result.
        if(connectTimerHandler !=null)
            connectTimerHandler.removeCallbacksAndMessages(null);
        if(alertView !=null)
            alertView.dismiss();
        if(scanHandleFragment !=null){
            scanHandleFragment.enableBtnNext(false);
        }

        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The verification step goes back, and the scan step below then shows it is scanning.
        if (contentFragment instanceof PairHandleFragment) {
            onBackPressed();
            // FragmentActivity's back handling pops the back stack immediately, so this re-query
            // already finds the scan step.
            contentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        if (contentFragment instanceof ScanHandleFragment) {
            Button btnNext = (Button) contentFragment.getView().findViewById(R.id.btnNext);
            btnNext.setEnabled(false);

            ProgressBar progressBar = (ProgressBar) contentFragment.getView().findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            TextView lblStatus = (TextView) contentFragment.getView().findViewById(R.id.lblStatus);
            lblStatus.setText(R.string.scanning_for_handle);
            lblStatus.setTextColor(getResources().getColor(R.color.theme_gray));
        }
    }

    /**
     * Registration kind recorded with the key: BleService.Manager, SecUser or SmartKeyUser. Set by
     * the result handlers, read by NameHandleFragment.
     */
    static int type = 0;
    /**
     * The code entered on the verification step. That step sets it just before the register call,
     * and the naming step stores it with the key. It is static so the fragments can share it.
     */
    static String passcode = "";

    /**
     * Dismisses the "connecting" dialog first. On success it records the manager type and adds the
     * naming step on top of the verification step. On failure it shows an error, and the user
     * stays on the verification step to try again.
     */
    private void registerManagerResult(boolean result) {
        if(alertView !=null)
            alertView.dismiss();

        if (result) {
            type = BleService.Manager;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = new NameHandleFragment();
            fragmentTransaction.add(R.id.fragment_container, fragment).addToBackStack("NameHandleFragment");
            fragmentTransaction.commit();
        }else{
            //passcode is wrong
            AlertDialog.Builder builder = new AlertDialog.Builder(AddHandleActivity.this);
            builder.setTitle("Error");
            builder.setMessage(R.string.identification_code_is_invalid_please_try_again);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertView = builder.create();
            alertView.show();
        }
    }

    /**
     * Works the same way as registerManagerResult, but records SecUser and uses the SMS-code error
     * text.
     */
    private void registerUserResult(boolean result) {
        if(alertView !=null)
            alertView.dismiss();

        if (result) {
            type = BleService.SecUser;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = new NameHandleFragment();
            fragmentTransaction.add(R.id.fragment_container, fragment).addToBackStack("NameHandleFragment");
            fragmentTransaction.commit();
        }else{
            //passcode is wrong
            AlertDialog.Builder builder = new AlertDialog.Builder(AddHandleActivity.this);
            builder.setTitle("Error");
            builder.setMessage(R.string.sms_code_is_invalid_please_try_again);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertView = builder.create();
            alertView.show();
        }
    }

    /**
     * Works the same way as registerUserResult, but records SmartKeyUser on success.
     */
    private void registerSmartKeyResult(boolean result) {
        if(alertView !=null)
            alertView.dismiss();

        if (result) {
            type = BleService.SmartKeyUser;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = new NameHandleFragment();
            fragmentTransaction.add(R.id.fragment_container, fragment).addToBackStack("NameHandleFragment");
            fragmentTransaction.commit();
        }else{
            //passcode is wrong
            AlertDialog.Builder builder = new AlertDialog.Builder(AddHandleActivity.this);
            builder.setTitle("Error");
            builder.setMessage(R.string.sms_code_is_invalid_please_try_again);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertView = builder.create();
            alertView.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (null != toolbarTitle) {
            toolbarTitle.setText(title);
        }
    }

    /**
     * The first step. Next starts disabled and is enabled by deviceConnected. Tapping it pushes
     * the verification step with a back stack entry.
     */
    public static class ScanHandleFragment extends Fragment {
        private Button btnNext;
        public void enableBtnNext(boolean enable){
            btnNext.setEnabled(enable);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getActivity().setTitle(R.string.title_activity_add_handle);
            View view = inflater.inflate(R.layout.fragment_scan_handle, container, false);

            btnNext = (Button) view.findViewById(R.id.btnNext);
            btnNext.setEnabled(false);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment fragment = new PairHandleFragment();
                    fragmentTransaction.add(R.id.fragment_container, fragment).addToBackStack("PairHandleFragment");
                    fragmentTransaction.commit();
                }
            });

            return view;
        }
    }

    /**
     * The verification step has two mutually exclusive code fields. A non-empty identification
     * (QR) field, typed or filled by ScanActivity, selects manager registration. Otherwise the SMS
     * field selects user registration.
     */
    public static class PairHandleFragment extends Fragment {
        private static final int REQUEST_QR_CODE = 1;
        EditText txtQRCode;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getActivity().setTitle(R.string.title_handle_verification);
            View view = inflater.inflate(R.layout.fragment_pair_handle, container, false);

            txtQRCode = (EditText) view.findViewById(R.id.txtQRCode);

            final Button btnNext = (Button) view.findViewById(R.id.btnNext);
            final EditText txtSMSCode = (EditText) view.findViewById(R.id.txtSMSCode);
            ImageView ivQRCode = (ImageView) view.findViewById(R.id.imageViewQR);

            btnNext.setEnabled(false);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both fields are trimmed and written back before validation. Every occurrence
                    // of the R.string.passcode text is then removed from the SMS code, so that
                    // text followed by digits leaves only the digits.
                    txtQRCode.setText(txtQRCode.getText().toString().trim());
                    txtSMSCode.setText(txtSMSCode.getText().toString().trim());
                    txtSMSCode.setText(txtSMSCode.getText().toString().replace(getString(R.string.passcode), ""));

                    // An empty identification field after trimming means the SMS path is used.
                    boolean registeringNewManager = true;
                    if (txtQRCode.getText().length() == 0) {
                        registeringNewManager = false;
                    }

                    // Checked before any code validation. A positive result means this device's
                    // mac is already stored as a key, so no registration is attempted.
                    int key = myBinder.dbcheckKeyAlreadyExist(_currentDevice.mac);
                    if(key>0){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.this_handle_has_already_been_registered_in_this_device);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        alertView = builder.create();
                        alertView.show();
                    }
                    else if (registeringNewManager && txtQRCode.getText().length() != 16) {
                            //QR code should be 16 character long
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.error);
                            builder.setMessage(R.string.identification_code_should_be_16_character_long);
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            alertView = builder.create();
                            alertView.show();
                    }else {
                        // Shows a non-cancelable "connecting" dialog, arms the timeout, and only
                        // then sends the request, so an early result still finds the timer and can
                        // cancel it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("");
                        builder.setMessage(R.string.connecting);
                        alertView = builder.create();
                        alertView.setCancelable(false);
                        alertView.show();

                        // A fresh handler is created for each attempt, on the main thread since
                        // this runs in a click listener. It overwrites the static reference that
                        // the callbacks clear.
                        connectTimerHandler =new Handler();
                        // After 30000 ms (30 s), unless a result or a disconnect has cleared it
                        // first, the "connecting" dialog is replaced with a timeout error.
                        connectTimerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(alertView!=null)
                                    alertView.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.error);
                                builder.setMessage(R.string.connection_timeout);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                alertView = builder.create();
                                alertView.show();


                            }
                        }, 30000);

                        if (registeringNewManager) {
                            // The passcode is saved before the call, so it is already set when the
                            // result arrives and the naming step reads it.
                            passcode = txtQRCode.getText().toString();
                            // Only the manager registration passes the device mac. The user
                            // registration sends the code alone.
                            myBinder.bleRegisterForManagerWithCode(txtQRCode.getText().toString(), _currentDevice.mac);
                        } else {
                            passcode = txtSMSCode.getText().toString();
                            myBinder.bleRegisterForUserWithCode(txtSMSCode.getText().toString());
                        }
                    }
                }
            });

            // Typing in one field clears the other. Trace: typing "A" here sets the SMS field to
            // "", whose watcher sees an empty value but finds this field non-empty, so Next stays
            // enabled.
            txtQRCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        txtSMSCode.setText("");
                        btnNext.setEnabled(true);
                    } else {
                        // Next is disabled only when both fields are empty, not just the one being
                        // edited.
                        if (txtSMSCode.getText().length() == 0 && txtQRCode.getText().length() == 0) {
                            btnNext.setEnabled(false);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            txtSMSCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        txtQRCode.setText("");
                        btnNext.setEnabled(true);
                    } else {
                        if (txtSMSCode.getText().length() == 0 && txtQRCode.getText().length() == 0) {
                            btnNext.setEnabled(false);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Uses the fragment's startActivityForResult, so the scanned code is delivered to this
            // fragment's onActivityResult.
            ivQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent scanIntent = new Intent(getActivity(), ScanActivity.class);
                    startActivityForResult(scanIntent, REQUEST_QR_CODE);
                }
            });

            return view;
        }

        @Override
        public void onActivityResult(int p_RequestCode, int resultCode, Intent data) {
            if ((p_RequestCode == REQUEST_QR_CODE) && (resultCode == Activity.RESULT_OK)) {
                // Setting the text fires the watcher above, which clears the SMS field and enables
                // Next.
                String qrCode = data.getStringExtra("qrCode");
                txtQRCode.setText(qrCode);
            }
        }
    }

    /**
     * The final step. It hides the toolbar's up arrow, then validates the name and saves the key
     * with the type and passcode recorded earlier.
     */
    public static class NameHandleFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ((AddHandleActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().setTitle(R.string.title_handle_verification);

            View view = inflater.inflate(R.layout.fragment_name_handle, container, false);
            final Button btnNext = (Button) view.findViewById(R.id.btnNext);
            btnNext.setEnabled(false);
            final EditText txtHandleName = (EditText) view.findViewById(R.id.txtHandleName);
            txtHandleName.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any character, including a space, enables Next. The click handler trims the
                    // name afterwards.
                    if (s.length() > 0) {
                        btnNext.setEnabled(true);
                    } else {
                        btnNext.setEnabled(false);
                    }
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A name that trims to empty falls back to the field's hint. The duplicate
                    // check runs before the empty check, so an empty name is looked up first and
                    // only then rejected.
                    String name = txtHandleName.getText().toString().trim();
                    if (name.equals("")) {
                        name = txtHandleName.getHint().toString();
                    }

                    boolean exist = myBinder.dbCheckKeyNameAlreadyExist(name);
                    if (exist) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.this_name_is_already_in_used);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        alertView = builder.create();
                        alertView.show();
                    } else if (name.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.the_handle_name_cannot_be_empty);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        alertView = builder.create();
                        alertView.show();
                    } else {
                        // Stores the key, then mirrors type and passcode into the in-memory
                        // device. Finishing the activity leads to onDestroy, which clears the
                        // timer and unbinds the service.
                        myBinder.dbAddKeyWithName(name, _currentDevice.mac, type,  passcode,_currentDevice.major, _currentDevice.minor,_currentDevice.revision);
                        _currentDevice.type = type;
                        _currentDevice.passcode = passcode;
                        getActivity().finish();
                    }
                }
            });


            return view;
        }
    }


    //Alert
    public void alertView( String title, String message, String positionButton , String negativeButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positionButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Routes each message code to the matching activity method. The three result codes carry a
     * Boolean in obj, which is unboxed before the call.
     */
    private static class MyHandler extends Handler {
        private final AddHandleActivity activity;

        MyHandler(AddHandleActivity reference) {
            activity = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            boolean registerResult;
            switch (msg.what) {
                case DEVICE_CONNECTED:
                    activity.deviceConnected();
                    break;
                case DEVICE_DISCONNECTED:
                    activity.deviceDisconnected();
                    break;

                case REGISTER_MANAGER_RESULT:
                    registerResult= (boolean) msg.obj;
                    activity.registerManagerResult(registerResult);
                    break;

                case REGISTER_USER_RESULT:
                    registerResult= (boolean) msg.obj;
                    activity.registerUserResult(registerResult);
                    break;

                case REGISTER_SMARTKEY_RESULT:
                    registerResult= (boolean) msg.obj;
                    activity.registerSmartKeyResult(registerResult);
                    break;

                default:
                    // Unknown codes are ignored.
                    break;
            }
        }
    }
}
