/*
 * Shows a settings screen with sound and password switches, a change-password entry, a language
 * picker and an exit row, and reports an exit or a language change to the activity that started it
 * through the result intent. Password state lives behind BaseActivity's getPassword, setPassword
 * and removePassword. Every password change goes through a dialog and ends with
 * updateUIForPassword, which derives the switch and the change row from whether the stored
 * password is empty. Because setting the switch from code fires its listener, the static flag
 * marks those resets so that togglePassword runs only for user taps. Sound state is read from and
 * written to myBinder, and a picked language updates the locale, is saved and closes the screen.
 */
package com.rendatia.smartlock;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingActivity extends BaseActivity implements DialogLanguage.Callback
{
    RelativeLayout changePassword;
    Switch switchPassword;
    TextView toolbarTitle;
    TextView tvChangePassword;
    TextView tvLanguage;
    /**
     * Held as a field because languageSelected, called back by the dialog, must dismiss the same
     * instance that changeLanguage opened.
     */
    DialogLanguage dialog;

    // Set when the password switch is reset by code, so its listener does not react
    static boolean isSystemTogglePasswordSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this screen in portrait whatever the device orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_setting);
        setSupportActionBar(toolbar);
        // Enabling home-as-up makes taps on the navigation icon arrive in onOptionsItemSelected as
        // android.R.id.home; the built-in title is hidden because the toolbar's own TextView shows
        // it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Must be looked up before setTitle on the next line, since onTitleChanged writes the
        // title into this view.
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setTitle(R.string.title_activity_setting);

        RelativeLayout exit = (RelativeLayout) findViewById(R.id.relativeLayoutExit);
        exit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Finishing with RESULT_OK and an "exit" extra of true is how this row signals the
                // starting activity; leaving through back sets no such extra.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("exit", true);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        changePassword = (RelativeLayout) findViewById(R.id.relativeLayoutChangePassword);
        tvChangePassword = (TextView) findViewById(R.id.tvChangePassword);
        tvLanguage = (TextView) findViewById(R.id.tvLanguage);

        // The click is attached to the text, not to the row whose enabled state
        // updateUIForPassword sets, so changePassword itself checks that a password exists.
        tvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        tvLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLanguage();
            }
        });

        Switch switchSound = (Switch) findViewById(R.id.switchSound);
        // Set before the listener is attached, so this initial value does not call enableSound.
        switchSound.setChecked(myBinder.isSoundOn());
        switchSound.setOnCheckedChangeListener(
                new Switch.OnCheckedChangeListener() {
                    public void onCheckedChanged( CompoundButton buttonView,
                                                  boolean isChecked) {
                        myBinder.enableSound(isChecked);
                        // Puts the switch back to whatever the binder reports after the change, so
                        // it shows the real sound state even if enableSound did not apply the
                        // requested value.
                        buttonView.setChecked(myBinder.isSoundOn());
                    }
                });

        switchPassword = (Switch) findViewById(R.id.switchPassword);
        // An empty stored password means protection is off; this runs before the listener is
        // attached, so it does not start a toggle.
        if(!"".equals(getPassword()))
            switchPassword.setChecked(true);
        else
            switchPassword.setChecked(false);
        switchPassword.setOnCheckedChangeListener(
                new Switch.OnCheckedChangeListener() {
                    public void onCheckedChanged( CompoundButton buttonView,
                                                  boolean isChecked) {
                        if(!isSystemTogglePasswordSwitch)
                        {
                            togglePassword();
                        }
                        // Cleared after every callback, so one reset from code suppresses exactly
                        // one toggle.
                        isSystemTogglePasswordSwitch = false;
                    }
                });

        // Also sets the change row's enabled state and text colour, which the switch lines above
        // do not.
        updateUIForPassword();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every return to the foreground, not only after creation.
        passwordProtect(this);
    }

    /**
     * Calling setChecked here fires the switch listener whenever the value actually changes, which
     * is why callers that reset the switch set the flag first.
     */
    private void updateUIForPassword()
    {
        if(!"".equals(getPassword()))
        {
            changePassword.setEnabled(true);
            switchPassword.setChecked(true);
            tvChangePassword.setTextColor(getResources().getColor(android.R.color.black));
        } else {
            changePassword.setEnabled(false);
            switchPassword.setChecked(false);
            tvChangePassword.setTextColor(getResources().getColor(R.color.theme_gray));
        }
    }

    /**
     * Called after the user flips the switch. With a password stored, the flip was to off, so the
     * current password is asked for before removal, and a wrong entry keeps the dialog open with a
     * hint. With none stored and the switch now on, a new password is asked for.
     */
    private void togglePassword()
    {
        if(!"".equals(getPassword()))
        {
            final DialogPassword dialog = new DialogPassword(this);
            dialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String password = dialog.getPassword();

                    if(password.equals(BaseActivity.getPassword()))
                    {
                        removePassword();
                        dialog.dismiss();
                        updateUIForPassword();
                    }
                    else
                    {
                        dialog.restartInput();
                        dialog.setHint(R.string.incorrect_password);
                    }
                }
            });
            dialog.setNegativeButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Cancelling restores the switch to on through updateUIForPassword; the flag
                    // keeps that restore from asking for the password again.
                    isSystemTogglePasswordSwitch = true;
                    updateUIForPassword();
                    dialog.dismiss();
                }
            });
            // Only its buttons close it, so the switch always follows the answer.
            dialog.setCancelable(false);
            dialog.show();
        } else if(switchPassword.isChecked()) {
            setPassword();
        }
    }

    /**
     * Does nothing when no password is stored; otherwise the entered password must match the
     * stored one before setPassword opens the new-password dialog.
     */
    private void changePassword()
    {
        if(!"".equals(BaseActivity.getPassword()))
        {
            final DialogPassword dialog = new DialogPassword(this);
            dialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String password = dialog.getPassword();

                    if(password.equals(BaseActivity.getPassword()))
                    {
                        // Dismissed first so only the new-password dialog remains on screen.
                        dialog.dismiss();
                        setPassword();
                    }
                    else
                    {
                        dialog.restartInput();
                        dialog.setHint(R.string.incorrect_password);
                    }
                }
            });
            dialog.setNegativeButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Shared by the switch path (switched on with no password yet) and the change path (old
     * password already verified). Saving stores the entry and refreshes the UI. For example,
     * switching on with no password and then saving leaves the switch on and enables the change
     * row.
     */
    private void setPassword()
    {
        final DialogNewPassword dialog = new DialogNewPassword(this);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = dialog.getPassword();
                BaseActivity.setPassword(password);
                updateUIForPassword();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The user switched on but cancelled, so the reset to off must not start another
                // toggle. From change password the switch stays on and no reset comes.
                isSystemTogglePasswordSwitch = "".equals(BaseActivity.getPassword());
                updateUIForPassword();
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void changeLanguage() {
        // Each entry pairs the name written in its own language with the code later handed to
        // setLocale and setLanguage.
        List<DialogLanguage.Language> languages = new ArrayList<>();
        DialogLanguage.Language lang = new DialogLanguage.Language();
        lang.name = "English";
        lang.code = "en";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "اللغة العربية";
        lang.code = "ar";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "Nederlands";
        lang.code = "nl";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "Français";
        lang.code = "fr";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "Deutsch";
        lang.code = "de";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "עברית";
        // Hebrew uses "iw", the code Java's Locale has long used for that language.
        lang.code = "iw";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "Italiano";
        lang.code = "it";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "Polski";
        lang.code = "pl";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "Português";
        lang.code = "pt";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "Español";
        lang.code = "es";
        languages.add(lang);
        lang = new DialogLanguage.Language();
        lang.name = "Türkçe";
        lang.code = "tr";
        languages.add(lang);

        // Passing this as the callback routes a pick to languageSelected; both buttons only close
        // the dialog.
        dialog = new DialogLanguage(this, this, languages);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets the JVM default locale and pushes a configuration holding only that locale into the
     * base context's, the application's and this activity's resources, so strings loaded through
     * any of these use the new language. It then finishes with a "languageUpdated" extra for the
     * starting activity.
     */
    private void setLocale(String localeCode){
        Log.d("SettingActivity", "setLocale: " + localeCode);
        Locale locale = new Locale(localeCode);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        Intent resultIntent = new Intent();
        resultIntent.putExtra("languageUpdated", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void languageSelected(DialogLanguage.Language lang) {
        Log.d("Quentin", lang.name);
        dialog.dismiss();
        // Read from the system resources, which keep the device language even after the app's own
        // configuration changes, and recorded before setLocale changes anything.
        String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        BaseActivity.setLastSystemLanguage(systemLanguage);
        setLocale(lang.code);
        // Still runs after setLocale calls finish, since finish only schedules the end of the
        // activity.
        setLanguage(lang.code);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going back this way sets no result extras, unlike the exit row and a language
                // change.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Guards title changes that arrive before onCreate has looked up the toolbar TextView.
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }
}
