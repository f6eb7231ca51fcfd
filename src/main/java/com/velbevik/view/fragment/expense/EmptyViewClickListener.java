package com.velbevik.view.fragment.expense;

import android.view.View;

/**
 * A click listener that opens the given ExpenseListFragment's showAddExpense; the view is unused.
 */
final class EmptyViewClickListener implements View.OnClickListener {
	private final ExpenseListFragment fragment;

	EmptyViewClickListener(ExpenseListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.showAddExpense();
	}
}
