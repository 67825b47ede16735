/*
 * Collects a key name and up to three daily time windows in a custom dialog. Times are held as
 * hour*100+minute integers in sClock for starts and eClock for ends, with -1 marking an unset
 * slot; window one starts as 00:00 to 23:59 and the other two are unset. Tapping any of the six
 * time fields records it in tvSelected and opens TimePickerFragment. Its onTimeSet writes the
 * picked time into the matching slot and calls updateClockView, which redraws the field, recolours
 * the windows and enables or disables the confirm button. The caller sets the button listeners
 * before showing the dialog, then reads the name and both arrays and can check the name with
 * isInputCorrect.
 */
package com.rendatia.smartlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class DialogCreateKey extends Dialog {

    private View.OnClickListener mNegativeButtonListener;
    private View.OnClickListener mPositiveButtonListener;

    private Button no, yes;
    private EditText name;
    private TextView from1, from2, from3, to1, to2, to3;

    private String keyName="";
    /**
     * Index i of sClock and eClock together form window i, stored as HHMM: for example 930 means
     * 09:30 and 2359 means 23:59.
     */
    private int[] sClock={0,-1,-1};
    private int[] eClock={2359,-1,-1};

    private Activity activity;
    private FragmentManager fm;
    private TextView tvSelected;

    /**
     * Lets the anonymous click listener pass this dialog, since inside the listener "this" means
     * the listener itself.
     */
    private DialogCreateKey self = this;

    public DialogCreateKey(Activity activity, FragmentManager fm, String keyName) {
        super(activity);

        this.activity = activity;
        this.fm = fm;
        this.keyName = keyName;
    }

    /**
     * Both button listeners are attached only in onCreate, so they must be set before the dialog
     * is first shown.
     */
    public void setPositiveButton(View.OnClickListener listener) {
        mPositiveButtonListener = listener;
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        mNegativeButtonListener = listener;
    }

    /**
     * Returns the live array rather than a copy, so later picks change what the caller holds.
     */
    public int[] getClockFrom() {
        return sClock;
    }

    public int[] getClockTo() {
        return eClock;
    }

    /**
     * Reads the edit field, so it can only be used after onCreate has inflated the layout.
     */
    public String getName() {
        return name.getText().toString();
    }

    /**
     * Writes the time to tv as HH:MM (930 gives "09:30"), then rechecks all three windows, not
     * just the edited one. A window is invalid if only one end is set or if its start is after its
     * end, and the second case also turns both fields red. For example, start 800 with end still
     * -1 fails both tests and shows red, while start -1 with end 1700 fails only the first, so it
     * stays black but still disables the button.
     */
    private void updateClockView(TextView tv, int clock) {
        tv.setText(String.format("%02d:%02d", clock/100, clock%100));

        boolean isTimeValid = true;
        for (int i=0; i<3; i++) {
            if (sClock[i] == -1 && eClock[i] != -1) {
                isTimeValid = false;
            } else if (sClock[i] != -1 && eClock[i] == -1) {
                isTimeValid = false;
            }

            if (sClock[i] > eClock[i]) {
                isTimeValid = false;

                if (i == 0) {
                    from1.setTextColor(Color.RED);
                    to1.setTextColor(Color.RED);
                } else if (i == 1) {
                    from2.setTextColor(Color.RED);
                    to2.setTextColor(Color.RED);
                } else if (i == 2) {
                    from3.setTextColor(Color.RED);
                    to3.setTextColor(Color.RED);
                }
            }

            // Black is restored for each window whose start is not after its end, whatever the
            // windows before it.
            if (sClock[i] <= eClock[i]) {
                if (i == 0) {
                    from1.setTextColor(Color.BLACK);
                    to1.setTextColor(Color.BLACK);
                } else if (i == 1) {
                    from2.setTextColor(Color.BLACK);
                    to2.setTextColor(Color.BLACK);
                } else if (i == 2) {
                    from3.setTextColor(Color.BLACK);
                    to3.setTextColor(Color.BLACK);
                }
            }
        }

        // Confirm is enabled only when every window is either fully unset or fully set with its
        // start not after its end.
        yes.setEnabled(isTimeValid);
    }

    /**
     * Inverse of the format above: "09:30" splits into 9 and 30 and gives 930. Text without a
     * colon gives -1, which the picker treats as an unset field; a part that is not a number makes
     * Integer.valueOf throw.
     */
    private static int getTime(TextView tv) {
        String[] ret = tv.getText().toString().split(":", 2);
        if (ret.length == 2) {
            return Integer.valueOf(ret[0]) * 100 + Integer.valueOf(ret[1]);
        }
        return -1;
    }

    /**
     * Rejects a blank name and the reserved name admin in any letter case, such as "Admin", each
     * with its own alert, and returns true only when neither applies. The windows are not checked
     * here, since the confirm button's enabled state already covers them.
     */
    public boolean isInputCorrect() {
        boolean ret=false;
        AlertDialog alertView;
        AlertDialog.Builder builder;

        String userName = name.getText().toString();
        if (userName.equals("")) {
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.username_cannot_be_blank);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertView = builder.create();
            alertView.show();
        } else if(userName.equalsIgnoreCase("ADMIN")) {
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.admin_is_a_reserved_name);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertView = builder.create();
            alertView.show();
        } else {
            ret=true;
        }

        return ret;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_create_key);
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);

        name = (EditText) findViewById(R.id.name);
        name.setText(keyName);
        // Places the cursor after the prefilled name.
        name.setSelection(name.getText().length());

        from1 = (TextView) findViewById(R.id.from1);
        from2 = (TextView) findViewById(R.id.from2);
        from3 = (TextView) findViewById(R.id.from3);
        to1 = (TextView) findViewById(R.id.to1);
        to2 = (TextView) findViewById(R.id.to2);
        to3 = (TextView) findViewById(R.id.to3);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvSelected = (TextView) view;
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.setParent(self);
                newFragment.show(fm, "timePicker");
            }
        };
        from1.setOnClickListener(listener);
        from2.setOnClickListener(listener);
        from3.setOnClickListener(listener);
        to1.setOnClickListener(listener);
        to2.setOnClickListener(listener);
        to3.setOnClickListener(listener);

        // Shows the defaults 00:00 and 23:59 in window one and runs the first validity check;
        // windows two and three keep the layout's text.
        updateClockView(from1, sClock[0]);
        updateClockView(to1, eClock[0]);

        if(mPositiveButtonListener!=null) {
            yes.setOnClickListener(mPositiveButtonListener);
        }
        if(mNegativeButtonListener!=null) {
            no.setOnClickListener(mNegativeButtonListener);
        }
        // A transparent window background leaves only the layout's own background visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Time picker for one field of the parent dialog. It reads and writes the parent's tvSelected
     * and clock arrays directly, so setParent must be called before show.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        private DialogCreateKey parent;

        public void setParent(DialogCreateKey parent) {
            this.parent = parent;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restored by the system after the screen was recreated: the key dialog it fills went
            // with the old screen, so it closes unshown.
            if (parent == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Opens at the field's current time if it holds one; otherwise an unset start field
            // opens at 00:00 and an unset end field at 23:59, matching window one's defaults.
            int time = DialogCreateKey.getTime(parent.tvSelected);
            if (time != -1) {
                hour = time/ 100;
                minute = time%100;
            } else {
                if (parent.tvSelected == parent.from1 || parent.tvSelected == parent.from2 || parent.tvSelected == parent.from3) {
                    hour = 0;
                    minute = 0;
                } else if (parent.tvSelected == parent.to1 || parent.tvSelected == parent.to2 || parent.tvSelected == parent.to3) {
                    hour = 23;
                    minute = 59;
                }
            }

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Packs the pick as HHMM, so 7:05 becomes 705, and stores it in the slot whose field
            // is tvSelected, matched by object identity.
            int clock = hourOfDay*100+minute;
            if (parent.tvSelected == parent.from1) {
                parent.sClock[0] = clock;
            } else if (parent.tvSelected == parent.from2) {
                parent.sClock[1] = clock;
            } else if (parent.tvSelected == parent.from3) {
                parent.sClock[2] = clock;
            } else if (parent.tvSelected == parent.to1) {
                parent.eClock[0] = clock;
            } else if (parent.tvSelected == parent.to2) {
                parent.eClock[1] = clock;
            } else if (parent.tvSelected == parent.to3) {
                parent.eClock[2] = clock;
            }
            parent.updateClockView(parent.tvSelected, clock);
        }
    }
}
