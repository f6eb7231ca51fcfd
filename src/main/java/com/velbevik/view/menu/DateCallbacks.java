package com.velbevik.view.menu;

/** What the day and period picker of a place asks of its dialog. */
public final class DateCallbacks {

	private DateCallbacks() {
	}

	public interface DateChangeListener {

		void onItemSelected(int position);

		void onItemClicked(int position);

		void onDateChanged(int millis);

		void reloadPeriods();
	}
}
