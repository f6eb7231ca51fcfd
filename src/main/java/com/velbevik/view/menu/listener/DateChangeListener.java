package com.velbevik.view.menu.listener;

/** Host of a date picker: the range, the day picked, and the moves of the date navigator. */
public interface DateChangeListener {

	default void onPickerReset() {
	}

	default void onDateCleared(int calendarId) {
	}

	default void onDateRangeChanged(int calendarId) {
	}

	default void onDaySelected(int calendarId) {
	}

	default void onPreviousDate(int position) {
	}

	default void onNextDate(int position) {
	}
}
