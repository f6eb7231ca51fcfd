package com.velbevik.view.fragment.expense;

import android.view.View;

/**
 * A click listener that forwards any click to the given ExpenseFragment's showDatePicker,
 * whichever view was clicked.
 */
final class DateClickListener implements View.OnClickListener {
	private final ExpenseFragment fragment;

	DateClickListener(ExpenseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.showDatePicker();
	}
}
