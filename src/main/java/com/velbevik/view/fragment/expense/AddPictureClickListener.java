/*
 * A click listener that forwards any click to the given ExpenseFragment's showPictureSelection;
 * the view is unused.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class AddPictureClickListener implements View.OnClickListener {
	private final ExpenseFragment fragment;

	AddPictureClickListener(ExpenseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.showPictureSelection();
	}
}
