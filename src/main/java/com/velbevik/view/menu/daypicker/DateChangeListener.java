package com.velbevik.view.menu.daypicker;

/** Host of the trip day pager: the day, page or position the picker asks for. */
public interface DateChangeListener {

	void onPageRequested(int pageIndex);

	void onDayRequested(int dayId);

	void onDateChanged();

	void onPageChanged(int page);

	void onPositionRequested(int position);
}
