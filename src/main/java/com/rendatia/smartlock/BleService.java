/*
 * Runs a sticky, bound Android service that makes the phone a BLE peripheral for a lock handle. It
 * advertises, receives the handle's frames through a write callback, and answers with fixed
 * 20-byte command frames. Activities call MyBinder to query the KeyDB or to send a request, and
 * the handle's reply arrives in managerDidReceiveData, which updates the KeyDB and reports to the
 * Delegate. Exchanges that take several replies keep their progress in fields between replies:
 * keyToAdd and its processingIndex for time slots, keyToDelete for deletions, and getHistoryPtr
 * and getHistoryTotal for history download. A getMacCMD reply sets _currentDevice and starts the
 * heartbeat, and a disconnect stops the heartbeat and clears the device.
 */
package com.rendatia.smartlock;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BleService extends Service {
    public final static String TAG = "BleService";

    // Handle user types
    public final static int Manager = 1;
    /**
     * These numbers are compared with KeyDevice.type and UserKey.type, and the int returned by
     * KeyDB.checkHandleAlreadyExist is stored straight into _currentDevice.type, so they must
     * match the values KeyDB stores.
     */
    public final static int SecUser = 2;
    public final static int SmartKeyUser = 3;

    /**
     * Reply codes. Each is one above the request code that the matching builder below sends: for
     * example, addUserKey sends 0x0d and its reply arrives as 0x0e, and smartUserUnlockWithCode
     * sends 0x45 and its reply arrives as tempUserUnlockCMD 0x46.
     */
    private final static byte registerManagerCMD = 0x02;
    private final static byte managerUnlockCMD = 0x04;
    private final static byte getUserListNumCMD = 0x06;
    private final static byte getUserListCMD = 0x08;
    private final static byte getHistoryNumCMD = 0x0a;
    private final static byte getHistoryCMD = 0x0c;
    private final static byte addUserKeyCMD = 0x0e;
    private final static byte addSmartKeyCMD = 0x10;
    private final static byte setNormalHandleCMD = 0x12;
    private final static byte pairSmartKeyCMD = 0x14;
    private final static byte modifyKeyTimeCMD = 0x16;
    private final static byte adminCalibrationAckCMD = 0x18;
    private final static byte secUserUnlockCMD = 0x26;
    private final static byte userCalibrationAckCMD = 0x28;
    private final static byte deleteUserKeyCMD = 0x24;
    private final static byte smartkeyCalibrationAckCMD = 0x2a;
    private final static byte tempUserUnlockCMD = 0x46;
    private final static byte registerSmartKeyCMD = 0x42;
    private final static byte deleteSmartKeyCMD = 0x44;

    private final static byte registerSecUserCMD = 0x22;
    /**
     * None of these three codes has a request builder in this class; they are only matched as
     * incoming frames.
     */
    private final static byte getMacCMD = (byte) 0xfc;
    private final static byte handshakeCMD = (byte) 0xaa;
    private final static byte debugCMD = (byte) 0x99;


    /**
     * Replaced by each initBlePeri and set to null by unInitBlePeri. The binder send methods call
     * it without a null check, so they expect the peripheral to be up.
     */
    private BLEPeripheral blePeri;
    private KeyDB _keyDB;
    /**
     * Set only by a successful getMacCMD reply and cleared on disconnect or uninit. The unlock,
     * history and key-adding paths read its mac, type and passcode.
     */
    private KeyDB.KeyDevice _currentDevice;
    /**
     * Both handlers use the looper of the thread that constructs the service. Their runnables are
     * removed by reference with removeCallbacks.
     */
    private Handler heartBeatHandler = new Handler();
    private Handler unlockTimerHandler = new Handler();
    private MyBinder mBinder = new MyBinder();
    private Delegate mDelegate;
    /**
     * The value returned by BLEPeripheral.init. A negative value means init failed, and the same
     * value is saved in preferences under "bleState".
     */
    private int bleState;
    /**
     * Assigned in onCreate. It is read by the binder sound methods and by the getMacCMD handler
     * for the "activeActivities" count.
     */
    private static SharedPreferences sharedPref;


    /**
     * The key being written to the handle across several replies. processingIndex is the slot most
     * recently confirmed and timingCount is the number of slots to send. It is set to null only
     * after a successful database write; after a failure it keeps its last state.
     */
    private KeyDB.UserKey keyToAdd;
    /**
     * Holds only the mac and passcode, because the delete reply carries neither and the handler
     * needs them to remove the row.
     */
    private KeyDB.UserKey keyToDelete;
    /**
     * Decides how the final modifyKeyTimeCMD reply is stored. Adds with more than one slot also
     * end on that reply, so true means modifyKeyWithMac and modifyUserKeyResult, while false means
     * addUserKeyWithMac and addUserKeyResult.
     */
    private boolean isModifyTimes;
    /**
     * Follows the adapter state: STATE_OFF closes the peripheral and STATE_ON builds a new one.
     * The transitional states are ignored. Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    Log.d(TAG, "Bluetooth off");
                    unInitBlePeri();
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    Log.d(TAG, "Bluetooth on");
                    // If the rebuilt peripheral fails to init, the service stops itself, and
                    // onDestroy then unregisters this receiver.
                    if (initBlePeri() < 0) {
                        // initBlePeriFailed
                        stopSelf();
                    }
                }
            }
        }
    };

    public BleService() {
    }

    /**
     * The order matters here. sharedPref must exist before initBlePeri writes bleState, and _keyDB
     * must exist before the write callback can receive frames that use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        Fabric.with(this, new Crashlytics());
        sharedPref = getSharedPreferences("STORE", Context.MODE_PRIVATE);

        // Registered before the first init, so a later Bluetooth off/on cycle rebuilds the
        // peripheral even if this first init fails.
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        _keyDB = new KeyDB(this);

        if (initBlePeri() < 0) {
            // initBlePeriFailed
            stopSelf();
        }

    }

    /**
     * Returns the negative init code on failure and 0 on success. The callbacks are installed and
     * advertising starts only when init succeeded. It does not close an earlier peripheral itself;
     * startBleService calls unInitBlePeri first.
     */
    private int initBlePeri() {
        blePeri = new BLEPeripheral();
        bleState = blePeri.init(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("bleState", bleState);
        // commit writes synchronously, so "bleState" is stored before the method returns and
        // before any caller reads it.
        editor.commit();

        if (bleState < 0) {
            return bleState;
        } else {
            // Only disconnection is handled here. A connection is recognised later, when the
            // handle sends its getMacCMD frame.
            blePeri.setConnectionCallback(new BLEPeripheral.ConnectionCallback() {
                @Override
                public void onConnectionStateChange(BluetoothDevice device, int state) {
                    // The heartbeat and the pending unlock timeout stop first, and the delegate
                    // gets the device before it is cleared.
                    if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        bleHeartBeatTimerStop();
                        unlockTimerHandler.removeCallbacks(unlockTimeout);
                        if (mDelegate != null && _currentDevice != null) {
                            mDelegate.didDisconnectDevice(_currentDevice);
                        }
                        _currentDevice = null;
                    }
                }
            });
            // Every frame the handle writes is routed to managerDidReceiveData.
            blePeri.setWriteCallBack(managerDidReceiveData);
            // Advertising starts last, so both callbacks are in place before a central can
            // connect.
            blePeri.startAdvertise();
        }
        return 0;
    }

    /**
     * Can be called when blePeri is already null. The heartbeat is not stopped here: its run()
     * skips sending while blePeri is null but keeps rescheduling itself.
     */
    private void unInitBlePeri() {
        _currentDevice = null;
        if (blePeri != null) {
            blePeri.close();
        }
        blePeri = null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        super.onStartCommand(intent, flags, startId);

        // Restart service if killed
        return START_STICKY;
    }

    /**
     * unregisterReceiver throws if the receiver is not registered. That exception is swallowed so
     * the peripheral is still closed.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");


        super.onDestroy();
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception ignoring) {
        }
        unInitBlePeri();
    }

    /**
     * Tapping the notification opens MainActivity. The later setDefaults(5) replaces the
     * DEFAULT_ALL set earlier in the same chain, because the builder keeps only the last value.
     */
    public void createNotification(String someText) {
        /*
        Notification builder:
        setAutoCancel: Remove itself when users tap it
        setDefaults: Set notification to default (sound, vibrate, or both)
        setWhen: Set time to that notification popup
        setSmallIcon: Set small icon image
        setTicker: Set small icon notification text on bar, always bold
        setContentTitle: Set notification title
        setContentText: Set notification message
        setDefaults: 1/2/4 = SOUND/VIBRATE/LIGHTS, 5 = SOUND AND LIGHTS
        setContentInfo: Set content info, appear on right
        */

        Intent intent = new Intent(this, MainActivity.class);

        // Uses request code 0 with FLAG_UPDATE_CURRENT, so every call reuses one PendingIntent and
        // updates it instead of creating a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);

        b.setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setTicker("Smart Handle")
                .setContentTitle("")
                .setContentText(someText).setDefaults(5)
                .setContentIntent(contentIntent)
                .setContentInfo(getString(R.string.info));


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1 means each new notification replaces the one still showing.
        notificationManager.notify(1, b.build());

    }


    /**
     * Every client gets the same MyBinder, so its public flags are shared by all bound activities.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each loop step appends one hex digit from nextInt(16), which gives exactly 16 digits.
     * dataWithHex turns these into the 8 bytes that every code-taking frame builder requires.
     */
    private String randomPasscode() {
        SecureRandom r = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        while (sb.length() < 16) {
            sb.append(Integer.toHexString(r.nextInt(16)));
        }
        return sb.toString();
    }


    /**
     * Gives bound activities access to the service. Its public flags are written by clients and
     * read by the heartbeat, the getMacCMD handler and the unlock reply handler.
     */
    class MyBinder extends Binder {

        /**
         * When no "sound" preference has been saved, this returns true.
         */
        public boolean isSoundOn(){
            return sharedPref.getBoolean("sound",true);
        }


        public void enableSound(boolean enable){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("sound", enable);
            editor.commit();
        }


        /**
         * When true, the getMacCMD handler skips its whole automatic block: no unlock, no
         * disconnect and no history download.
         */
        public boolean isPairingSmartKey = false;
        /**
         * Written by clients. The getMacCMD handler forces it to false when no activity is counted
         * as open.
         */
        public boolean isForeground = true;
        /**
         * Only takes effect while isForeground is true; in the background a connection still
         * unlocks.
         */
        public boolean isAllowDoorUnlock = true;
        /**
         * Keeps non-manager connections open after an unlock and keeps the heartbeat sending in
         * the background.
         */
        public boolean isKeepAlive = false;

        public KeyDB getKeyDB() {
            return _keyDB;
        }

        public KeyDB.KeyDevice getCurrentDevice() {
            return _currentDevice;
        }

        public int getBleState() {
            return bleState;
        }

        /**
         * Nothing is returned; the outcome of init is read afterwards through getBleState.
         */
        public void startBleService() {
            Log.d(TAG, "startBleService()");
            // The peripheral built before this one is closed, not left advertising.
            unInitBlePeri();
            initBlePeri();
        }

        public void stopBleService() {
            Log.d(TAG, "stopBleService()");
            unInitBlePeri();
        }

        public String getAddress() {
            return BLEPeripheral.getAddress();
        }

        public List<KeyDB.KeyDevice> getHandleArray() {
            return _keyDB.getHandleArray();
        }

        public List<KeyDB.UserKey> getUserArray(String mac) {
            return _keyDB.getUserArray(mac);
        }

        public List<KeyDB.UserKey> getKeysArray(String mac, int status) {
            return _keyDB.getKeysArray(mac, status);
        }
        public List<KeyDB.UserKey> getKeysArray(String mac) {
            return _keyDB.getKeysArray(mac);
        }

        public List<KeyDB.History> getHistory(String mac){
            return _keyDB.getHistoryArray(mac);
        }

        public List<KeyDB.History>getHistory(String mac,String from,String to){
            return _keyDB.getHistoryArray(mac,from,to);
        }

        /**
         * The code must be 16 hex digits and the mac 12. Otherwise registerManagerWithCode returns
         * null, and that null is what sendData receives. The reply arrives as registerManagerCMD.
         */
        public void bleRegisterForManagerWithCode(String code, String mac) {
            blePeri.sendData(registerManagerWithCode(dataWithHex(code), dataWithHex(mac)));
        }

        /**
         * Expects a 16-digit hex code. The reply arrives as registerSecUserCMD.
         */
        public void bleRegisterForUserWithCode(String code) {
            blePeri.sendData(registerUserWithCode(dataWithHex(code)));
        }

        /**
         * Both calibration frames carry no payload. Their replies arrive as adminCalibrationAckCMD
         * or userCalibrationAckCMD.
         */
        public void bleAdminCalibration() {
            blePeri.sendData(adminCalibration());
        }

        public void bleUserCalibration() {
            blePeri.sendData(userCalibration());
        }

        /**
         * Expects a 16-digit hex code. The reply arrives as smartkeyCalibrationAckCMD.
         */
        public void bleSmartKeyCalibration(String codeHexString) {
            blePeri.sendData(smartkeyCalibration(dataWithHex(codeHexString)));
        }

        /**
         * Requires a connected _currentDevice. The 12-digit mac saved by getMacCMD is turned back
         * into the 6 bytes managerUnlock needs, while the other types send the passcode instead.
         */
        public void bleUnlock() {
            unlock(dataWithHex(_currentDevice.mac));
        }

        /**
         * Sends 1 or 0 as the only payload byte. The reply arrives as setNormalHandleCMD.
         */
        public void bleSetUnlock(boolean isUnlock) {
            blePeri.sendData(settingData((byte) (isUnlock ? 1 : 0)));
        }

        /**
         * Unlike registration, the frame puts the 6 mac bytes before the 8 code bytes.
         */
        public void blePairSmartKey(String macHexString, String codeHexString) {
            blePeri.sendData(pairSmartKey(dataWithHex(codeHexString), dataWithHex(macHexString)));
        }

        public void bleEnterDfu() {
            blePeri.sendData(enterDfu());
        }

        /**
         * from and to need at least three entries. Each entry is an hhmm value, and -1 marks an
         * unused slot. The reply, addUserKeyCMD, sends the remaining slots one by one.
         */
        public void bleAddUserKeyWithInfo(String name, int[] from, int[] to) {
            isModifyTimes = false;
            keyToAdd = new KeyDB.UserKey();
            keyToAdd.from[0] = from[0];
            keyToAdd.from[1] = from[1];
            keyToAdd.from[2] = from[2];
            keyToAdd.to[0] = to[0];
            keyToAdd.to[1] = to[1];
            keyToAdd.to[2] = to[2];
            keyToAdd.name = name;
            // bleDeleteKey and unlock dispatch on the type.
            keyToAdd.type = SecUser;
            keyToAdd.mac = _currentDevice.mac;
            keyToAdd.processingIndex = 0;
            keyToAdd.timingCount = 0;
            // Counts the slots where both ends are set. The reply handler sends indexes 1 to
            // timingCount-1, so the used slots must come first. For example, from {800,1300,-1}
            // and to {1200,1700,-1} give timingCount 2.
            for (int i = 0; i < keyToAdd.from.length; i++) {
                if (keyToAdd.from[i] != -1 && keyToAdd.to[i] != -1) {
                    keyToAdd.timingCount++;
                }
            }
            // Draws again until KeyDB has no key on this handle with the same passcode.
            do {
                keyToAdd.passcode = randomPasscode();
            } while (_keyDB.checkPasscodeExist(keyToAdd.passcode, keyToAdd.mac));
            // Use the first clock for adding new key. Modify adjacent clocks if needed.
            byte[] sClock = new byte[3];
            // Splits hhmm into two bytes. For example, 930 becomes 9 and 30, and with seconds 0
            // the start is 09:30:00. An end of 1745 becomes 17, 45 and 59.
            sClock[0] = (byte) (from[0] / 100);
            sClock[1] = (byte) (from[0] % 100);
            sClock[2] = 0;

            byte[] eClock = new byte[3];
            eClock[0] = (byte) (to[0] / 100);
            eClock[1] = (byte) (to[0] % 100);
            eClock[2] = 59;

            blePeri.sendData(addUserKey(dataWithHex(keyToAdd.passcode), sClock, eClock));
        }

        /**
         * Same flow as adding a user key, but it builds frame 0x0f and sets type SmartKeyUser. Its
         * reply shares the addUserKeyCMD handler.
         */
        public void bleAddSmartKeyWithInfo(String name, int[] from, int[] to) {
            isModifyTimes = false;
            keyToAdd = new KeyDB.UserKey();
            keyToAdd.from[0] = from[0];
            keyToAdd.from[1] = from[1];
            keyToAdd.from[2] = from[2];
            keyToAdd.to[0] = to[0];
            keyToAdd.to[1] = to[1];
            keyToAdd.to[2] = to[2];
            keyToAdd.name = name;
            keyToAdd.type = SmartKeyUser;
            keyToAdd.mac = _currentDevice.mac;
            keyToAdd.processingIndex = 0;
            keyToAdd.timingCount = 0;
            for (int i = 0; i < keyToAdd.from.length; i++) {
                if (keyToAdd.from[i] != -1 && keyToAdd.to[i] != -1) {
                    keyToAdd.timingCount++;
                }
            }
            do {
                keyToAdd.passcode = randomPasscode();
            } while (_keyDB.checkPasscodeExist(keyToAdd.passcode, keyToAdd.mac));
            // Use the first clock for adding new key. Modify adjacent clocks if needed.
            byte[] sClock = new byte[3];
            sClock[0] = (byte) (from[0] / 100);
            sClock[1] = (byte) (from[0] % 100);
            sClock[2] = 0;

            byte[] eClock = new byte[3];
            eClock[0] = (byte) (to[0] / 100);
            eClock[1] = (byte) (to[0] % 100);
            eClock[2] = 59;

            blePeri.sendData(addSmartKey(dataWithHex(keyToAdd.passcode), sClock, eClock));
        }

        /**
         * Changes the given userKey in place and keeps its existing passcode. isModifyTimes is set
         * to true so the final reply saves the key with modifyKeyWithMac. Slot i is sent with
         * caseId i+1.
         */
        public void bleModifyKeyTime(KeyDB.UserKey userKey, int[] from, int[] to) {
            isModifyTimes = true;
            keyToAdd = userKey;
            keyToAdd.from[0] = from[0];
            keyToAdd.from[1] = from[1];
            keyToAdd.from[2] = from[2];
            keyToAdd.to[0] = to[0];
            keyToAdd.to[1] = to[1];
            keyToAdd.to[2] = to[2];
            keyToAdd.processingIndex = 0;
            keyToAdd.timingCount = 0;
            for (int i = 0; i < keyToAdd.from.length; i++) {
                if (keyToAdd.from[i] != -1 && keyToAdd.to[i] != -1) {
                    keyToAdd.timingCount++;
                }
            }

            byte[] sClock = new byte[3];
            // Use the first clock for operation. Modify adjacent clocks if needed.
            sClock[0] = (byte) (from[0] / 100);
            sClock[1] = (byte) (from[0] % 100);
            sClock[2] = 0;

            byte[] eClock = new byte[3];
            eClock[0] = (byte) (to[0] / 100);
            eClock[1] = (byte) (to[0] % 100);
            eClock[2] = 59;

            // Timings are always sent starting from the first one
            blePeri.sendData(modifyKeyTime(dataWithHex(keyToAdd.passcode), sClock, eClock, (byte) 1));
        }

        /**
         * Only SecUser and SmartKeyUser keys send a frame. For any other type nothing is sent, but
         * keyToDelete is still replaced.
         */
        public void bleDeleteKey(KeyDB.UserKey userKey) {
            keyToDelete = new KeyDB.UserKey();
            keyToDelete.mac = userKey.mac;
            keyToDelete.passcode = userKey.passcode;
            if (userKey.type == SecUser) {
                blePeri.sendData(deleteSecUserWithCode(dataWithHex(userKey.passcode)));
            } else if (userKey.type == SmartKeyUser) {
                blePeri.sendData(deleteSmartUserWithCode(dataWithHex(userKey.passcode)));
            }
        }

        /**
         * from and to each need at least three bytes, as year, month and day. The reply,
         * getHistoryNumCMD, starts the record-by-record download.
         */
        public void bleGetHistory(byte[] from, byte[] to) {
            blePeri.sendData(getHistoryNumFromTime(from, to));
        }

        /**
         * The returned int is the same value the getMacCMD handler stores as the device type.
         */
        public int dbcheckKeyAlreadyExist(String mac) {
            return _keyDB.checkHandleAlreadyExist(mac);
        }

        public boolean dbCheckKeyNameAlreadyExist(String name) {
            return _keyDB.checkHandleNameAlreadyExist(name);
        }

        public boolean dbCheckUserExist(String name, String mac){
            return _keyDB.checkUserExist(name,mac);
        }

        public void dbAddKeyWithName(String name, String mac, int type, String passcode, int major, int minor, int revision) {
            _keyDB.addHandleWithName(name, mac, type, passcode, major, minor, revision);
        }

        public void dbRenameWithMac(String mac, String name) {
            _keyDB.updateHandleName(name, mac);
        }

        public void updateNormalHandle(String mac, boolean isNormalHandle) {
            _keyDB.updateNormalHandle(isNormalHandle, mac);
        }

        public void dbUpdateHandleExtraSecurity(boolean isExtraSecurity, String mac) {
            _keyDB.updateHandleExtraSecurity(isExtraSecurity, mac);
        }

        /**
         * Removes the handle together with every key and history row saved under its mac.
         */
        public void dbDeleteKeyWithMac(String mac) {
            _keyDB.deleteHandleWithMac(mac);
            _keyDB.deleteAllKeysWithMac(mac);
            _keyDB.clearHistoryWithMac(mac);
        }

        public void activateKey(String mac, String passcode){
            _keyDB.activateKey(mac, passcode);
        }

        public void hideKey(String mac, String passcode){
            _keyDB.hideKey(mac, passcode);
        }

        /**
         * The getMacCMD handler can reset this to null when no activity is counted as open, so
         * clients may need to set it again.
         */
        public void setDelegate(Delegate theDelegate) {
            mDelegate = theDelegate;
        }


    }

    /**
     * Every call is guarded by a null check on mDelegate. A boolean result is true when the
     * reply's status byte is 0, except for downloadHistoryResult, which is only ever called with
     * true.
     */
    public interface Delegate {
        void didConnectDevice(KeyDB.KeyDevice keyDevice);

        void alertMessage(String message);

        void notify(String message);

        void unlockRequestChanged();

        void didDisconnectDevice(KeyDB.KeyDevice device);

        void didRegisterSmartKey(boolean result);

        void didRegisterManager(boolean result);

        void didRegisterUser(boolean result);

        void calibrationResult(boolean result);

        void addUserKeyResult(boolean result);

        void modifyUserKeyResult(boolean result);

        void deleteKeyResult(boolean result);

        void pairSmartKeyResult(boolean result);

        void setNormalHandleResult(boolean result);

        void downloadHistoryResult(boolean result);
    }

    /**
     * Posted ten seconds after an extra-security connection raises the unlock request. It clears
     * the flag and tells the delegate, and a disconnect removes it first.
     */
    final Runnable unlockTimeout = new Runnable() {
        @Override
        public void run() {
            if (_currentDevice != null) {
                _currentDevice.isRequestingUnlock = 0;
            }
            if (mDelegate != null) {
                mDelegate.unlockRequestChanged();
            }
        }
    };
    /**
     * Reschedules itself every 1500 ms on both branches, so only bleHeartBeatTimerStop ends the
     * chain. Time is counted in 500 ms units. For example, with now at 2000 units, a last send at
     * 1998 gives a difference of 2 and sends the 0x79 frame, while 1999 skips it.
     */
    final Runnable heartBeat = new Runnable() {
        @Override
        public void run() {
            // Skip heartbeat while the service runs in background and the app is not in foreground
            if (!mBinder.isForeground && !mBinder.isKeepAlive && (_currentDevice == null || _currentDevice.isRequestingUnlock == 0)) {
                Log.i(TAG, "Skipping heartbeat due to app not in foreground...");
            } else {
                long nowTimestamp = System.currentTimeMillis() / 500;
                if (blePeri != null) {
                    // lastDataSentTimestamp is read in the same 500 ms units as nowTimestamp.
                    if (nowTimestamp - blePeri.lastDataSentTimestamp > 1) {
                        byte[] data = new byte[1];
                        data[0] = 0x79;
                        blePeri.sendData(data);
                    }
                }
            }
            heartBeatHandler.postDelayed(heartBeat, 1500);
        }
    };
    /**
     * The first run comes after 500 ms, and later runs every 1500 ms.
     */
    private void bleHeartBeatTimerStart() {
        Log.d(TAG, "bleHeartBeatTimerStart");
        heartBeatHandler.postDelayed(heartBeat, 500);
    }

    /**
     * removeCallbacks drops every pending post of heartBeat, which ends the chain.
     */
    private void bleHeartBeatTimerStop() {
        Log.d(TAG, "bleHeartBeatTimerStop");
        heartBeatHandler.removeCallbacks(heartBeat);
    }

    /**
     * Every outgoing frame is a fixed 20-byte buffer: the command in byte 0, then the
     * payload, then zero padding. The payload may be at most 19 bytes; a longer one returns null.
     * A null payload gives the command plus 19 zeros. For example, the 15-byte modifyKeyTime
     * payload fills bytes 1..15 and leaves bytes 16..19 zero.
     */
    private byte[] dataWithCmd(byte cmd, byte[] data) {
        byte[] result;
        if (data == null || data.length <= 19) {
            result = new byte[20];
            result[0] = cmd;
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    result[i + 1] = data[i];
                }
            }
        } else {
            Log.e(TAG, "dataWithCmd: Invalid data!");
            result = null;
        }
        return result;
    }

    /**
     * Dispatches on the command byte. In every reply that carries a status, byte 1 equal to 0
     * means success.
     */
    BLEPeripheral.WriteCallback managerDidReceiveData = new BLEPeripheral.WriteCallback() {
        @Override
        public void onWrite(byte[] data) {
            // This length check runs before any case indexes into the frame. minDataLength returns
            // 1 for unknown codes, so those pass and fall through the switch without effect.
            if (data == null || data.length == 0 || data.length < minDataLength(data[0])) {
                Log.e(TAG, "Received data too short");
                return;
            }
            // Only the command byte: the frames carry access codes.
            Log.d(TAG, "Received command:" + stringWithdata(Arrays.copyOf(data, 1)));
            // Constants such as getMacCMD, (byte)0xfc, are negative bytes, and they still match
            // because data[0] is a byte too.
            switch (data[0]) {
                case registerManagerCMD:
                    if (mDelegate != null) {
                        mDelegate.didRegisterManager(data[1] == 0);
                    }
                    break;
                case registerSecUserCMD:
                    Log.d(TAG, "registerSecUserCMD");
                    if (mDelegate != null) {
                        mDelegate.didRegisterUser(data[1] == 0);
                    }
                    break;
                case registerSmartKeyCMD:
                    Log.d(TAG, "registerSmartKeyCMD");
                    if (mDelegate != null) {
                        mDelegate.didRegisterSmartKey(data[1] == 0);
                    }
                    break;

                case adminCalibrationAckCMD:
                    Log.d(TAG, "adminCalibrationAckCMD");
                    if (mDelegate != null) {
                        mDelegate.calibrationResult(data[1] == 0);
                    }
                    break;
                case userCalibrationAckCMD:
                    Log.d(TAG, "userCalibrationAckCMD");
                    if (mDelegate != null) {
                        mDelegate.calibrationResult(data[1] == 0);
                    }
                    break;
                case smartkeyCalibrationAckCMD:
                    Log.d(TAG, "smartkeyCalibrationAckCMD");
                    if (mDelegate != null) {
                        mDelegate.calibrationResult(data[1] == 0);
                    }
                    break;
                // Both add replies share this path. On success it advances processingIndex, and if
                // a slot is left it sends that slot as modifyKeyTime and stops. With timingCount
                // 2, the first reply raises the index to 1 and sends slot 1 with caseId 2, whose
                // reply arrives as modifyKeyTimeCMD.
                case addUserKeyCMD:
                case addSmartKeyCMD:
                    Log.d(TAG, "addUserKeyCMD");
                    boolean isAddKeySuccess = (data[1] == 0);
                    if (isAddKeySuccess) {
                        // Send the next timing if there is one
                        keyToAdd.processingIndex += 1;
                        if (keyToAdd.processingIndex < keyToAdd.timingCount) {
                            int index = keyToAdd.processingIndex;
                            byte[] sClock = new byte[3];
                            sClock[0] = (byte) (keyToAdd.from[index] / 100);
                            sClock[1] = (byte) (keyToAdd.from[index] % 100);
                            sClock[2] = 0;

                            byte[] eClock = new byte[3];
                            eClock[0] = (byte) (keyToAdd.to[index] / 100);
                            eClock[1] = (byte) (keyToAdd.to[index] % 100);
                            eClock[2] = 59;

                            // Submit a timing to handle start from 1
                            blePeri.sendData(modifyKeyTime(dataWithHex(keyToAdd.passcode), sClock, eClock, (byte) (index + 1)));
                            break;
                        }
                    }
                    // Add user key commands finished
                    if (isAddKeySuccess) {
                        _keyDB.addUserKeyWithMac(keyToAdd);
                        keyToAdd = null;
                    }
                    // callback to notify BleService delegate that adding user key finished
                    if (mDelegate != null) {
                        mDelegate.addUserKeyResult(isAddKeySuccess);
                    }
                    break;
                case setNormalHandleCMD:
                    if (mDelegate != null) {
                        mDelegate.setNormalHandleResult(data[1] == 0);
                    }
                    break;
                case pairSmartKeyCMD:
                    boolean isPairSuccess = (data[1] == 0);
                    if (mDelegate != null) {
                        mDelegate.pairSmartKeyResult(isPairSuccess);
                    }
                    break;
                // Continues the slot chain for both edits and multi-slot adds. isModifyTimes, set
                // by the binder call that started the chain, picks how the key is saved and which
                // result callback runs.
                case modifyKeyTimeCMD:
                    Log.d(TAG, "modifyKeyTimeCMD: processingIndex=" + keyToAdd.processingIndex);
                    boolean isModifyTimeSuccess = (data[1] == 0);
                    if (isModifyTimeSuccess) {
                        // Send the next timing if there is one
                        keyToAdd.processingIndex += 1;
                        if (keyToAdd.processingIndex < keyToAdd.timingCount) {
                            int index = keyToAdd.processingIndex;
                            byte[] sClock = new byte[3];
                            sClock[0] = (byte) (keyToAdd.from[index] / 100);
                            sClock[1] = (byte) (keyToAdd.from[index] % 100);
                            sClock[2] = 0;

                            byte[] eClock = new byte[3];
                            eClock[0] = (byte) (keyToAdd.to[index] / 100);
                            eClock[1] = (byte) (keyToAdd.to[index] % 100);
                            eClock[2] = 59;

                            // Submit a timing to handle start from 1
                            blePeri.sendData(modifyKeyTime(dataWithHex(keyToAdd.passcode), sClock, eClock, (byte) (index + 1)));
                            break;
                        }
                    }
                    if (isModifyTimes) {
                        // Modify user key commands finished
                        if (isModifyTimeSuccess) {
                            _keyDB.modifyKeyWithMac(keyToAdd);
                            keyToAdd = null;
                        }
                        // callback to notify BleService delegate that modifying user key finished
                        if (mDelegate != null) {
                            mDelegate.modifyUserKeyResult(isModifyTimeSuccess);
                        }
                    } else {
                        // Add user key commands finished
                        if (isModifyTimeSuccess) {
                            _keyDB.addUserKeyWithMac(keyToAdd);
                            keyToAdd = null;
                        }
                        // callback to notify BleService delegate that adding user key finished
                        if (mDelegate != null) {
                            mDelegate.addUserKeyResult(isModifyTimeSuccess);
                        }
                    }
                    break;
                // Both replies are received but ignored.
                case getUserListNumCMD:
                    break;
                case getUserListCMD:
                    break;
                // Layout of a record: bytes 3 to 5 are year, month and day, with "20" put before
                // the year; bytes 6 to 8 are hh, mm and ss; bytes 9 to 16 are the 8-byte access
                // code, saved as 16 hex digits. Records are requested by 1-based index: with a
                // total of 3, indexes 1, 2 and 3 are fetched, and after record 3 the delegate is
                // told the download finished.
                case getHistoryCMD:
                    Log.d(TAG, "getHistoryCMD: handling " + getHistoryPtr + "/" + getHistoryTotal);
                    String date = String.format("20%02d-%02d-%02d", data[3], data[4], data[5]);
                    String time = String.format("%02d:%02d:%02d", data[6], data[7], data[8]);
                    byte[] accessCode = Arrays.copyOfRange(data, 9, 17);
                    String accessCodeString = stringWithdata(accessCode);
                    // Saved under the mac of the handle connected now, so a connection is
                    // required.
                    _keyDB.addHistory(_currentDevice.mac, accessCodeString, time, date);
                    if (getHistoryPtr < getHistoryTotal) {
                        getHistoryPtr++;
                        blePeri.sendData(getHistory(getHistoryPtr));
                    } else {
                        if (mDelegate != null) {
                            mDelegate.downloadHistoryResult(true);
                        }
                    }
                    break;
                // The reply carries no key, so the row to remove comes from keyToDelete, which
                // bleDeleteKey filled in.
                case deleteUserKeyCMD:
                case deleteSmartKeyCMD:
                    boolean isDeleteSuccess = (data[1] == 0);
                    if (isDeleteSuccess) {
                        _keyDB.deleteKey(keyToDelete.mac, keyToDelete.passcode);
                    }
                    if (mDelegate != null) {
                        mDelegate.deleteKeyResult(isDeleteSuccess);
                    }
                    break;
                case getHistoryNumCMD:
                    // Little-endian unsigned record count
                    getHistoryTotal = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
                    Log.d(TAG, "getHistoryNumCMD: getHistoryTotal:" + getHistoryTotal);
                    if (getHistoryTotal > 0) {
                        getHistoryPtr = 1;
                        blePeri.sendData(getHistory(getHistoryPtr));
                    } else {
                        if (mDelegate != null) {
                            mDelegate.downloadHistoryResult(true);
                        }
                    }
                    break;
                // A status of 0 means connected. Bytes 2 to 7 hold the handle mac and bytes 8 to
                // 10 its version. The delegate gets the device object before type, passcode and
                // version are filled in, but it holds the same reference, so it sees those fields
                // once they are set.
                case getMacCMD:
                    Log.d(TAG, "getMacCMD");
                    boolean isConnect = (data[1] == 0);
                    if (isConnect) {
                        _currentDevice = new KeyDB.KeyDevice();
                        _currentDevice.name = "RENDATIA";
                        byte[] mac = Arrays.copyOfRange(data, 2, 8);
                        _currentDevice.mac = stringWithdata(mac);
                        Log.d(TAG, "_currentDevice.mac:" + _currentDevice.mac);
                        bleHeartBeatTimerStart();
                        if (mDelegate != null) {
                            mDelegate.didConnectDevice(_currentDevice);
                        }
                        // A handle not saved in KeyDB gets whatever this returns, and if that
                        // matches none of the three type values, unlock() sends no frame.
                        _currentDevice.type = _keyDB.checkHandleAlreadyExist(_currentDevice.mac);
                        _currentDevice.passcode = _keyDB.getHandlePasscodeWithMac(_currentDevice.mac);
                        _currentDevice.extraSecurity = _keyDB.getHandleExtraSecurityWithMac(_currentDevice.mac);

                        // Stored as signed bytes taken directly from the frame.
                        _currentDevice.major = data[8];
                        _currentDevice.minor = data[9];
                        _currentDevice.revision = data[10];
                        // Only handles saved as Manager or SecUser get their stored version
                        // updated.
                        if (_currentDevice.type == Manager || _currentDevice.type == SecUser) {
                            _keyDB.updateHandleVersion(_currentDevice.major, _currentDevice.minor, _currentDevice.revision, _currentDevice.mac);
                        }
                        _currentDevice.isRequestingUnlock = 0;

                        if (!mBinder.isPairingSmartKey) {
                            // "activeActivities" is a count kept in the shared preferences. When
                            // it is zero the delegate is dropped and the service treats the app as
                            // in the background.
                            int numOfActivity = sharedPref.getInt("activeActivities", 0);
                            if (numOfActivity == 0) {
                                mDelegate = null;
                                mBinder.isForeground = false;
                                mBinder.isKeepAlive = false;
                            }
                            // Unlock unless the app is in foreground with door unlock switched off
                            if (mBinder.isAllowDoorUnlock || !mBinder.isForeground) {
                                // If handle is set for unlock after phone connected
                                if (_currentDevice.extraSecurity == 1) {
                                    // No unlock frame is sent on this path. The request stays
                                    // raised until unlock() or unlockTimeout clears it.
                                    _currentDevice.isRequestingUnlock = 1;
                                    if (mDelegate != null) {
                                        mDelegate.unlockRequestChanged();
                                    }
                                    unlockTimerHandler.postDelayed(unlockTimeout, 10000);

                                    // App in background: notify the user
                                    if (!mBinder.isForeground) {
                                        String name = _keyDB.getHandleNameWithMac(_currentDevice.mac);
                                        String someText = String.format(getString(R.string.connected_to_your_phone), name);
                                        // Send an notification for extra security
                                        createNotification(someText);


                                    }
                                }
                                // If handle is normal type
                                else {
                                    // A normal handle is unlocked at once. For a manager, the 6
                                    // mac bytes from this frame go into the unlock frame.
                                    unlock(mac);
                                }
                            }
                            // App is foreground and switch is off
                            else {
                                // If this is smart key or user's try to enter app, send a clientDisconnect
                                if (_currentDevice.type != Manager && !mBinder.isKeepAlive) {
                                    // The heartbeat stops before the disconnect frame is sent, so
                                    // no ping follows it.
                                    bleHeartBeatTimerStop();
                                    blePeri.sendData(clientDisconnect());
                                }
                                if (_currentDevice.type == Manager) {
                                    // With door unlock off, a manager connection still downloads
                                    // about a month of history.
                                    downloadHistory();
                                }
                            }

                        }
                    }
                    break;
                case handshakeCMD:
                    /*
                    Handshake from device to phone (received)
                    Phone replies with 0xFD 0x01 (sent)
                     */
                    Log.d(TAG, "handshakeCmd");

                    // Send back to device
                    byte[] datahandshake = new byte[]{(byte) 0xFD, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                    blePeri.sendData(datahandshake);
                    break;
                // The three unlock replies share this path. Byte 1 is the status, and byte 2 equal
                // to 1 raises a low-battery alert that uses the handle's saved name.
                case tempUserUnlockCMD:
                case secUserUnlockCMD:
                case managerUnlockCMD:
                    boolean isUnlock = (data[1] == 0);
                    if (isUnlock) {
                        // Play sound if sound is ON
                        if (mBinder.isSoundOn()) {
                            try {
                                if(ringtone!=null){
                                    ringtone.stop();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                ringtone.play();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        boolean isLowPower = (data[2] == 1);
                        if (isLowPower) {
                            String name = _keyDB.getHandleNameWithMac(_currentDevice.mac);
                            String msgFormat = getString(R.string.the_battery_of_handle_is_low_please_change_it_as_soon_as_possible);
                            String someText = String.format(msgFormat, name);
                            if (mDelegate != null) {
                                mDelegate.alertMessage(someText);
                            }
                        }
                        // The same disconnect rule as after a connection: non-manager connections
                        // close unless isKeepAlive is set.
                        if (_currentDevice.type != Manager && !mBinder.isKeepAlive) {
                            bleHeartBeatTimerStop();
                            blePeri.sendData(clientDisconnect());
                        }
                        // Manager
                        if (_currentDevice.type == Manager) {
                            downloadHistory();
                        }
                    } else {
                        // After a failed unlock, only a manager with isKeepAlive set sends an
                        // immediate ping; everything else does nothing.
                        if (_currentDevice.type == Manager) {
                            if (mBinder.isKeepAlive) {
                                byte[] pingData = new byte[1];
                                pingData[0] = 0x79;
                                blePeri.sendData(pingData);
                            }
                        }
                    }
                    break;
                case debugCMD:
                    Log.d(TAG, "debugCMD");
                    // Decodes bytes 1 through length-2 with the platform default charset, leaving
                    // out the last byte.
                    String debugMessage = new String(Arrays.copyOfRange(data, 1, data.length - 1)) + "\n";
                    Log.d(TAG, "debugMessage:" + debugMessage);
                    break;
            }
        }
    };

    /**
     * Minimum frame length for each reply code, including the command byte. It is checked before
     * any handler indexes into the frame. getHistoryCMD reads bytes 3..8 and copies 9..16, so it
     * needs 17. getMacCMD reads up to byte 10, so it needs 11. The count and unlock replies read
     * byte 2, so they need 3. The single-status replies read byte 1, so they need 2. Any new
     * handler that reads further into the frame must raise its entry here.
     */
    private static int minDataLength(byte cmd) {
        switch (cmd) {
            case getHistoryCMD:
                return 17;
            case getMacCMD:
                return 11;
            case getHistoryNumCMD:
            case tempUserUnlockCMD:
            case secUserUnlockCMD:
            case managerUnlockCMD:
                return 3;
            case registerManagerCMD:
            case registerSecUserCMD:
            case registerSmartKeyCMD:
            case adminCalibrationAckCMD:
            case userCalibrationAckCMD:
            case smartkeyCalibrationAckCMD:
            case addUserKeyCMD:
            case addSmartKeyCMD:
            case setNormalHandleCMD:
            case pairSmartKeyCMD:
            case modifyKeyTimeCMD:
            case deleteUserKeyCMD:
            case deleteSmartKeyCMD:
            case debugCMD:
                return 2;
            default:
                return 1;
        }
    }

    // BLE commends
    private byte[] clientDisconnect() {
        // The command byte alone, followed by 19 zero bytes.
        return dataWithCmd((byte) 0xFE, null);
    }

    /**
     * The 12-byte payload is yy, month, day, hour, minute and second from the phone clock, then
     * the 6 mac bytes. Calendar months start at 0, which is why 1 is added. mac must have at least
     * 6 bytes.
     */
    private byte[] managerUnlock(byte[] mac) {
        byte[] data = new byte[12];
        Calendar c = Calendar.getInstance();
        data[0] = (byte) (c.get(Calendar.YEAR) % 100);
        data[1] = (byte) (c.get(Calendar.MONTH) + 1);
        data[2] = (byte) (c.get(Calendar.DAY_OF_MONTH));
        data[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
        data[4] = (byte) c.get(Calendar.MINUTE);
        data[5] = (byte) c.get(Calendar.SECOND);
        for (int i = 0; i < 6; i++) {
            data[i + 6] = mac[i];
        }
        return dataWithCmd((byte) 0x03, data);
    }

    /**
     * Uses the same six timestamp bytes as managerUnlock, then the 8 code bytes, for 14 bytes in
     * all. code must have at least 8 bytes.
     */
    private byte[] secUserUnlockWithCode(byte[] code) {
        Log.d(TAG, "secUserUnlockWithCode");
        byte[] data = new byte[14];
        Calendar c = Calendar.getInstance();
        data[0] = (byte) (c.get(Calendar.YEAR) % 100);
        data[1] = (byte) (c.get(Calendar.MONTH) + 1);
        data[2] = (byte) (c.get(Calendar.DAY_OF_MONTH));
        data[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
        data[4] = (byte) c.get(Calendar.MINUTE);
        data[5] = (byte) c.get(Calendar.SECOND);
        for (int i = 0; i < 8; i++) {
            data[i + 6] = code[i];
        }
        return dataWithCmd((byte) 0x25, data);
    }

    /**
     * Has the same layout as the SecUser unlock frame; only the command byte differs.
     */
    private byte[] smartUserUnlockWithCode(byte[] code) {
        Log.d(TAG, "smartUserUnlockWithCode");
        byte[] data = new byte[14];
        Calendar c = Calendar.getInstance();
        data[0] = (byte) (c.get(Calendar.YEAR) % 100);
        data[1] = (byte) (c.get(Calendar.MONTH) + 1);
        data[2] = (byte) (c.get(Calendar.DAY_OF_MONTH));
        data[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
        data[4] = (byte) c.get(Calendar.MINUTE);
        data[5] = (byte) c.get(Calendar.SECOND);
        for (int i = 0; i < 8; i++) {
            data[i + 6] = code[i];
        }
        return dataWithCmd((byte) 0x45, data);
    }

    /**
     * Returns null unless code is 8 bytes and mac is 6. The payload is the code first, then the
     * mac.
     */
    private byte[] registerManagerWithCode(byte[] code, byte[] mac) {
        byte[] result;
        if (code.length != 8 || mac.length != 6) {
            Log.e(TAG, "Invalid register manager data");
            result = null;
        } else {
            byte[] data = new byte[14];
            for (int i = 0; i < code.length; i++) {
                data[i] = code[i];
            }
            for (int i = 0; i < mac.length; i++) {
                data[i + code.length] = mac[i];
            }
            result = dataWithCmd((byte) 0x01, data);
        }
        return result;
    }

    /**
     * The 8 code bytes make up the whole payload, and any other length returns null.
     */
    private byte[] registerUserWithCode(byte[] code) {
        byte[] result;
        if (code.length != 8) {
            Log.e(TAG, "Invalid register user data");
            result = null;
        } else {
            result = dataWithCmd((byte) 0x21, code);
        }
        return result;
    }

    /**
     * Both frames are built here, and their replies are ignored by managerDidReceiveData.
     */
    private byte[] getUsersNum() {
        return dataWithCmd((byte) 0x05, null);
    }

    private byte[] getUser(byte index) {
        byte[] data = new byte[1];
        data[0] = index;
        return dataWithCmd((byte) 0x07, data);
    }

    /**
     * Six bytes: the three date bytes of the start, then the three of the end.
     */
    private byte[] getHistoryNumFromTime(byte[] yymmddFrom, byte[] yymmddTo) {
        byte[] data = new byte[6];
        for (int i = 0; i < 3; i++) {
            data[i] = yymmddFrom[i];
        }
        for (int i = 0; i < 3; i++) {
            data[3 + i] = yymmddTo[i];
        }
        return dataWithCmd((byte) 0x09, data);
    }

    /**
     * Sends the 1-based record index as two little-endian bytes. For example, 300 becomes 0x2c and
     * 0x01.
     */
    private byte[] getHistory(int i) {
        byte[] result;
        if (i > 65536) {
            Log.e(TAG, "invalid get history data");
            result = null;
        } else {
            byte[] data = new byte[2];
            data[0] = (byte) i;
            data[1] = (byte) (i >> 8);
            result = dataWithCmd((byte) 0x0b, data);
        }
        return result;
    }

    /**
     * The 14-byte payload is the start clock (3 bytes), the end clock (3 bytes), then the code (8
     * bytes). Only the code length is checked.
     */
    private byte[] addUserKey(byte[] code, byte[] sClock, byte[] eClock) {
        byte[] result;
        if (code.length != 8) {
            Log.e(TAG, "invalid add user key data");
            result = null;
        } else {
            byte[] data = new byte[14];
            for (int i = 0; i < 3; i++) {
                data[i] = sClock[i];
            }
            for (int i = 0; i < 3; i++) {
                data[3 + i] = eClock[i];
            }
            for (int i = 0; i < 8; i++) {
                data[6 + i] = code[i];
            }
            result = dataWithCmd((byte) 0x0d, data);
        }
        return result;
    }

    /**
     * Same layout as addUserKey, under a different command byte.
     */
    private byte[] addSmartKey(byte[] code, byte[] sClock, byte[] eClock) {
        byte[] result;
        if (code.length != 8) {
            Log.e(TAG, "invalid add user key data");
            result = null;
        } else {
            byte[] data = new byte[14];
            for (int i = 0; i < 3; i++) {
                data[i] = sClock[i];
            }
            for (int i = 0; i < 3; i++) {
                data[3 + i] = eClock[i];
            }
            for (int i = 0; i < 8; i++) {
                data[6 + i] = code[i];
            }
            result = dataWithCmd((byte) 0x0f, data);
        }
        return result;
    }

    /**
     * The payload is the mac first, then the code. Both lengths are checked, as in registration.
     */
    private byte[] pairSmartKey(byte[] code, byte[] mac) {
        byte[] result;
        if (code.length != 8 || mac.length != 6) {
            Log.e(TAG, "Invalid register manager data");
            result = null;
        } else {
            byte[] data = new byte[14];
            for (int i = 0; i < mac.length; i++) {
                data[i] = mac[i];
            }
            for (int i = 0; i < code.length; i++) {
                data[i + mac.length] = code[i];
            }
            result = dataWithCmd((byte) 0x13, data);
        }
        return result;
    }

    /**
     * A single-byte payload. The binder sends 1 or 0.
     */
    private byte[] settingData(byte b) {
        byte[] data = new byte[1];
        data[0] = b;
        return dataWithCmd((byte) 0x11, data);
    }

    private byte[] adminCalibration() {
        return dataWithCmd((byte) 0x17, null);
    }

    private byte[] userCalibration() {
        return dataWithCmd((byte) 0x27, null);
    }

    /**
     * The 8 code bytes are the whole payload, and any other length returns null.
     */
    private byte[] smartkeyCalibration(byte[] code) {
        byte[] result;
        if (code.length != 8) {
            Log.e(TAG, "invalid code");
            result = null;
        } else {
            result = dataWithCmd((byte) 0x29, code);
        }
        return result;
    }

    /**
     * Both delete builders take the 8-byte code as the only payload and return null for any other
     * length.
     */
    private byte[] deleteSecUserWithCode(byte[] code) {
        byte[] result;
        if (code.length != 8) {
            Log.e(TAG, "invalid delete secUser data");
            result = null;
        } else {
            result = dataWithCmd((byte) 0x23, code);
        }
        return result;
    }

    private byte[] deleteSmartUserWithCode(byte[] code) {
        byte[] result;
        if (code.length != 8) {
            Log.e(TAG, "invalid delete smartUser data");
            result = null;
        } else {
            result = dataWithCmd((byte) 0x43, code);
        }
        return result;
    }

    /**
     * The 15-byte payload is the addUserKey layout plus caseId, the 1-based slot number: slot 0 is
     * sent as 1, and slot 2 as 3.
     */
    private byte[] modifyKeyTime(byte[] code, byte[] sClock, byte[] eClock, byte caseId) {
        byte[] result;
        if (code.length != 8) {
            Log.e(TAG, "modifyKeyTime: invalid code");
            result = null;
        } else {
            byte[] data = new byte[15];
            for (int i = 0; i < 3; i++) {
                data[i] = sClock[i];
            }
            for (int i = 0; i < 3; i++) {
                data[3 + i] = eClock[i];
            }
            for (int i = 0; i < 8; i++) {
                data[6 + i] = code[i];
            }
            data[14] = caseId;
            result = dataWithCmd((byte) 0x15, data);
        }
        return result;
    }

    private byte[] enterDfu() {
        return dataWithCmd((byte) 0xFF, null);
    }

    // Download history
    int getHistoryTotal = 0;
    /**
     * Shared by downloadHistory and the two history reply cases: the total comes from
     * getHistoryNumCMD and the pointer is the last index requested.
     */
    int getHistoryPtr = 0;

    /**
     * Asks for the history count over a window that ends today and starts one month back plus one
     * day: if today is the 15th, the window starts on the 16th of the previous month. Calendar.add
     * handles months of different lengths.
     */
    private void downloadHistory() {
        getHistoryTotal = 0;
        getHistoryPtr = 0;
        Calendar c = Calendar.getInstance();
        byte yearTo = (byte) (c.get(Calendar.YEAR) % 100);
        byte monthTo = (byte) (c.get(Calendar.MONTH) + 1);
        byte dateTo = (byte) (c.get(Calendar.DAY_OF_MONTH));
        byte[] to = new byte[]{yearTo, monthTo, dateTo};
        c.add(Calendar.MONTH, -1);
        c.add(Calendar.DAY_OF_MONTH, 1);
        byte yearFrom = (byte) (c.get(Calendar.YEAR) % 100);
        byte monthFrom = (byte) (c.get(Calendar.MONTH) + 1);
        byte dateFrom = (byte) (c.get(Calendar.DAY_OF_MONTH));
        byte[] from = new byte[]{yearFrom, monthFrom, dateFrom};
        Log.d(TAG, "getHistory: timeFrom=" + stringWithdata(from) + ", timeTo=" + stringWithdata(to));
        blePeri.sendData(getHistoryNumFromTime(from, to));
    }

    /**
     * Picks the frame by device type. For any other type nothing is sent, but the unlock request
     * is still cleared and the delegate is still told.
     */
    private void unlock(byte[] mac) {
        if (_currentDevice.type == Manager) {
            blePeri.sendData(managerUnlock(mac));
        } else if (_currentDevice.type == SecUser) {
            blePeri.sendData(secUserUnlockWithCode(dataWithHex(_currentDevice.passcode)));
        } else if (_currentDevice.type == SmartKeyUser) {
            blePeri.sendData(smartUserUnlockWithCode(dataWithHex(_currentDevice.passcode)));
        }

        _currentDevice.isRequestingUnlock = 0;
        if (mDelegate != null) {
            mDelegate.unlockRequestChanged();
        }
    }


    /**
     * Reads two hex digits per byte, so "0a" becomes 10. The input must have an even number of hex
     * digits. Character.digit returns -1 for a character that is not a hex digit.
     */
    private byte[] dataWithHex(String s) {
        Log.d(TAG, "dataWithHex");
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Writes each byte as two lowercase hex digits, so the byte -1 becomes "ff". This is how macs
     * and access codes are saved in KeyDB.
     */
    private String stringWithdata(byte[] data) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : data) {
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }
    /**
     * Kept after each successful unlock so the next one can stop it before playing again.
     */
    Ringtone ringtone;
}
