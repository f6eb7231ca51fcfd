/*
 * showTimePicker stores the start hours and minutes, onCreateDialog opens a TimePickerDialog at
 * that time in the device's 12- or 24-hour style, and onTimeSet passes the chosen time to a
 * TimeSetListener parent fragment, or else to the activity.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;

/** Picks a time of day and gives it to the parent fragment or activity. */
public class TimePicker extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener
{
	public interface TimeSetListener
	{
		/** Returns true when the time was taken. */
		boolean onTimeSet(int hours, int minutes);
	}

	public static void showTimePicker(final FragmentManager fm, final int hours, final int minutes)
	{
		removeExistingDialog(fm, TimePicker.class.toString());
		final TimePicker picker = new TimePicker();
		final Bundle arguments = new Bundle();
		arguments.putInt("hours", hours);
		arguments.putInt("minutes", minutes);
		picker.setArguments(arguments);
		picker.show(fm, TimePicker.class.toString());
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		// hours are 0 to 23 whichever display style is used.
		return new TimePickerDialog(getActivity(), this, getArguments().getInt("hours"), getArguments().getInt("minutes"), DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(final android.widget.TimePicker view, final int hours, final int minutes)
	{
		final Object listener = getParentFragment() instanceof TimeSetListener ? getParentFragment() : getActivity();
		// The boolean result is not used here; when no host implements the interface, the time is
		// dropped.
		if (listener instanceof TimeSetListener)
		{
			((TimeSetListener) listener).onTimeSet(hours, minutes);
		}
	}
}
