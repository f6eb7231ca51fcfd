package com.velbevik.view.fragment.expense;

/** Told once the expense form is filled. */
public interface ExpenseLoadedListener {
	void onExpenseLoaded();
}
