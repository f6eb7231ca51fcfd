package com.velbevik.view.fragment.expense;

import android.view.View;

/**
 * A click listener that forwards any click to the given ExpenseFragment's showCategoryPicker; the
 * view is unused.
 */
final class CategoryClickListener implements View.OnClickListener {
	private final ExpenseFragment fragment;

	CategoryClickListener(ExpenseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.showCategoryPicker();
	}
}
