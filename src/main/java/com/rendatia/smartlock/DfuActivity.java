/*
 * Runs a firmware upgrade of the connected handle over Bluetooth LE. The upgrade button in the
 * nested fragment checks that the bound BleService is connected to the handle this screen was
 * opened for. If so, it asks the service to enter DFU mode, shows a progress dialog and scans for
 * a device named DfuSH under a 20 second timeout. The first hit stops the scan and cancels the
 * timeout, and startDfu hands that address and the bundled firmware zip to DfuService, whose
 * progress callbacks drive the dialog text and the final alert. Because the fragment is static,
 * the binder, dialog, timer handler, selected device and context are shared through static fields
 * that the activity sets.
 */
package com.rendatia.smartlock;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends BaseActivity implements BleService.Delegate{

    /**
     * Version parts of the firmware packaged as a raw resource; startDfu joins them into the
     * resource name, so 1, 1 and 5 give smart_handle_v1_1_5.
     */
    public static int MAJOR = 1;
    public static int MINOR = 1;
    public static int REVISION = 5;

    /**
     * Set in onServiceConnected and null until binding completes; static so the static DfuFragment
     * can reach it.
     */
    private static BleService.MyBinder myBinder;
    /**
     * Progress dialog created by the upgrade click. Each DFU stage callback rewrites its text, and
     * the timeout or the completed, aborted or error callback dismisses it.
     */
    private static ProgressDialog pDialog;
    /**
     * Posts the 20 second upgrade timeout. Each removeCallbacksAndMessages(null) on it clears
     * every pending post, which is how a new click, a found device (startDfu) and onDestroy cancel
     * the timeout.
     */
    private static Handler connectTimerHandler;
    /**
     * Handle this screen upgrades, taken from the "handle" extra or from saved state;
     * checkConnectThisHandle compares its mac with the service's current device.
     */
    private static KeyDB.KeyDevice selectedDevice;
    private TextView toolbarTitle;
    /**
     * Set in onCreate; the fragment reads the progress dialog's string through it.
     */
    private static Context context;

    /**
     * Copied onto the binder in onResume, onPause and onServiceConnected. While this screen is in
     * front, the service is told to keep alive and not to allow door unlock; both are reversed
     * once the screen pauses.
     */
    private boolean isKeepAlive = false;
    private boolean isAllowDoorUnlock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // turning off landscape mode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_dfu);
        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // A fresh start reads the handle from the launching intent, while a recreated screen takes
        // the copy onSaveInstanceState wrote under the same key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                selectedDevice = (KeyDB.KeyDevice) extras.get("handle");
            }
        } else {
            selectedDevice = (KeyDB.KeyDevice) savedInstanceState.getSerializable("handle");
        }

        connectTimerHandler = new Handler();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // The fragment holds the upgrade button. It is replaced rather than added, so a recreated
        // screen ends up with one copy in the container.
        Fragment fragment = new DfuFragment();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();

        // get the bluetooth adapter used for scanning.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // connect to the BLE service.
        Intent bindIntent = new Intent(this, BleService.class);
        // Binding is asynchronous, so myBinder stays null until onServiceConnected, which repeats
        // the flag and delegate setup that onResume does.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("handle", selectedDevice);
    }

    @Override
    public void onResume() {
        super.onResume();

        isAllowDoorUnlock = false;
        isKeepAlive = true;
        // Covers a resume after binding has finished; if binding is still pending,
        // onServiceConnected pushes the same values instead.
        if (myBinder != null) {
            myBinder.setDelegate(this);
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;
        }

        BaseActivity.passwordProtect(this);

        // Paired with the unregister in onPause, so the dialog only receives progress while the
        // screen is resumed.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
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

        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the wait for the handle: a later hit would still start the
        // upgrade, and the timeout would show its dialog on this destroyed screen.
        if (mScanning) {
            scanLeDevice(false);
        }
        if (connectTimerHandler != null) {
            connectTimerHandler.removeCallbacksAndMessages(null);
        }
        mBluetoothAdapter = null;

        if (connection != null) {
            unbindService(connection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            // The toolbar back arrow acts like the system back button.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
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

    @Override
    public void downloadHistoryResult(boolean result) {

    }

    /**
     * Static nested fragment without a reference to the activity instance. It reaches the binder,
     * dialog and timer through the activity's static fields, and it casts getActivity() to call
     * scanLeDevice.
     */
    public static class DfuFragment extends Fragment {
        TextView hint;

        public void setHint(String msg) {
            if (hint != null) {
                hint.setText(msg);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getActivity().setTitle(R.string.title_activity_dfu);

            View view = inflater.inflate(R.layout.fragment_dfu, container, false);
            Button btnUpgrade = (Button) view.findViewById(R.id.btnUpgrade);
            btnUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // DFU mode is requested only when the service is connected to this very
                    // handle; otherwise the user is told to connect it first.
                    if (checkConnectThisHandle()) {
                        // Asks the handle to enter DFU mode; the scan started below then waits for
                        // it to appear under the name DfuSH.
                        myBinder.bleEnterDfu();

                        if (connectTimerHandler != null) {
                            // Drops a timeout left over from an earlier click, so only one is
                            // pending.
                            connectTimerHandler.removeCallbacksAndMessages(null);
                        }

                        // fails the upgrade and stops the scan if the handle does not show up in
                        // DFU mode in time
                        final Runnable upgradeTimeout = new Runnable() {
                                @Override
                                public void run() {
                                    ((DfuActivity)getActivity()).scanLeDevice(false);
                                    pDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(R.string.unable_to_start_upgrade_mode_please_try_again);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    AlertDialog alertView = builder.create();
                                    alertView.show();
                                }
                        };
                        // 20000 ms: unless startDfu clears it first, the timeout fires 20 seconds
                        // after the click.
                        connectTimerHandler.postDelayed(upgradeTimeout, 20000);

                        // Created before the scan starts, so pDialog is set before any scan hit
                        // can lead to progress callbacks.
                        pDialog = ProgressDialog.show(getActivity(), "", context.getString(R.string.prepare_for_upgrade), true);
                        ((DfuActivity)getActivity()).scanLeDevice(true);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Error");
                        builder.setMessage(R.string.please_connect_this_handle_first);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog alertView = builder.create();
                        alertView.show();
                    }
                }
            });
            return view;
        }
    }

    /**
     * True only if the service has a current device whose mac equals the selected handle's mac,
     * ignoring case, so "AA:BB" matches "aa:bb". Needs myBinder and selectedDevice to be set.
     */
    private static boolean checkConnectThisHandle() {
        KeyDB.KeyDevice currentDevice=myBinder.getCurrentDevice();
        if(currentDevice!=null && currentDevice.mac.equalsIgnoreCase(selectedDevice.mac)){
            return true;
        }
        return false;
    }

    private ServiceConnection connection=new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the binder, then pushes the current flags and this activity as delegate,
            // which covers an onResume that ran before binding finished.
            myBinder= (BleService.MyBinder) service;

            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;
            myBinder.setDelegate(DfuActivity.this);
        }
    };

    /**
     * Receives DFU library events only between onResume and onPause. Stage callbacks rewrite the
     * dialog text; the completed, aborted and error callbacks close the dialog and show a result
     * alert.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d("EDMOND", "onDeviceConnecting");
            pDialog.setMessage(getString(R.string.connecting));
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            pDialog.setMessage(getString(R.string.disconnecting));
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.d("EDMOND", "onEnablingDfuMode");
            pDialog.setMessage(getString(R.string.enabling_dfu_bootloader));
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            pDialog.setMessage(getString(R.string.validating));
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.d("EDMOND", "onProgressChanged: " + percent);
            // Example: at 42 percent the dialog shows the progress string followed by "42%".
            pDialog.setMessage(getString(R.string.progress) + percent + "%");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.d("EDMOND", "onDfuProcessStarting");
            pDialog.setMessage(getString(R.string.starting_dfu));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // remove the DFU notification after a short delay
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    // Cancels the notification DfuService posted, using the library's notification
                    // id.
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);

            pDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(DfuActivity.this);
            builder.setTitle("");
            builder.setMessage(R.string.success);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                // Success is the only outcome whose OK button closes the screen; the aborted and
                // error alerts leave it open for another try.
                finish();
                }
            });
            AlertDialog alertView = builder.create();
            alertView.show();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // remove the DFU notification after a short delay
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);

            pDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(DfuActivity.this);
            builder.setTitle("");
            builder.setMessage(R.string.aborted);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alertView = builder.create();
            alertView.show();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // The library's message is both logged and shown as the alert text.
            Log.e("Edmond", message);

            // remove the DFU notification after a short delay
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);

            pDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(DfuActivity.this);
            builder.setTitle("Error");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alertView = builder.create();
            alertView.show();
        }
    };

    /**
     * Called from a scan hit with the address of the device advertising as DfuSH. It clears the
     * pending 20 second timeout first, so the timeout cannot fail the upgrade that is starting;
     * the library service then reports through mDfuProgressListener.
     */
    public void startDfu(String address) {
        if (connectTimerHandler != null) {
            connectTimerHandler.removeCallbacksAndMessages(null);
        }

        // Library options: the bond is not kept, DFU is not forced, and the service is given this
        // device name.
        final DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName("Smart Handle")
                .setKeepBond(false)
                .setForceDfu(false);

        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/smart_handle_v" + MAJOR + "_" + MINOR + "_" + REVISION);
        starter.setZip(uri, null);
        starter.start(this, DfuService.class);
    }

    /**
     * The adapter is fetched in onCreate and cleared in onDestroy; scanner, settings and filter
     * list are rebuilt on each scan start on API 21 and up.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    /**
     * True from scanLeDevice(true) until scanLeDevice(false); onDestroy and the pre-21 callback
     * check it.
     */
    private boolean mScanning;

    /**
     * Set to the address found by the API 21+ scan.
     */
    private String mac="";
    /**
     * API 21+ callback. The scan filter already limits results to the name DfuSH and the name
     * check repeats that test; a match stops scanning and starts the upgrade.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("result", result.toString());
            final BluetoothDevice btDevice = result.getDevice();
            if (btDevice.getName() != null && btDevice.getName().equals("DfuSH")) {
                Log.d("DfuActivity", "address: " + btDevice.getAddress());
                scanLeDevice(false);
                mac = btDevice.getAddress();
                startDfu(btDevice.getAddress());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged; with no report delay in the settings, the scan
            // delivers results one at a time through onScanResult.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan start is only logged, and the 20 second timeout then ends the wait.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * Callback for API levels below 21. This scan runs without a filter, so the name check here
     * does all the filtering. The work is moved onto the UI thread before scanning is stopped and
     * startDfu is called; hits already queued when the scan stops are dropped.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("onLeScan", device.toString());
                            if (mScanning && device.getName() != null && device.getName().equals("DfuSH")) {
                                scanLeDevice(false);
                                startDfu(device.getAddress());
                            }
                        }
                    });
                }
            };

    /**
     * Starts or stops the DfuSH scan with the API the device supports: startLeScan without a
     * filter below API 21, and from 21 on a BluetoothLeScanner with a name filter. mScanning is
     * updated first, so callbacks already queued see the new state. On API 21+ a stop uses the
     * scanner fetched by the last start, so a stop must follow a start.
     */
    private void scanLeDevice(final boolean enable) {
        Log.d("DfuActivity", "scanLeDevice");
        mScanning = enable;
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Low-latency mode scans with the highest duty cycle the platform offers.
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setDeviceName("DfuSH");

                filters = new ArrayList<ScanFilter>();
                filters.add(builder.build());
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }
}
