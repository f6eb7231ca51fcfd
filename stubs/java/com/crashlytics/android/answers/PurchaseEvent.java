// Stand-in for Answers (com.crashlytics.sdk.android, not served): a purchase event.
package com.crashlytics.android.answers;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
	public PurchaseEvent putItemId(String id) { return put("itemId", id); }
	public PurchaseEvent putSuccess(boolean success) { return put("success", success); }
}
