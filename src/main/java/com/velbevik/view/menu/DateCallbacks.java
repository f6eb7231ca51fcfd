package com.velbevik.view.menu;

/** What the trip's day calendar tells a dialog that moves a visit. */
public final class DateCallbacks {

	public interface DateChangeListener {
		/** The zero-based position of the day chosen. */
		void onItemSelected(int position);

		void onItemClicked(int position);

		void onDateChanged(int day);

		void reloadPeriods();
	}

	private DateCallbacks() {
	}
}
