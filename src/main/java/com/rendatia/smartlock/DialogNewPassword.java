/*
 * Shows a dialog where a new four-character password is typed twice, with one dot image per typed
 * character. The yes button is enabled only when both entries match. Each field's TextWatcher
 * updates its own four dots, moves focus between the fields and calls checkPassword after every
 * change. getPassword returns the first entry. Button listeners must be set before the dialog is
 * first shown, because onCreate attaches them.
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

public class DialogNewPassword extends Dialog {
    private Button yes;
    private Button no;
    /**
     * key1 to key4 show the characters typed in password1 and key5 to key8 those in password2, one
     * image per character.
     */
    private ImageView key1;
    private ImageView key2;
    private ImageView key3;
    private ImageView key4;
    private ImageView key5;
    private ImageView key6;
    private ImageView key7;
    private ImageView key8;
    private EditText password1;
    private EditText password2;
    private Activity activity;

    private View.OnClickListener mPositiveButtonListener;
    private View.OnClickListener mNegativeButtonListener;

    public DialogNewPassword(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setPositiveButton(View.OnClickListener listener) {
        this.mPositiveButtonListener = listener;
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        this.mNegativeButtonListener = listener;
    }

    /**
     * Returns the first field only; whenever yes is enabled it equals the second.
     */
    public String getPassword() {
        return password1.getText().toString();
    }

    /**
     * Yes is enabled only for exactly four characters that equal the second field. For example
     * 1234 and 1234 enable it, while 1234 and 123, or a five-character match, leave it disabled.
     */
    private void checkPassword() {
        if (password1.getText().length() == 4 &&
                password1.getText().toString().equals(password2.getText().toString())) {
            yes.setEnabled(true);
        } else {
            yes.setEnabled(false);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_new_password);
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);
        password1 = (EditText) findViewById(R.id.password1);
        password2 = (EditText) findViewById(R.id.password2);
        key1 = (ImageView) findViewById(R.id.imageViewKey1);
        key2 = (ImageView) findViewById(R.id.imageViewKey2);
        key3 = (ImageView) findViewById(R.id.imageViewKey3);
        key4 = (ImageView) findViewById(R.id.imageViewKey4);
        key5 = (ImageView) findViewById(R.id.imageViewKey5);
        key6 = (ImageView) findViewById(R.id.imageViewKey6);
        key7 = (ImageView) findViewById(R.id.imageViewKey7);
        key8 = (ImageView) findViewById(R.id.imageViewKey8);
        // All dots start hidden since both fields are empty when created.
        key1.setVisibility(View.INVISIBLE);
        key2.setVisibility(View.INVISIBLE);
        key3.setVisibility(View.INVISIBLE);
        key4.setVisibility(View.INVISIBLE);
        key5.setVisibility(View.INVISIBLE);
        key6.setVisibility(View.INVISIBLE);
        key7.setVisibility(View.INVISIBLE);
        key8.setVisibility(View.INVISIBLE);

        password1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();

                // Each dot is visible once the length reaches its position, so length 2 shows key1
                // and key2 only.
                key1.setVisibility(len >= 1 ? View.VISIBLE : View.INVISIBLE);
                key2.setVisibility(len >= 2 ? View.VISIBLE : View.INVISIBLE);
                key3.setVisibility(len >= 3 ? View.VISIBLE : View.INVISIBLE);
                key4.setVisibility(len >= 4 ? View.VISIBLE : View.INVISIBLE);

                // Reaching four characters moves input to the confirmation field.
                if (len >= 4) {
                    password2.requestFocus();
                }

                checkPassword();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        password2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();

                key5.setVisibility(len >= 1 ? View.VISIBLE : View.INVISIBLE);
                key6.setVisibility(len >= 2 ? View.VISIBLE : View.INVISIBLE);
                key7.setVisibility(len >= 3 ? View.VISIBLE : View.INVISIBLE);
                key8.setVisibility(len >= 4 ? View.VISIBLE : View.INVISIBLE);

                // Emptying the confirmation field, for example by deleting its last remaining
                // character, returns focus to the first field.
                if (len == 0) {
                    password1.requestFocus();
                }

                // Rechecks after edits to either field, since either can break or restore the
                // match.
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

        // Starts disabled because both fields are empty; the watchers then keep it in step.
        yes.setEnabled(false);
        password1.requestFocus();

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }
}
