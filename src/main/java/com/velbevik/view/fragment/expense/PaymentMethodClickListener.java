/*
 * Click listener that asks its ExpenseFragment to open the payment method picker, whatever view
 * was clicked.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class PaymentMethodClickListener implements View.OnClickListener {
	private final ExpenseFragment fragment;

	PaymentMethodClickListener(ExpenseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.showPaymentMethodPicker();
	}
}
