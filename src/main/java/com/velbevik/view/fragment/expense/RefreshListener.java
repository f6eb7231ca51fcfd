/*
 * Swipe-to-refresh listener that asks its ExpenseListFragment to start a sync when the user pulls
 * down.
 */
package com.velbevik.view.fragment.expense;

import android.support.v4.widget.SwipeRefreshLayout;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	private final ExpenseListFragment fragment;

	RefreshListener(ExpenseListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onRefresh() {
		fragment.requestSync();
	}
}
