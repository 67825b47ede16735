package com.rendatia.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * The part every screen shares: the "STORE" preferences (password, chosen language, count of live
 * screens), the password cover and do-nothing defaults for the BleService.Delegate callbacks, so a
 * screen overrides only the ones it needs.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Static so the static password and language helpers can reach it. Set in onCreate.
     */
    protected static SharedPreferences sharedPref;
    /**
     * Bound by MainActivity; SettingActivity reads it.
     */
    protected static BleService.MyBinder myBinder;

    // True while the system's enable-Bluetooth prompt is open; no password cover is shown then.
    static boolean isRequestingBluetooth = false;
    // True once the password has been typed right, until MainActivity clears it.
    static boolean isPasswordPassed = false;
    // The last cover shown: a screen that resumes under its own cover gets no second one.
    private static Dialog cover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getSharedPreferences("STORE", Context.MODE_PRIVATE);

        // BleService reads 0 as "no screen alive".
        int numOfActivity = sharedPref.getInt("activeActivities", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("activeActivities", numOfActivity + 1);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        int numOfActivity = sharedPref.getInt("activeActivities", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("activeActivities", numOfActivity - 1);
        editor.apply();
    }

    /**
     * The language the user chose, unless none was chosen or the phone's language has changed
     * since: then the phone's language.
     */
    public String getLanguage() {
        String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        String language = sharedPref.getString("language", "");
        String lastSystemLanguage = sharedPref.getString("lastSystemLanguage", "");
        if ("".equals(language) || !systemLanguage.equals(lastSystemLanguage)) {
            return systemLanguage;
        }
        return language;
    }

    public void setLanguage(String language) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("language", language);
        editor.apply();
    }

    /**
     * The phone's language at the time the user chose one.
     */
    public static void setLastSystemLanguage(String language) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lastSystemLanguage", language);
        editor.apply();
    }

    /**
     * "" when no password is set.
     */
    public static String getPassword() {
        return sharedPref.getString("password", "");
    }

    public static void setPassword(String password) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("password", password);
        editor.apply();
    }

    public static void removePassword() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("password");
        editor.apply();
    }

    /**
     * With a password set, not yet typed and no Bluetooth prompt open, covers the screen until the
     * right four digits are typed.
     */
    public static void passwordProtect(Activity activity) {
        if (!"".equals(getPassword()) && !isPasswordPassed && !isRequestingBluetooth
                && (cover == null || !cover.isShowing() || cover.getOwnerActivity() != activity)) {
            final DialogPasswordProtect dialog = new DialogPasswordProtect(activity);
            dialog.setOwnerActivity(activity);
            cover = dialog;
            dialog.setDelegate(new DialogPasswordProtect.Delegate() {
                @Override
                public void passwordReady(String password) {
                    if (password.equals(getPassword())) {
                        isPasswordPassed = true;
                        dialog.dismiss();
                    } else {
                        dialog.restartInput();
                        dialog.setHint(R.string.incorrect_password);
                    }
                }
            });
            // Back does not close it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    // BleService.Delegate callbacks a screen does not override do nothing, except alertMessage.

    public void didConnectDevice(KeyDB.KeyDevice keyDevice) {
    }

    public void alertMessage(final String message) {
        Log.d(TAG, "alertMessage: " + message);
        // The service calls this from a Bluetooth thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.create().show();
            }
        });
    }

    public void notify(String message) {
    }

    public void unlockRequestChanged() {
    }

    public void didDisconnectDevice(KeyDB.KeyDevice device) {
    }

    public void didRegisterSmartKey(boolean result) {
    }

    public void didRegisterManager(boolean result) {
    }

    public void didRegisterUser(boolean result) {
    }

    public void calibrationResult(boolean result) {
    }

    public void addUserKeyResult(boolean result) {
    }

    public void modifyUserKeyResult(boolean result) {
    }

    public void deleteKeyResult(boolean result) {
    }

    public void pairSmartKeyResult(boolean result) {
    }

    public void setNormalHandleResult(boolean result) {
    }

    public void downloadHistoryResult(boolean result) {
    }
}
