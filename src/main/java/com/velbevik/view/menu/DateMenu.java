package com.velbevik.view.menu;

/** The day strip's menu; its host hears which day was chosen. */
public final class DateMenu {

	/** Told the index of the day chosen, or of the day stepped to. */
	public interface DateChangeListener {
		void onDaySelected(int dayNumber);
		void onNextDay(int dayNumber);
		void onPreviousDay(int dayNumber);
	}

	private DateMenu() {
	}
}
