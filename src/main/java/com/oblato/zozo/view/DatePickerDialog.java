/*
 * Builds an alert dialog holding a spinner-style DatePicker above a 24-hour TimePicker, both
 * seeded from the constructor arguments; OK reports the five picked values to the
 * OnDateSetListener, and Cancel only closes.
 */
package com.oblato.zozo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Date;

/**
 * A dialog picking a date and a time of day (hour and minute, 24 hours). The month is 0-based,
 * as in Calendar.
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int hour, int minute);
	}

	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;
	private final OnDateSetListener mCallBack;

	public DatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth, int hour, int minute) {
		super(context);
		mCallBack = callBack;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mDatePicker = new DatePicker(context);
		mDatePicker.setCalendarViewShown(false);
		// No change listener is given, because the picked values are read only when OK is tapped.
		mDatePicker.init(year, monthOfYear, dayOfMonth, null);
		mTimePicker = new TimePicker(context);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(hour);
		mTimePicker.setCurrentMinute(minute);
		layout.addView(mDatePicker);
		layout.addView(mTimePicker);
		setView(layout);

		// Both buttons route to onClick below, which acts only for the positive one; AlertDialog
		// dismisses itself after either.
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
	}

	/**
	 * Takes the Date's milliseconds; dates before it cannot be picked.
	 */
	public void setMinDate(Date date) {
		mDatePicker.setMinDate(date.getTime());
	}

	public void setMaxDate(Date date) {
		mDatePicker.setMaxDate(date.getTime());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mCallBack != null) {
			// Clearing focus first makes sure a value still being typed into a spinner field
			// counts before the pickers are read.
			mDatePicker.clearFocus();
			mTimePicker.clearFocus();
			mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
					mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		}
	}
}
