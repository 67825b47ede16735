/*
 * Shows a dialog for picking a from date and a to date, each in a DatePickerDialog fragment, and
 * returns the chosen range as Calendar objects or as compact three-byte dates. Tapping either date
 * label stores that label and its Calendar in static fields. The nested fragment reads that
 * Calendar to seed its picker, then writes the picked date back into the same object and refreshes
 * the label. The Calendars are the ones passed to the constructor, so each pick changes the
 * caller's objects in place. Call setPositiveButton before the dialog is first shown, since
 * onCreate attaches the listener only then.
 */
package com.rendatia.smartlock;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DialogDownloadHistory extends Dialog {
    private Button yes;
    private TextView from;
    private TextView to;
    private Activity activity;
    private FragmentManager fm;
    /**
     * Static so the nested static DatePickerFragment can reach it. It points at dateFrom or dateTo
     * itself, not a copy, so setting it changes that field's Calendar.
     */
    private static Calendar dateSelected;
    private static TextView tvSelected;
    private Calendar dateFrom;
    private Calendar dateTo;

    private View.OnClickListener mPositiveButtonListener;

    public DialogDownloadHistory(Activity activity, FragmentManager fm, Calendar dateFrom, Calendar dateTo) {
        super(activity);
        this.activity = activity;
        this.fm = fm;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public void setPositiveButton(View.OnClickListener listener) {
        this.mPositiveButtonListener = listener;
    }

    public Calendar getDateFrom() {
        return this.dateFrom;
    }

    public Calendar getDateTo() {
        return this.dateTo;
    }

    // Two-digit year, 1-based month, day of month
    public byte[] getDateFromByte() {
        byte[] ret = new byte[3];
        // Example: a year ending in 45 gives 45, and Calendar.MONTH 0 (the first month) is stored
        // as 1. Each value fits in a signed byte.
        ret[0] = (byte) (this.dateFrom.get(Calendar.YEAR) % 100);
        ret[1] = (byte) (this.dateFrom.get(Calendar.MONTH) + 1);
        ret[2] = (byte) (this.dateFrom.get(Calendar.DAY_OF_MONTH));

        return ret;
    }

    /**
     * Same three-byte layout as getDateFromByte, taken from dateTo.
     */
    public byte[] getDateToByte() {
        byte[] ret = new byte[3];
        ret[0] = (byte) (this.dateTo.get(Calendar.YEAR) % 100);
        ret[1] = (byte) (this.dateTo.get(Calendar.MONTH) + 1);
        ret[2] = (byte) (this.dateTo.get(Calendar.DAY_OF_MONTH));

        return ret;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_download_history);
        yes = (Button) findViewById(R.id.btn_yes);
        from = (TextView) findViewById(R.id.from);
        to = (TextView) findViewById(R.id.to);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both labels share this one listener, so the clicked view decides which Calendar
                // the picker edits.
                tvSelected = (TextView) view;
                if (tvSelected == from) {
                    dateSelected = dateFrom;
                } else if (tvSelected == to) {
                    dateSelected = dateTo;
                }
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(fm, "timePicker");
            }
        };
        from.setOnClickListener(listener);
        to.setOnClickListener(listener);

        updateDateView(to, dateTo);
        updateDateView(from, dateFrom);

        if (mPositiveButtonListener != null) {
            yes.setOnClickListener(mPositiveButtonListener);
        }

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Renders as abbreviated weekday, month, two-digit day and four-digit year, using the default
     * locale.
     */
    private static void updateDateView(TextView v, Calendar date) {
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("EEE, MMM dd, yyyy");
        v.setText(simpleDateFormat.format(date.getTime()));
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start the picker at the currently selected date
            int year = dateSelected.get(Calendar.YEAR);
            int month = dateSelected.get(Calendar.MONTH);
            int day = dateSelected.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Writes into the shared Calendar, which is the dialog's dateFrom or dateTo, then
            // redraws the label that was tapped.
            dateSelected.set(year, month, day);

            updateDateView(tvSelected, dateSelected);
        }
    }
}
