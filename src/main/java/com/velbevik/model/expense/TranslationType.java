package com.velbevik.model.expense;

/** The ZTRANSLATION model type of expense names. */
public enum TranslationType {
	EXPENSE_CATEGORIES("expense_categories"),
	PAYMENT_METHOD("payment_modes");

	private final String key;

	TranslationType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
