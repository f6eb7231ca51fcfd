package com.velbevik.view.menu.listener;

/** A host of the trip's day calendar, told what the user picked. */
public interface DateChangeListener {
	void onPickerReset();

	void onDateCleared(int calendarId);

	void onDateRangeChanged(int calendarId);

	void onDaySelected(int calendarId);
}
