package com.velbevik.view.menu.daypicker;

/** The host of the day strip over the trip's day pages. */
public interface DateChangeListener {
	void onPageRequested(int pageIndex);

	void onDayRequested(int dayId);

	void onDateChanged();

	void onPageChanged(int page);

	void onPositionRequested(int position);
}
