/*
 * Click listener that asks its ExpenseListFragment to open the order dialog, whatever view was
 * clicked.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class FilterClickListener implements View.OnClickListener {
	private final ExpenseListFragment fragment;

	FilterClickListener(ExpenseListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.showOrderDialog();
	}
}
