/*
 * Lists expense sort keys, each tied to its label string resource; fromId maps a label id back to
 * its key, giving DATE for unknown ids.
 */
package com.velbevik.model.expense;

import com.aruba.guide.R;

public enum ExpenseSortKey {
    DATE(R.string.Date),
    PAYMENT_METHOD(R.string.Payment_method),
    CURRENCY(R.string.Currency),
    TYPE(R.string.Type);

    public final int labelResId;

    ExpenseSortKey(int label) {
        this.labelResId = label;
    }

    public static ExpenseSortKey fromId(int resId) {
        for (ExpenseSortKey v : values())
            if (v.labelResId == resId) return v;
        return DATE;
    }
}
