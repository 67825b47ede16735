/*
 * Shows a dialog for editing up to three time windows for the given key name, each with a start
 * and end clock chosen through a 24-hour TimePickerDialog fragment. Times are kept in sClock and
 * eClock as hours times 100 plus minutes, matched by index, with -1 for an unset slot. Tapping one
 * of the six labels stores it in the static tvSelected and opens TimePickerFragment, which gets
 * this dialog as its parent. The picked time is written to the matching array slot, and
 * updateClockView redraws the label and rechecks all three windows, which sets their colours and
 * enables or disables the yes button. Button listeners must be set before the dialog is first
 * shown.
 */
package com.rendatia.smartlock;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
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

public class DialogModifyKey extends Dialog {
    private Button yes;
    private Button no;
    private EditText name;
    private String keyName;
    private TextView from1;
    private TextView from2;
    private TextView from3;
    private TextView to1;
    private TextView to2;
    private TextView to3;
    private Activity activity;
    private FragmentManager fm;
    static TextView tvSelected;
    /**
     * These are defaults only; the constructor overwrites all three entries of both arrays.
     */
    private int sClock[] = {0, -1, -1};
    private int eClock[] = {2359, -1, -1};

    private View.OnClickListener mPositiveButtonListener;
    private View.OnClickListener mNegativeButtonListener;

    /**
     * Lets the anonymous click listener pass the dialog to the fragment, since inside the listener
     * this would mean the listener.
     */
    private DialogModifyKey self = this;

    public DialogModifyKey(Activity activity, FragmentManager fm, String keyName,
                           int[] sClock, int[] eClock) {
        super(activity);
        this.activity = activity;
        this.fm = fm;
        this.keyName = keyName;
        // Values are copied, so both caller arrays need at least three entries and later edits
        // here don't touch them. The getters below return these internal arrays themselves.
        this.sClock[0] = sClock[0];
        this.sClock[1] = sClock[1];
        this.sClock[2] = sClock[2];
        this.eClock[0] = eClock[0];
        this.eClock[1] = eClock[1];
        this.eClock[2] = eClock[2];
    }

    public void setPositiveButton(View.OnClickListener listener) {
        this.mPositiveButtonListener = listener;
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        this.mNegativeButtonListener = listener;
    }

    public int[] getClockFrom() {
        return sClock;
    }

    public int[] getClockTo() {
        return eClock;
    }

    public String getName() {
        return name.getText().toString();
    }

    // clock is encoded as hours * 100 + minutes; -1 means unset
    private void updateClockView(TextView tv, int clock) {
        // For example 930 shows as 09:30 and 2359 as 23:59.
        tv.setText(String.format("%02d:%02d", clock / 100, clock % 100));

        // Rechecks all three windows, not just the one shown. A window is invalid when only one
        // end is set or when its start is later than its end.
        boolean isTimeValid = true;
        for (int i = 0; i < 3; i++) {
            if (sClock[i] == -1 && eClock[i] != -1) {
                isTimeValid = false;
            } else if (sClock[i] != -1 && eClock[i] == -1) {
                isTimeValid = false;
            }
            // Only a start above the end turns the pair red. A set start with an unset end, e.g.
            // 800 against -1, turns red. An unset start (-1) with a set end fails validity but
            // stays black.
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
            // For each index exactly one of this branch and the red branch runs, so a corrected
            // pair goes back to black.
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

        yes.setEnabled(isTimeValid);
    }

    private static int getTime(TextView tv) {
        // Splits on the first colon only. Text without a colon, such as an empty label, gives -1,
        // and 07:45 gives 745.
        String[] ret = tv.getText().toString().split(":", 2);

        return ret.length == 2 ?
                (Integer.valueOf(ret[0]) * 100 + Integer.valueOf(ret[1])) : -1;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_create_key);
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);
        name = (EditText) findViewById(R.id.name);
        // The name is shown read-only, with the cursor placed after its last character.
        name.setText(keyName);
        name.setSelection(name.getText().length());
        name.setEnabled(false);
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

        // Only windows with both ends set are drawn. If none is set, updateClockView never runs
        // and the yes button keeps its layout state.
        if (sClock[0] != -1 && eClock[0] != -1) {
            updateClockView(from1, sClock[0]);
            updateClockView(to1, eClock[0]);
        }
        if (sClock[1] != -1 && eClock[1] != -1) {
            updateClockView(from2, sClock[1]);
            updateClockView(to2, eClock[1]);
        }
        if (sClock[2] != -1 && eClock[2] != -1) {
            updateClockView(from3, sClock[2]);
            updateClockView(to3, eClock[2]);
        }

        if (mPositiveButtonListener != null) {
            yes.setOnClickListener(mPositiveButtonListener);
        }
        if (mNegativeButtonListener != null) {
            no.setOnClickListener(mNegativeButtonListener);
        }

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private DialogModifyKey parent;

        public void setParent(DialogModifyKey parent) {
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
            // The picker is seeded from the label's current HH:MM text if it parses, otherwise
            // with 00:00 for a start label or 23:59 for an end label. The current time is kept
            // only if tvSelected matches none of the six labels.
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int time = getTime(tvSelected);
            if (time != -1) {
                hour = time / 100;
                minute = time % 100;
            } else if (tvSelected == parent.from1 || tvSelected == parent.from2 || tvSelected == parent.from3) {
                hour = 0;
                minute = 0;
            } else if (tvSelected == parent.to1 || tvSelected == parent.to2 || tvSelected == parent.to3) {
                hour = 23;
                minute = 59;
            }

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // For example 14 and 5 become 1405, the same encoding updateClockView splits back into
            // 14:05.
            int clock = hourOfDay * 100 + minute;

            // tvSelected is compared by identity with the parent's six labels to pick the slot.
            // updateClockView then redraws that label and revalidates every window.
            if (tvSelected == parent.from1) {
                parent.sClock[0] = clock;
            } else if (tvSelected == parent.from2) {
                parent.sClock[1] = clock;
            } else if (tvSelected == parent.from3) {
                parent.sClock[2] = clock;
            } else if (tvSelected == parent.to1) {
                parent.eClock[0] = clock;
            } else if (tvSelected == parent.to2) {
                parent.eClock[1] = clock;
            } else if (tvSelected == parent.to3) {
                parent.eClock[2] = clock;
            }
            parent.updateClockView(tvSelected, clock);
        }
    }
}
