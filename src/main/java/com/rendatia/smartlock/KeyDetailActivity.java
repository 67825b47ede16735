/*
 * Manages one handle chosen elsewhere. The handle comes from the "handle" extra, or from the saved
 * state after recreation. The screen binds BleService, and once it is bound it pushes the unlock
 * and keep-alive flags, registers itself as delegate and fills the key and history lists from the
 * binder's stored data. Requests go to the handle through the binder after checkConnectThisHandle.
 * Their boolean results come back through the Delegate methods on a Bluetooth thread, are wrapped
 * in Messages and handled on the UI thread by handleResult. Fields such as keyNameToAdd,
 * normalHandleToSet and historyFrom carry a request's input over to its result.
 */
package com.rendatia.smartlock;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The manager's handle screen, opened from a manager row in MainActivity with the extra "handle".
 * It lists the handle's user and smart keys and its history, and holds the key, history and
 * setting requests sent to the handle, plus the rename, calibrate and delete a manager row has no
 * swipe menu for. The handle must be the one connected for any request sent over Bluetooth.
 */
public class KeyDetailActivity extends BaseActivity implements BleService.Delegate {
    private static final String TAG = "KeyDetailActivity";

    /**
     * Message codes for myHandler, one for each Delegate result this screen reacts to.
     */
    private static final int ADD_KEY_RESULT = 0;
    private static final int MODIFY_KEY_RESULT = 1;
    private static final int DELETE_KEY_RESULT = 2;
    private static final int PAIR_SMART_KEY_RESULT = 3;
    private static final int NORMAL_HANDLE_RESULT = 4;
    private static final int DOWNLOAD_HISTORY_RESULT = 5;

    /**
     * This instance field hides BaseActivity's static myBinder of the same name; every use in this
     * class reads this one, set in onServiceConnected.
     */
    private BleService.MyBinder myBinder;
    /**
     * Edits made here to name, normal and extraSecurity change this copy; each one is also stored
     * through a binder call, and onSaveInstanceState keeps the copy across recreation.
     */
    private KeyDB.KeyDevice selectedDevice;
    private TextView toolbarTitle;
    private Switch switchNormalHandle;
    private Switch switchExtraSecurity;
    private LinearLayout keysList;
    private LinearLayout historyList;
    /**
     * Holds only the latest dialog built here; each new one replaces it.
     */
    private AlertDialog alertView;

    /**
     * These two flags are mirrored into the binder in onServiceConnected, onResume and onPause.
     */
    private boolean isKeepAlive = false;
    private boolean isAllowDoorUnlock = false;

    // Name of the key being added, to find it again once it is stored
    private String keyNameToAdd;
    /**
     * BleService.SecUser or BleService.SmartKeyUser; findKey uses it together with the name.
     */
    private int keyTypeToAdd;
    // Setting sent to the handle, stored once the handle accepts it
    private boolean normalHandleToSet;
    // Dates of the last history download, "yyyy-MM-dd"; null shows all stored history
    private String historyFrom;
    private String historyTo;

    /**
     * Binding is asynchronous, so the first fill of the lists waits for this callback instead of
     * running in onCreate.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myBinder = (BleService.MyBinder) service;
            // The flags are copied before the delegate is set, so the service sees this screen's
            // state from its first callback.
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;
            myBinder.setDelegate(KeyDetailActivity.this);

            refreshKeys();
            refreshHistory();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_key_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // Reading the saved copy after recreation keeps edits such as a rename that the intent
        // extra does not have.
        if (savedInstanceState == null) {
            selectedDevice = (KeyDB.KeyDevice) getIntent().getSerializableExtra("handle");
        } else {
            selectedDevice = (KeyDB.KeyDevice) savedInstanceState.getSerializable("handle");
        }
        // toolbarTitle is looked up before this, so onTitleChanged can copy the name into the
        // toolbar.
        setTitle(selectedDevice.name);

        keysList = (LinearLayout) findViewById(R.id.keysList);
        historyList = (LinearLayout) findViewById(R.id.historyList);

        switchNormalHandle = (Switch) findViewById(R.id.switchNormalHandle);
        // normal and extraSecurity are stored as 1 for on and 0 for off.
        switchNormalHandle.setChecked(selectedDevice.normal == 1);
        switchNormalHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time the click arrives the Switch has already toggled, so isChecked is
                // the state the user asked for.
                boolean isChecked = switchNormalHandle.isChecked();
                // Shown as it was until the handle accepts the change
                switchNormalHandle.setChecked(!isChecked);
                if (checkConnectThisHandle()) {
                    normalHandleToSet = isChecked;
                    // The handle's answer comes back through setNormalHandleResult, which applies
                    // normalHandleToSet.
                    myBinder.bleSetUnlock(isChecked);
                }
            }
        });

        switchExtraSecurity = (Switch) findViewById(R.id.switchExtraSecurity);
        switchExtraSecurity.setChecked(selectedDevice.extraSecurity == 1);
        switchExtraSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read by BleService when the handle next connects
                selectedDevice.extraSecurity = switchExtraSecurity.isChecked() ? 1 : 0;
                // Unlike the normal-handle switch, this is stored at once, with no connection
                // check and no answer from the handle.
                myBinder.dbUpdateHandleExtraSecurity(switchExtraSecurity.isChecked(), selectedDevice.mac);
            }
        });

        findViewById(R.id.btnAddUserKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addKey(BleService.SecUser);
            }
        });

        findViewById(R.id.btnAddSmartKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addKey(BleService.SmartKeyUser);
            }
        });

        findViewById(R.id.btnDownloadHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadHistory();
            }
        });

        findViewById(R.id.btnRename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renameHandle();
            }
        });

        findViewById(R.id.btnCalibrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KeyDetailActivity.this, CalibrationActivity.class);
                intent.putExtra("handle", selectedDevice);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteHandle();
            }
        });

        Button btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
        // Shown only when the handle's stored firmware is older than the one packaged with
        // DfuActivity.
        btnUpgrade.setVisibility(isFirmwareOlder() ? View.VISIBLE : View.GONE);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KeyDetailActivity.this, DfuActivity.class);
                intent.putExtra("handle", selectedDevice);
                startActivity(intent);
            }
        });

        Intent bindIntent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callback
        // follows later.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited copy, not the original extra.
        outState.putSerializable("handle", selectedDevice);
    }

    @Override
    public void onResume() {
        super.onResume();

        isAllowDoorUnlock = true;
        isKeepAlive = true;

        if (myBinder != null) {
            // The delegate is set again because another screen may have taken it while this one
            // was in the background.
            myBinder.setDelegate(this);
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;

            // Keys are refreshed on every return, because CalibrationActivity and other screens
            // may change them.
            refreshKeys();
        }

        // Shows the password cover when one is due.
        BaseActivity.passwordProtect(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        isAllowDoorUnlock = true;
        // Unlock stays allowed, but keep-alive is only on while this screen is in front.
        isKeepAlive = false;

        if (myBinder != null) {
            myBinder.isAllowDoorUnlock = isAllowDoorUnlock;
            myBinder.isKeepAlive = isKeepAlive;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A pairing still waiting for its answer ends with the screen
        if (myBinder != null) {
            myBinder.isPairingSmartKey = false;
        }
        if (connection != null) {
            // connection is assigned where it is declared, so this check always passes and the
            // service is unbound once.
            unbindService(connection);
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
        // onTitleChanged can run before toolbarTitle is found, hence the null check.
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    // BleService.Delegate: results arrive from the Bluetooth side and are handed to the UI thread.

    @Override
    public void didDisconnectDevice(KeyDB.KeyDevice device) {
        // A pairing still waiting for its answer ends with the connection
        myBinder.isPairingSmartKey = false;
    }

    @Override
    public void addUserKeyResult(boolean result) {
        // These Delegate methods only forward; all UI work waits for the Handler.
        sendResult(ADD_KEY_RESULT, result);
    }

    @Override
    public void modifyUserKeyResult(boolean result) {
        sendResult(MODIFY_KEY_RESULT, result);
    }

    @Override
    public void deleteKeyResult(boolean result) {
        sendResult(DELETE_KEY_RESULT, result);
    }

    @Override
    public void pairSmartKeyResult(boolean result) {
        sendResult(PAIR_SMART_KEY_RESULT, result);
    }

    @Override
    public void setNormalHandleResult(boolean result) {
        sendResult(NORMAL_HANDLE_RESULT, result);
    }

    @Override
    public void downloadHistoryResult(boolean result) {
        sendResult(DOWNLOAD_HISTORY_RESULT, result);
    }

    private void sendResult(int what, boolean result) {
        Log.d(TAG, "result " + what + ": " + result);
        Message msg = new Message();
        msg.what = what;
        // The boolean is boxed into obj, and MyHandler casts it back to Boolean.
        msg.obj = result;
        // Posts to myHandler, which runs on the UI thread, so the views are touched only there.
        myHandler.sendMessage(msg);
    }

    private void handleResult(int what, boolean result) {
        switch (what) {
            case ADD_KEY_RESULT:
                if (result) {
                    refreshKeys();
                    // The result carries only a boolean, so the new key is found in storage by the
                    // name and type saved when it was requested; if none is found, offerToSendCode
                    // does nothing.
                    offerToSendCode(findKey(keyNameToAdd, keyTypeToAdd));
                } else {
                    showMessage(R.string.error, R.string.failed);
                }
                break;
            case MODIFY_KEY_RESULT:
            case DELETE_KEY_RESULT:
                if (result) {
                    refreshKeys();
                } else {
                    showMessage(R.string.error, R.string.failed);
                }
                break;
            case PAIR_SMART_KEY_RESULT:
                // The pairing flag is cleared whether the pairing worked or not.
                myBinder.isPairingSmartKey = false;
                showMessage(R.string.pair_smart_key, result ? R.string.success : R.string.failed);
                break;
            case NORMAL_HANDLE_RESULT:
                if (result) {
                    // The setting is stored and the switch moved only after the handle accepts it;
                    // on failure the switch keeps the state restored in its click listener.
                    myBinder.updateNormalHandle(selectedDevice.mac, normalHandleToSet);
                    selectedDevice.normal = normalHandleToSet ? 1 : 0;
                    switchNormalHandle.setChecked(normalHandleToSet);
                } else {
                    showMessage(R.string.error, R.string.failed);
                }
                break;
            case DOWNLOAD_HISTORY_RESULT:
                if (result) {
                    refreshHistory();
                } else {
                    showMessage(R.string.error, R.string.failed);
                }
                break;
        }
    }

    // Keys

    private void addKey(final int type) {
        // The check is made before the dialog opens and again on confirm, since the link can drop
        // while the dialog is open.
        if (!checkConnectThisHandle()) {
            return;
        }
        final DialogCreateKey dialog = new DialogCreateKey(this, getSupportFragmentManager(), "");
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning leaves the dialog open, so a bad input or a lost link does not lose
                // what was typed.
                if (!dialog.isInputCorrect() || !checkConnectThisHandle()) {
                    return;
                }
                String name = dialog.getName();
                // Names must be unique per handle; the dialog stays open so the name can be
                // changed.
                if (myBinder.dbCheckUserExist(name, selectedDevice.mac)) {
                    showMessage(R.string.error, R.string.this_name_is_already_in_used);
                    return;
                }
                dialog.dismiss();
                keyNameToAdd = name;
                keyTypeToAdd = type;
                // windows[0] holds the start times and windows[1] the end times for the add
                // request.
                int[][] windows = leadingWindows(dialog.getClockFrom(), dialog.getClockTo());
                if (type == BleService.SmartKeyUser) {
                    myBinder.bleAddSmartKeyWithInfo(name, windows[0], windows[1]);
                } else {
                    myBinder.bleAddUserKeyWithInfo(name, windows[0], windows[1]);
                }
            }
        });
        dialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The set windows (from and to both set) moved to the leading slots, the rest -1: BleService's
     * add and change-times chains send slots 0..count-1.
     */
    private static int[][] leadingWindows(int[] from, int[] to) {
        // For example, from {800, -1, 1300} and to {1200, -1, 1700} give windows[0] {800, 1300,
        // -1} and windows[1] {1200, 1700, -1}; a slot with only one end set is dropped as well.
        int[][] windows = { { -1, -1, -1 }, { -1, -1, -1 } };
        int count = 0;
        for (int i = 0; i < from.length; i++) {
            if (from[i] != -1 && to[i] != -1) {
                windows[0][count] = from[i];
                windows[1][count++] = to[i];
            }
        }
        return windows;
    }

    private KeyDB.UserKey findKey(String name, int type) {
        // Only keys of the given type on this handle are searched, and the first with an equal
        // name wins.
        for (KeyDB.UserKey key : myBinder.getKeysArray(selectedDevice.mac, type)) {
            if (key.name.equals(name)) {
                return key;
            }
        }
        return null;
    }

    /**
     * The SMS text is the passcode word followed by the key's code; AddHandleActivity strips the
     * word again when the user pastes it. Sending it marks the key as handed out.
     */
    private void offerToSendCode(final KeyDB.UserKey key) {
        if (key == null) {
            return;
        }
        // No separator is added between the passcode word and the code.
        final String text = getString(R.string.passcode) + key.passcode;
        final DialogSend dialog = new DialogSend(this, text);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The key is marked as handed out before the messaging app opens, so backing out
                // of the SMS still leaves it marked.
                myBinder.activateKey(key.mac, key.passcode);
                // An smsto URI with no number lets the user pick the recipient in the messaging
                // app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", text);
                startActivity(intent);
            }
        });
        dialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void refreshKeys() {
        List<KeyDB.UserKey> keys = new ArrayList<KeyDB.UserKey>();
        // User keys are listed first, then smart keys, each in the order the binder returns them.
        keys.addAll(myBinder.getKeysArray(selectedDevice.mac, BleService.SecUser));
        keys.addAll(myBinder.getKeysArray(selectedDevice.mac, BleService.SmartKeyUser));

        // The list is rebuilt from scratch on each refresh.
        keysList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final KeyDB.UserKey key : keys) {
            View row = inflater.inflate(R.layout.item_key, keysList, false);
            TextView name = (TextView) row.findViewById(R.id.keyName);
            TextView times = (TextView) row.findViewById(R.id.keyTimes);
            name.setText(key.name + " (" + getString(key.type == BleService.SmartKeyUser ? R.string.smart_key : R.string.user_key) + ")");
            String text = "";
            for (int i = 0; i < 3; i++) {
                if (key.from[i] != -1 && key.to[i] != -1) {
                    // Times are HHMM numbers, so from 930 and to 1745 print as 09:30-17:45; only
                    // slots with both ends set are shown.
                    text += (text.length() > 0 ? ", " : "") + String.format("%02d:%02d-%02d:%02d",
                            key.from[i] / 100, key.from[i] % 100, key.to[i] / 100, key.to[i] % 100);
                }
            }
            times.setText(text);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showKeyActions(key);
                }
            });
            keysList.addView(row);
        }
    }

    private void showKeyActions(final KeyDB.UserKey key) {
        final List<Integer> actions = new ArrayList<Integer>();
        actions.add(R.string.change_times);
        actions.add(R.string.delete);
        actions.add(R.string.hide);
        actions.add(R.string.send_code);
        // Pairing and calibration apply only to smart keys, so user keys get four actions and
        // smart keys six.
        if (key.type == BleService.SmartKeyUser) {
            actions.add(R.string.pair_smart_key);
            actions.add(R.string.calibrate);
        }
        String[] items = new String[actions.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(actions.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(key.name);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Actions are matched by string resource id, so the order of the list does not
                // matter here.
                int action = actions.get(which);
                if (action == R.string.change_times) {
                    modifyKey(key);
                } else if (action == R.string.delete) {
                    if (checkConnectThisHandle()) {
                        // The handle's answer comes back through deleteKeyResult, which refreshes
                        // the list.
                        myBinder.bleDeleteKey(key);
                    }
                } else if (action == R.string.hide) {
                    // Not sent to the handle: a never activated key is deleted, an activated one
                    // stays in KeyDB for the history's names.
                    myBinder.hideKey(key.mac, key.passcode);
                    // The list is refreshed here, since hiding gets no result callback.
                    refreshKeys();
                } else if (action == R.string.send_code) {
                    offerToSendCode(key);
                } else if (action == R.string.pair_smart_key) {
                    if (checkConnectThisHandle()) {
                        // The flag is set before the request and cleared in handleResult,
                        // didDisconnectDevice and onDestroy.
                        myBinder.isPairingSmartKey = true;
                        myBinder.blePairSmartKey(selectedDevice.mac, key.passcode);
                    }
                } else if (action == R.string.calibrate) {
                    Intent intent = new Intent(KeyDetailActivity.this, CalibrationActivity.class);
                    intent.putExtra("handle", selectedDevice);
                    // With a key extra, CalibrationActivity works on that key; the calibrate
                    // button in onCreate sends the handle alone.
                    intent.putExtra("key", key);
                    startActivity(intent);
                }
            }
        });
        alertView = builder.create();
        alertView.show();
    }

    private void modifyKey(final KeyDB.UserKey key) {
        if (!checkConnectThisHandle()) {
            return;
        }
        final DialogModifyKey dialog = new DialogModifyKey(this, getSupportFragmentManager(), key.name, key.from, key.to);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                int[][] windows = leadingWindows(dialog.getClockFrom(), dialog.getClockTo());
                // The result arrives through modifyUserKeyResult, which refreshes the list.
                myBinder.bleModifyKeyTime(key, windows[0], windows[1]);
            }
        });
        dialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // History

    private void downloadHistory() {
        if (!checkConnectThisHandle()) {
            return;
        }
        Calendar dateTo = Calendar.getInstance();
        Calendar dateFrom = Calendar.getInstance();
        // The dialog starts with a range from one month ago to today.
        dateFrom.add(Calendar.MONTH, -1);
        final DialogDownloadHistory dialog = new DialogDownloadHistory(this, getSupportFragmentManager(), dateFrom, dateTo);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The range is saved before the request so that refreshHistory can filter the
                // stored history once the download succeeds.
                historyFrom = storedDate(dialog.getDateFrom());
                historyTo = storedDate(dialog.getDateTo());
                // The handle gets the range in the dialog's byte form; the strings above are only
                // for the local filter.
                myBinder.bleGetHistory(dialog.getDateFromByte(), dialog.getDateToByte());
            }
        });
        dialog.show();
    }

    /** A date as BleService stores it: "20yy-mm-dd" formatted in the default locale. */
    private static String storedDate(Calendar date) {
        // Calendar.MONTH counts from 0, hence the + 1; only the last two digits of the year are
        // kept, after a fixed "20".
        return String.format("20%02d-%02d-%02d", date.get(Calendar.YEAR) % 100,
                date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    private void refreshHistory() {
        List<KeyDB.History> history;
        // Until a download succeeds on this screen, the whole stored history for the handle is
        // shown.
        if (historyFrom == null) {
            history = myBinder.getHistory(selectedDevice.mac);
        } else {
            history = myBinder.getHistory(selectedDevice.mac, historyFrom, historyTo);
        }

        historyList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (KeyDB.History record : history) {
            View row = inflater.inflate(R.layout.item_history, historyList, false);
            ((TextView) row.findViewById(R.id.historyName)).setText(record.name);
            ((TextView) row.findViewById(R.id.historyDate)).setText(record.date);
            ((TextView) row.findViewById(R.id.historyTime)).setText(record.time);
            historyList.addView(row);
        }
    }

    // Handle

    private boolean isFirmwareOlder() {
        // Packs the version into one number, so 1.2.3 gives 10203 and 1.3.0 gives 10300, which
        // counts as newer; this ordering holds only while minor and revision stay under 100.
        int stored = selectedDevice.major * 10000 + selectedDevice.minor * 100 + selectedDevice.revision;
        int packaged = DfuActivity.MAJOR * 10000 + DfuActivity.MINOR * 100 + DfuActivity.REVISION;
        return stored < packaged;
    }

    private void renameHandle() {
        final DialogRenameHandle dialog = new DialogRenameHandle(this, selectedDevice.name);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rename is stored locally only, with no connection check, and the title
                // follows it.
                selectedDevice.name = dialog.getName();
                myBinder.dbRenameWithMac(selectedDevice.mac, selectedDevice.name);
                setTitle(selectedDevice.name);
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
    }

    private void deleteHandle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_handle);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Removes the stored handle and leaves the screen; nothing is sent to the handle.
                myBinder.dbDeleteKeyWithMac(selectedDevice.mac);
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertView = builder.create();
        // Not cancelable, so only Yes or No closes the prompt.
        alertView.setCancelable(false);
        alertView.show();
    }

    /**
     * Requests go to the connected handle, so it must be this one; else the user is told to
     * connect it first.
     */
    private boolean checkConnectThisHandle() {
        KeyDB.KeyDevice currentDevice = myBinder.getCurrentDevice();
        // MACs are compared ignoring case, so upper- and lower-case hex forms of the same address
        // match.
        if (currentDevice != null && currentDevice.mac.equalsIgnoreCase(selectedDevice.mac)) {
            return true;
        }
        showMessage(R.string.error, R.string.please_connect_this_handle_first);
        return false;
    }

    private void showMessage(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertView = builder.create();
        alertView.show();
    }

    /**
     * Created in a field initializer on the UI thread, so its messages are handled on that thread.
     */
    private Handler myHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        /**
         * The weak reference keeps pending messages from holding on to a finished screen.
         */
        private final WeakReference<KeyDetailActivity> activity;

        MyHandler(KeyDetailActivity activity) {
            this.activity = new WeakReference<KeyDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            KeyDetailActivity keyDetailActivity = activity.get();
            // If the screen is gone, the result is dropped.
            if (keyDetailActivity != null) {
                keyDetailActivity.handleResult(msg.what, (Boolean) msg.obj);
            }
        }
    }
}
