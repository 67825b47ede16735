/*
 * Main screen of the smart-lock app: it asks the system to turn Bluetooth on, then starts and
 * binds BleService and lists the stored handles the service reports in a swipe-menu list. onCreate
 * builds the UI and launches the enable-Bluetooth request. onActivityResult then either shows a
 * fatal error dialog or calls setup, which starts and binds the service. onServiceConnected copies
 * the activity's unlock and keep-alive flags into the binder, registers the activity as delegate
 * and fills the list. After that, delegate callbacks queue REFRESH_UI messages that MyHandler
 * turns into refreshUI calls, and the lifecycle methods keep the binder's flags in step with the
 * screen's state.
 */
package com.rendatia.smartlock;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import java.util.List;
import java.util.Locale;

/**
 * Implements BleService.Delegate so the bound service can report device connects, disconnects and
 * unlock-request changes back to this screen.
 */
public class MainActivity extends BaseActivity implements BleService.Delegate {
    private final boolean MOCK_HANDLE = false;
    private final boolean MOCK_SKIP_DETECT_BLUETOOTH = false;
    private final boolean MOCK_ALLOW_USER_KEY_ENTER_DETAIL = false;
    private int REQUEST_ENABLE_BT = 1;      //Request code for enabling bluetooth.
    private int REQUEST_SETTING = 2;        //Request code for app setting.
    /**
     * Holds the most recently created dialog, so the loading dialog shown by setup can be
     * dismissed once the service connects; the error and delete dialogs reuse the same field.
     */
    private AlertDialog alertView;
    /**
     * Local copies of the flags pushed onto the binder. onResume sets keep-alive true, while
     * onPause and onDestroy set it false; all three set allow-unlock true.
     */
    private boolean isKeepAlive = false;
    private boolean isAllowDoorUnlock = false;
    private ServiceConnection connection;
    /**
     * Message code handled by MyHandler; it is the only code that handler acts on.
     */
    private static final int REFRESH_UI = 0;
    private Handler myHandler;
    /**
     * List last fetched from the binder; it also backs the current adapter, so swipe-menu
     * positions index straight into it.
     */
    private List<KeyDB.KeyDevice> keysArray;
    private TextView noHandlesTextView;
    private ImageView noHandlesImageView;
    private SwipeMenuListView mainTableView;
    private TextView toolbarTitle;

    /**
     * Builds the service connection, the handler and the swipe-menu creator before onCreate runs,
     * because setupUI needs creator and setup needs connection.
     */
    public MainActivity() {
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stores the binder in the inherited myBinder field; every other use in this class
                // either checks it for null or runs only after this point.
                myBinder = (BleService.MyBinder) service;

                // Copies the flags here because onResume skips the binder while it is still null,
                // so a resume that happened before binding finished would otherwise never reach
                // the service.
                myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
                myBinder.isKeepAlive = isKeepAlive;
                myBinder.setDelegate(MainActivity.this);

                // Closes the non-cancelable loading dialog that setup showed while waiting for the
                // binding.
                if (alertView != null) {
                    alertView.dismiss();
                }

                // Fills the list before checking the Bluetooth state, so it is already populated
                // behind any error dialog that follows.
                refreshUI();

                int bleState = myBinder.getBleState();

                // A negative state means the service could not start Bluetooth; the known codes
                // get specific messages, any other negative value gets the generic one, and OK
                // closes the activity.
                if (bleState < 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Error");

                    switch (bleState) {
                        case -1:
                            builder.setMessage("This device has no bluetooth module!");
                            break;
                        case -2:
                            builder.setMessage("This device does not support Bluetooth low energy!");
                            break;
                        case -3:
                            builder.setMessage("This device does not support BLE peripheral mode!");
                            break;
                        case -4:
                            builder.setMessage("Failed to init GattServer!");
                            break;
                        default:
                            builder.setMessage("Unable to start bluetooth service!");
                    }

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

                    alertView = builder.create();
                    alertView.show();
                }
            }
        };

        // Handler built with the default constructor, so it delivers messages on the thread that
        // constructs the activity.
        myHandler = new MyHandler(this);

        // The menu view type is the value HandleAdapter.getItemViewType returns, which is the
        // handle type. Each non-manager row gets three items in the order Rename, Calibrate,
        // Delete, and the menu-click listener in setupUI switches on exactly these indexes 0, 1
        // and 2.
        creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Manager handles get no swipe menu
                if (menu.getViewType() != BleService.Manager) {
                    // Index 0, handled as Rename.
                    SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                    openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                    openItem.setWidth(250);
                    openItem.setTitle("Rename");
                    openItem.setTitleSize(12);
                    openItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(openItem);

                    // Index 1, handled as Calibrate.
                    SwipeMenuItem calibrateItem = new SwipeMenuItem(getApplicationContext());
                    calibrateItem.setBackground(new ColorDrawable(Color.rgb(0x00, 0x00, 0xFF)));
                    calibrateItem.setWidth(250);
                    calibrateItem.setTitle("Calibrate");
                    calibrateItem.setTitleSize(12);
                    calibrateItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(calibrateItem);

                    // Index 2, handled as Delete.
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                    deleteItem.setWidth(250);
                    deleteItem.setTitle(R.string.delete);
                    deleteItem.setTitleSize(12);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(deleteItem);
                }
            }
        };
    }

    @Override
    public void didConnectDevice(KeyDB.KeyDevice device) {
        Log.d("MainActivity", "didConnectDevice Delegate!");
    }

    @Override
    public void didDisconnectDevice(KeyDB.KeyDevice device) {
        Log.d("MainActivity", "didDisconnectDevice Delegate!");
        // Queues REFRESH_UI rather than calling refreshUI directly, so the view updates run on the
        // handler's thread.
        Message msg = new Message();
        msg.what = REFRESH_UI;
        myHandler.sendMessage(msg);
    }

    @Override
    public void unlockRequestChanged() {
        Log.d("MainActivity", "unlockRequestChanged Delegate!");
        Message msg = new Message();
        msg.what = REFRESH_UI;
        myHandler.sendMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Bluetooth-enable result decides whether the service is started at all. A cancelled
        // request finishes the activity.
        if (requestCode == REQUEST_ENABLE_BT) {
            isRequestingBluetooth = false;
            if (resultCode == RESULT_OK) {
                String msg = "";
                sharedPref = getSharedPreferences("STORE", Context.MODE_PRIVATE);
                // The state is read from the "STORE" preferences with default 0, so a missing key
                // counts as success and leads to setup. For example, a stored -2 shows the
                // low-energy message, while a negative value outside -1 to -4 shows the dialog
                // with an empty message.
                int bleState = sharedPref.getInt("bleState", 0);

                if (bleState < 0) {
                    if (bleState == -1)
                        msg = "This device has no bluetooth module";
                    if (bleState == -2)
                        msg = "This device does not support Bluetooth low energy";
                    if (bleState == -3)
                        msg = "This device does not support BLE peripheral mode";
                    if (bleState == -4)
                        msg = "Failed to init GattServer";

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.error);
                    builder.setMessage(msg);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

                    alertView = builder.create();
                    alertView.show();
                } else {
                    setup();
                }
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_SETTING) {
            if (resultCode == RESULT_OK) {
                if (data.getExtras().getBoolean("exit")) {
                    finish();
                } else if (data.getExtras().getBoolean("languageUpdated")) {
                    recreate();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init shared preference
        SharedPreferences.Editor editor = sharedPref.edit();
        // Records activeActivities as 1 in the inherited preferences.
        editor.putInt("activeActivities", 1);
        editor.apply();

        String lang = getLanguage();
        // The locale is applied before setupUI, so setContentView inflates text in the chosen
        // language.
        setLocale(lang);
        setupUI();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The enable request is made on every create, and the service is started only from its
        // result, so nothing is bound until the user answers.
        Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        isRequestingBluetooth = true;
        startActivityForResult(intentBtEnabled, REQUEST_ENABLE_BT);
    }

    /**
     * Starts the service as well as binding it, so the service keeps running after onDestroy
     * unbinds. BIND_AUTO_CREATE creates it if needed, and the loading dialog cannot be cancelled
     * until onServiceConnected dismisses it.
     */
    private void setup() {
        // Start the Bluetooth service.
        Intent startIntent = new Intent(this, BleService.class);
        startService(startIntent);

        // Bind service.
        Intent bindIntent = new Intent(this, BleService.class);
        bindService(bindIntent, connection, BIND_AUTO_CREATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(R.string.loading);
        builder.setCancelable(false);
        alertView = builder.create();
        alertView.show();
    }

    private void setupUI() {
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_setting);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Hides the built-in title; the custom toolbar TextView shows the title instead through
        // onTitleChanged.
        actionBar.setDisplayShowTitleEnabled(false);

        // Must be assigned before setTitle, because onTitleChanged ignores the title while this
        // field is still null.
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setTitle(R.string.title_activity_home);

        noHandlesTextView = (TextView) findViewById(R.id.noHandlesTextView);
        noHandlesImageView = (ImageView) findViewById(R.id.noHandlesImageView);
        mainTableView = (SwipeMenuListView) findViewById(R.id.mainTableView);

        mainTableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition returns the adapter's element, which is the same object held
                // in keysArray.
                KeyDB.KeyDevice handle = (KeyDB.KeyDevice) adapterView.getItemAtPosition(position);

                // Only manager handles open the detail screen. These are also the rows the creator
                // gives no swipe menu.
                if (handle.type == BleService.Manager) {
                    Intent intent = new Intent(MainActivity.this, KeyDetailActivity.class);
                    intent.putExtra("handle", handle);
                    startActivity(intent);
                }
            }
        });

        mainTableView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The position indexes keysArray; it matches the rows because refreshDataSource
                // always builds the adapter from that same list.
                final KeyDB.KeyDevice selectedDevice = keysArray.get(position);
                AlertDialog.Builder builder;
                DialogRenameHandle dialog;

                switch (index) {
                    case 0:
                        // Rename
                        dialog = new DialogRenameHandle(MainActivity.this, selectedDevice.name);
                        dialog.setPositiveButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String newName = dialog.getName();
                                // Renames by MAC address in the service's database, then rebuilds
                                // the list so the new name shows.
                                myBinder.dbRenameWithMac(selectedDevice.mac, newName);
                                refreshUI();
                                dialog.dismiss();
                            }
                        });

                        dialog.setNegativeButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                        break;
                    case 1:
                        // Calibrate
                        Intent intent = new Intent(MainActivity.this, CalibrationActivity.class);
                        intent.putExtra("handle", selectedDevice);
                        startActivity(intent);

                        break;
                    case 2:
                        builder = new AlertDialog.Builder(MainActivity.this);
                        // Delete
                        builder.setTitle("");
                        builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_handle);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes by MAC address through the service, then rebuilds the
                                // list; if the list becomes empty, refreshUI shows the empty-state
                                // views.
                                myBinder.dbDeleteKeyWithMac(selectedDevice.mac);
                                refreshUI();
                            }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        alertView = builder.create();
                        // Not cancelable, so the dialog closes only through Yes or No.
                        alertView.setCancelable(false);
                        alertView.show();
                        break;
                }

                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // set creator
        mainTableView.setMenuCreator(creator);
        // Menus open on a left swipe only.
        mainTableView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On destroy the service is left allowed to unlock but no longer kept alive, the same
        // state onPause sets.
        isAllowDoorUnlock = true;
        isKeepAlive = false;

        if (myBinder != null) {
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;
        }

        if (connection != null) {
            try {
                // unbindService throws if the connection was never bound, which is the case when
                // the activity finishes before setup runs; that exception is swallowed here.
                unbindService(connection);
            } catch (Exception e) {
                // Ignore unbind failures.
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted whenever the screen comes back to the
        // front.
        notificationManager.cancelAll();

        // Inherited check run on each resume, before the binder is updated.
        passwordProtect(this);

        isAllowDoorUnlock = true;
        isKeepAlive = true;

        if (myBinder != null) {
            // Registers the delegate again and marks the service as in the foreground; this whole
            // block is skipped until the first binding completes.
            myBinder.setDelegate(this);
            myBinder.isForeground = true;
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;

            refreshUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing turns keep-alive off but leaves unlocking allowed; onResume turns keep-alive
        // back on.
        isAllowDoorUnlock = true;
        isKeepAlive = false;

        if (myBinder != null) {
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The action view does not exist yet while the menu is being inflated, so the lookup is
        // posted to run after this call returns; if the view is still missing, nothing is
        // attached.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.action_add_handle);
                if (v != null) {
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        } // return false so that the tooltip shows
                    });
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // The home button carries the settings icon set in setupUI. Settings is started for a
        // result so onActivityResult can react to exit or a language change.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivityForResult(intent, REQUEST_SETTING);
        } else if (id == R.id.action_add_handle) {
            // Adding a handle needs no result, because onResume refreshes the list when this
            // screen returns.
            Intent intent = new Intent(this, AddHandleActivity.class);
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Mirrors every title change into the custom toolbar TextView, and does nothing until setupUI
     * has assigned it.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        if (toolbarTitle != null)
            toolbarTitle.setText(title);
    }

    private void setLocale(String localeCode) {
        // Builds a Locale from the stored language code and writes it into the base, application
        // and activity resources, so strings loaded from any of the three contexts follow it.
        Locale myLocale = new Locale(localeCode);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        getApplicationContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // refresh
        getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    private void refreshDataSource() {
        // Requires a bound service. The adapter is rebuilt from the fresh list on every call
        // rather than updated in place.
        keysArray = myBinder.getHandleArray();

        HandleAdapter adapter = new HandleAdapter(this, keysArray);
        mainTableView.setAdapter(adapter);
    }

    private void refreshUI() {
        refreshDataSource();

        // A null or empty list shows the empty-state text and image and hides the list.
        if (keysArray != null && keysArray.size() > 0) {
            noHandlesTextView.setVisibility(View.INVISIBLE);
            noHandlesImageView.setVisibility(View.INVISIBLE);
            mainTableView.setVisibility(View.VISIBLE);
        } else {
            noHandlesTextView.setVisibility(View.VISIBLE);
            noHandlesImageView.setVisibility(View.VISIBLE);
            mainTableView.setVisibility(View.INVISIBLE);
        }
    }

    public class HandleAdapter extends ArrayAdapter<KeyDB.KeyDevice> {
        public HandleAdapter(Context context, List<KeyDB.KeyDevice> handles) {
            // Passes 0 as the layout resource because getView inflates its own row layout.
            super(context, 0, handles);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KeyDB.KeyDevice handle = getItem(position);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflates a new row on every call and never reuses convertView.
            convertView = inflater.inflate(R.layout.item_handle, parent, false);
            Button unlock = (Button) convertView.findViewById(R.id.unlock);
            TextView name = (TextView) convertView.findViewById(R.id.handleName);
            ImageView handleType = (ImageView) convertView.findViewById(R.id.handleType);

            unlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unlockClicked();
                }
            });

            // The unlock button starts hidden and is shown only when the service's current device
            // is asking to unlock and its MAC matches this row.
            unlock.setVisibility(View.INVISIBLE);

            KeyDB.KeyDevice automatedHandle = myBinder.getCurrentDevice();

            // Only shows the button if the user requests to unlock the lock
            if (automatedHandle != null) {
                if (automatedHandle.isRequestingUnlock == 1) {
                    if (handle.mac.equals(automatedHandle.mac)) {
                        unlock.setVisibility(View.VISIBLE);
                        // The unlock button slides in from 100 units to its left, while the type
                        // icon slides 100 units to the right; slideAnimation scales only the end
                        // point to pixels.
                        Animation animationUnlock = slideAnimation(unlock.getX() - 100, unlock.getX());
                        unlock.setAnimation(animationUnlock);
                        Animation animationHandleType = slideAnimation(handleType.getX(), handleType.getX() + 100);
                        handleType.setAnimation(animationHandleType);
                    }
                }
            }

            name.setText(handle.name);

            // Types other than Manager and SecUser keep the image set in the row layout.
            switch (handle.type) {
                case BleService.Manager:
                    handleType.setImageResource(R.drawable.handle_blue);
                    break;
                case BleService.SecUser:
                    handleType.setImageResource(R.drawable.handle_gray);
                    break;
            }

            return convertView;
        }

        /**
         * Returning the handle type as the view type is what lets the swipe-menu creator give
         * manager rows no menu.
         */
        @Override
        public int getItemViewType(int position) {
            KeyDB.KeyDevice handle = getItem(position);
            return handle.type;
        }
    }

    private void unlockClicked() {
        // Unlocking is delegated to the service, which acts on its current device.
        myBinder.bleUnlock();
    }

    private Animation slideAnimation(float x1, float x2) {
        // Only the end x is converted from dp; the start x is used as given. For example, at 320
        // dpi, x1 = 0 and x2 = 100 animate from 0 to 200 pixels over 200 ms, and setFillAfter
        // keeps the view at the end position.
        TranslateAnimation animate = new TranslateAnimation(x1, convertDpToPixel(x2, this), 0, 0);
        animate.setDuration(200);
        animate.setFillAfter(true);
        return animate;
    }

    private static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by the density relative to the 160 dpi baseline: 100 dp at 480 dpi gives 100 × 3
        // = 300 pixels.
        return dp * (metrics.densityDpi / 160f);
    }

    @Override
    public void onBackPressed() {
        // Redirect home instead.
        if (myBinder != null) {
            // Back only sends the task to the background, so the activity and its binding stay
            // alive. The service is told it is no longer in the foreground, and isPasswordPassed
            // is cleared.
            myBinder.isForeground = false;
        }
        isPasswordPassed = false;
        moveTaskToBack(true);
    }

    /**
     * Static nested handler holding a strong reference to the activity. It ignores any message
     * other than REFRESH_UI.
     */
    private static class MyHandler extends Handler {
        private final MainActivity activity;

        MyHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_UI:
                    activity.refreshUI();
                    break;
            }
        }
    }

    /**
     * Assigned in the constructor and attached to the list in setupUI.
     */
    SwipeMenuCreator creator;
}
