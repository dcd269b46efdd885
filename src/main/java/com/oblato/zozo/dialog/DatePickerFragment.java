/*
 * Shows a date dialog whose start day and upper limit come from the fragment arguments, and
 * reports the outcome to the host activity through DateSet. onCreateDialog builds the
 * DatePickerDialog and adds a neutral clear button. onDateSet turns the picked day into seconds.
 * Results reach only an activity that implements DateSet; otherwise the choice is dropped.
 */
package com.oblato.zozo.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.oblato.zozo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a day (e.g. the birthday). Arguments: "date" the day to start on ("yyyy-MM-dd"),
 * "PARAM_MAX_TODAY" true to forbid days after today. The host activity implements DateSet: it
 * gets the chosen day as seconds (local midnight), or 0 with clear true after "clear".
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DateSet {
        void dateSetResult(long date, boolean clear);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts as now, so missing arguments, no date or a parse failure all open on today.
        Calendar c = Calendar.getInstance();
        boolean maxToday = false;
        Bundle args = getArguments();
        if (args != null) {
            maxToday = args.getBoolean("PARAM_MAX_TODAY", false);
            String date = args.getString("date");
            if (date != null) {
                try {
                    // For example, 1990-05-20 opens the picker on 20 May 1990; Calendar.MONTH is
                    // zero-based, which is what DatePickerDialog expects.
                    c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
                } catch (ParseException e) {
                    // an unreadable date starts on today
                }
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        if (maxToday) {
            // The limit is the current instant, so today itself can still be chosen.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.date_picker_clear),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (getActivity() instanceof DateSet) {
                            ((DateSet) getActivity()).dateSetResult(0, true);
                        }
                    }
                });
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields so the result is local midnight rather than the current
        // time of day; dividing by 1000 turns milliseconds into seconds.
        c.clear();
        c.set(year, month, dayOfMonth);
        if (getActivity() instanceof DateSet) {
            ((DateSet) getActivity()).dateSetResult(c.getTimeInMillis() / 1000, false);
        }
    }
}
