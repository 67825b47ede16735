/*
 * Shows a full-screen password screen with no buttons. It fills four dot images as characters are
 * typed and reports the entry to a Delegate as soon as it reaches four characters. Any edit clears
 * the hint line, so to show an error after a wrong entry a caller should call restartInput first
 * and setHint after. setHint and restartInput need the views that onCreate finds.
 */
package com.rendatia.smartlock;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogPasswordProtect extends Dialog {
    private ImageView key1;
    private ImageView key2;
    private ImageView key3;
    private ImageView key4;
    private EditText password;
    private TextView hint;
    private Activity activity;
    private Delegate mDelegate;

    public DialogPasswordProtect(Activity activity) {
        // The black fullscreen theme without a title bar makes the dialog cover the whole screen.
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
    }

    public String getPassword() {
        return password.getText().toString();
    }

    public void setHint(String hint) {
        this.hint.setText(hint);
    }

    public void setHint(int hint) {
        // Resolves the resource id through the activity, then shows the text.
        this.hint.setText(activity.getString(hint));
    }

    public void restartInput() {
        // Emptying the field fires the watcher, which clears every dot and the hint.
        password.setText("");
        password.requestFocus();
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_password_protect);
        password = (EditText) findViewById(R.id.password);
        hint = (TextView) findViewById(R.id.hint);
        key1 = (ImageView) findViewById(R.id.key1);
        key2 = (ImageView) findViewById(R.id.key2);
        key3 = (ImageView) findViewById(R.id.key3);
        key4 = (ImageView) findViewById(R.id.key4);
        // Dots start empty. Each is then filled with the password_point image or cleared, rather
        // than hidden.
        key1.setImageDrawable(null);
        key2.setImageDrawable(null);
        key3.setImageDrawable(null);
        key4.setImageDrawable(null);

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setHint("");

                int len = s.length();

                // Position n is filled while the length is at least n, so length 2 fills key1 and
                // key2.
                if (len >= 1) {
                    key1.setImageResource(R.drawable.password_point);
                } else {
                    key1.setImageDrawable(null);
                }

                if (len >= 2) {
                    key2.setImageResource(R.drawable.password_point);
                } else {
                    key2.setImageDrawable(null);
                }

                if (len >= 3) {
                    key3.setImageResource(R.drawable.password_point);
                } else {
                    key3.setImageDrawable(null);
                }

                if (len >= 4) {
                    key4.setImageResource(R.drawable.password_point);
                } else {
                    key4.setImageDrawable(null);
                }

                // Notify as soon as all four digits are entered
                if (len == 4 && mDelegate != null) {
                    // Fires each time the length becomes four, so deleting a character and typing
                    // another reports again. Without a delegate nothing happens.
                    mDelegate.passwordReady(getPassword());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setHint("");
        password.requestFocus();

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Receives the four-character entry; the dialog itself does not check it.
     */
    public interface Delegate {
        void passwordReady(String password);
    }
}
