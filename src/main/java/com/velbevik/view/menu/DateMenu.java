package com.velbevik.view.menu;

/** The date menu of the map and journal screens and what it asks of its screen. */
public final class DateMenu {

	private DateMenu() {
	}

	/**
	 * The screen takes the moves its menu offers: days on the map; day, week and month tabs in the
	 * journal, which moves to the picked position whatever the move.
	 */
	public interface DateChangeListener extends com.velbevik.view.menu.listener.DateChangeListener {

		@Override
		default void onNextDate(int position) {
			onNextDay(position);
		}

		@Override
		default void onPreviousDate(int position) {
			onPreviousDay(position);
		}

		default void onNextDay(int dayNumber) {
			onTabChanged(dayNumber);
		}

		default void onPreviousDay(int dayNumber) {
			onTabChanged(dayNumber);
		}

		default void onTabChanged(int index) {
		}

		default void onWeekChanged(int weekIndex) {
		}

		default void onMonthChanged(int monthIndex) {
		}
	}
}
