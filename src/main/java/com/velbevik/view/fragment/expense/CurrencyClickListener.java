package com.velbevik.view.fragment.expense;

import android.view.View;

/**
 * A click listener that forwards any click to the given ExpenseFragment's showCurrencyPicker; the
 * view is unused.
 */
final class CurrencyClickListener implements View.OnClickListener {
	private final ExpenseFragment fragment;

	CurrencyClickListener(ExpenseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.showCurrencyPicker();
	}
}
