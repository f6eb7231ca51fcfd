/*
 * The switch-day button starts a SwitchDayTask with the trip's current day and the calendar's
 * selected day.
 */
package com.velbevik.view.trip.switchdialog;

import android.view.View;

final class SwitchDayClickListener implements View.OnClickListener
{
	private final SwitchDayDialog dialog;
	
	public SwitchDayClickListener(SwitchDayDialog dialog) { this.dialog = dialog; }
	
	@Override public final void onClick(View view)
	{
		new SwitchDayTask(dialog, dialog.trip.currentDay, dialog.calendar.getSelectedDay()).execute();
	}
}
