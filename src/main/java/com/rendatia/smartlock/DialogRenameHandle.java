/*
 * Shows a title-less dialog with a text field filled with the given name and two buttons that run
 * whatever click listeners the caller set. The caller reads the edited text back through getName.
 * The dialog never closes itself: a button with no listener does nothing, so closing is up to the
 * listeners.
 */
package com.rendatia.smartlock;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for a new handle name, starting from the current one. Listeners are read only in onCreate,
 * which runs on the first show(), so set them before showing.
 */
public class DialogRenameHandle extends Dialog {

    private Button yes, no;
    private EditText nameText;
    private String name;
    private View.OnClickListener mPositiveButtonListener;
    private View.OnClickListener mNegativeButtonListener;

    public DialogRenameHandle(Activity activity, String name) {
        super(activity);
        this.name = name;
    }

    public void setPositiveButton(View.OnClickListener listener) {
        mPositiveButtonListener = listener;
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        mNegativeButtonListener = listener;
    }

    /**
     * Works only after the first show() has run onCreate; before that nameText is null and this
     * throws a NullPointerException.
     */
    public String getName() {
        return nameText.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename_handle);
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);
        nameText = (EditText) findViewById(R.id.name);

        if (mPositiveButtonListener != null) {
            yes.setOnClickListener(mPositiveButtonListener);
        }
        if (mNegativeButtonListener != null) {
            no.setOnClickListener(mNegativeButtonListener);
        }

        nameText.setText(name);
        // Colour 0 is fully transparent, so only the layout's views are drawn, without the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
}
