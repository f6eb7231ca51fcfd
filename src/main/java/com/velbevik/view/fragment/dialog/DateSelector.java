/*
 * Wraps a DatePickerDialog: onCreateDialog sets the start day and the optional bounds from the
 * arguments, and onDateSet turns the chosen day into milliseconds for CurrencySelectionListener.
 * With auto validation, each picker change also goes through onDateSet and then closes the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picks a day (arguments: "KY_d" the day shown, -1 for today; "minDate"/"maxDate", -1 for none;
 * "auto_validate" to take the day as soon as it is touched) and reports its midnight to the parent
 * fragment or activity, with "KY_IS_FIRST_DAY".
 */
public class DateSelector extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener
{
	public interface CurrencySelectionListener
	{
		void onDateSelected(long time, boolean firstDay);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Bundle arguments = getArguments();
		final Calendar day = Calendar.getInstance();
		final long shown = arguments.getLong("KY_d", -1L);
		// Only positive values count, so -1, 0 or a missing value keep today.
		if (shown > 0)
		{
			day.setTimeInMillis(shown);
		}
		final DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		final DatePicker picker = dialog.getDatePicker();
		// Same rule for both bounds: 0 or less leaves that side open.
		if (arguments.getLong("minDate", -1L) > 0)
		{
			picker.setMinDate(arguments.getLong("minDate"));
		}
		if (arguments.getLong("maxDate", -1L) > 0)
		{
			picker.setMaxDate(arguments.getLong("maxDate"));
		}
		if (arguments.getBoolean("auto_validate"))
		{
			picker.setOnDateChangedListener(new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(final DatePicker view, final int year, final int month, final int dayOfMonth)
				{
					// month is 0-based, as Calendar expects, so it is passed on unchanged.
					onDateSet(view, year, month, dayOfMonth);
					dismissAllowingStateLoss();
				}
			});
		}
		return dialog;
	}

	@Override
	public void onDateSet(final DatePicker view, final int year, final int month, final int dayOfMonth)
	{
		final Calendar day = Calendar.getInstance();
		// clear() wipes the current time of day, so the result is the chosen day's midnight in the
		// default time zone, not now plus some days.
		day.clear();
		day.set(year, month, dayOfMonth);
		// The parent fragment is used only when it implements the listener; otherwise the activity
		// is tried, and if neither does, nothing is sent.
		final Object listener = getParentFragment() instanceof CurrencySelectionListener ? getParentFragment() : getActivity();
		if (listener instanceof CurrencySelectionListener)
		{
			((CurrencySelectionListener) listener).onDateSelected(day.getTimeInMillis(), getArguments().getBoolean("KY_IS_FIRST_DAY"));
		}
	}
}
