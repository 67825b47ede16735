/*
 * Shows a dialog that takes a four-character password, mirrors the typed length with four dot
 * images and enables the yes button only at exactly four characters. A hint line can carry a
 * message, and any edit of the field clears it. Button listeners must be set before the dialog is
 * first shown. setHint and restartInput work only after onCreate has found the views.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogPassword extends Dialog {
    private Button yes;
    private Button no;
    private ImageView key1;
    private ImageView key2;
    private ImageView key3;
    private ImageView key4;
    private EditText password;
    private TextView hint;
    private Activity activity;

    private View.OnClickListener mPositiveButtonListener;
    private View.OnClickListener mNegativeButtonListener;

    public DialogPassword(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setPositiveButton(View.OnClickListener listener) {
        this.mPositiveButtonListener = listener;
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        this.mNegativeButtonListener = listener;
    }

    public String getPassword() {
        return password.getText().toString();
    }

    public void setHint(String hint) {
        this.hint.setText(hint);
    }

    /**
     * Passes the value to TextView.setText(int), so it must be a string resource id.
     */
    public void setHint(int hint) {
        this.hint.setText(hint);
    }

    /**
     * Clearing the text fires the watcher, which hides the dots, disables yes and clears the hint.
     * When showing a message for a retry, call this before setHint.
     */
    public void restartInput() {
        password.setText("");
        password.requestFocus();
    }

    private void checkPassword() {
        // Exactly four characters enable yes; fewer or more disable it.
        if (password.getText().length() == 4) {
            yes.setEnabled(true);
        } else {
            yes.setEnabled(false);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_password);
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);
        password = (EditText) findViewById(R.id.password);
        hint = (TextView) findViewById(R.id.hint);
        key1 = (ImageView) findViewById(R.id.imageViewKey1);
        key2 = (ImageView) findViewById(R.id.imageViewKey2);
        key3 = (ImageView) findViewById(R.id.imageViewKey3);
        key4 = (ImageView) findViewById(R.id.imageViewKey4);
        key1.setVisibility(View.INVISIBLE);
        key2.setVisibility(View.INVISIBLE);
        key3.setVisibility(View.INVISIBLE);
        key4.setVisibility(View.INVISIBLE);

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change, even a deletion, removes the current hint.
                setHint("");

                int len = s.length();

                // Dot n is visible once n characters are typed, e.g. length 3 shows key1 to key3.
                key1.setVisibility(len >= 1 ? View.VISIBLE : View.INVISIBLE);
                key2.setVisibility(len >= 2 ? View.VISIBLE : View.INVISIBLE);
                key3.setVisibility(len >= 3 ? View.VISIBLE : View.INVISIBLE);
                key4.setVisibility(len >= 4 ? View.VISIBLE : View.INVISIBLE);

                checkPassword();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (mPositiveButtonListener != null) {
            yes.setOnClickListener(mPositiveButtonListener);
        }
        if (mNegativeButtonListener != null) {
            no.setOnClickListener(mNegativeButtonListener);
        }

        // Starts with an empty hint, no dots and yes disabled, matching the empty field.
        setHint("");
        yes.setEnabled(false);
        password.requestFocus();

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }
}
