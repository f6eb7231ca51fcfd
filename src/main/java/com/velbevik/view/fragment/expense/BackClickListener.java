package com.velbevik.view.fragment.expense;

import android.view.View;

/**
 * A click listener that closes the given ExpenseListFragment through dismiss, whichever view was
 * clicked.
 */
final class BackClickListener implements View.OnClickListener {
	private final ExpenseListFragment fragment;

	BackClickListener(ExpenseListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.dismiss();
	}
}
