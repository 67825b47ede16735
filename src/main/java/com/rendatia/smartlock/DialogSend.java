/*
 * Shows a titleless dialog with a message and two buttons whose click handlers come from the
 * caller. The constructor keeps the text and the setters keep the listeners. onCreate applies all
 * of them once the layout is inflated, so listeners must be set before the dialog is first shown.
 * A button given no listener does nothing when clicked.
 */
package com.rendatia.smartlock;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogSend extends Dialog {

    private Button yes, no;
	private Activity activity;
	private TextView textView;
	private String text;
    private View.OnClickListener mPositiveButtonListener;
	private View.OnClickListener mNegativeButtonListener;

	public DialogSend(Activity activity, String text) {
		super(activity);
		this.activity = activity;
		this.text = text;
	}
	
	public void setPositiveButton(View.OnClickListener listener) {
		mPositiveButtonListener = listener;
	}
	
	public void setNegativeButtonListener(View.OnClickListener listener) {
		mNegativeButtonListener = listener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature is requested before setContentView because window features cannot be
		// changed after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_send);
		yes = (Button) findViewById(R.id.btn_yes);
		no = (Button) findViewById(R.id.btn_no);
		textView = (TextView) findViewById(R.id.text);

		if(mPositiveButtonListener != null) {
            yes.setOnClickListener(mPositiveButtonListener);
        }
		if(mNegativeButtonListener != null) {
            no.setOnClickListener(mNegativeButtonListener);
        }
		
		textView.setText(text);
		// A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}
}
